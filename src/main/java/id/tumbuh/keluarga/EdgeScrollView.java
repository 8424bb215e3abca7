/*
 * A ScrollView meant to sit inside other ScrollViews. It keeps the drag while it can scroll, and
 * once its content reaches the top or bottom it switches to a manual mode. In that mode it scrolls
 * itself and then each ScrollView ancestor directly with the leftover drag. lastY and downY hold
 * the previous and starting pointer y, and manual marks a gesture taken over this way.
 */
package id.tumbuh.keluarga;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ScrollView;

class EdgeScrollView extends ScrollView {
    private float lastY, downY;
    private boolean manual;
    EdgeScrollView(Context c){super(c);setNestedScrollingEnabled(true);}
    private ScrollView outer(){ ViewParent p=getParent(); while(p!=null){ if(p instanceof ScrollView) return (ScrollView)p; p=p.getParent(); } return null; }
    /**
     * The range is child height plus vertical padding minus view height, floored at 0; a 1000
     * child with no padding in a 400 view gives 600.
     */
    private int maximum(ScrollView v){ if(v.getChildCount()==0) return 0; return Math.max(0,v.getChildAt(0).getHeight()+v.getPaddingTop()+v.getPaddingBottom()-v.getHeight()); }
    /**
     * Returns the part of d left unused: at 590 of 600, d=30 scrolls to 600 and returns 20.
     */
    private int move(ScrollView v,int d){ int old=v.getScrollY(); int next=Math.max(0,Math.min(maximum(v),old+d)); v.scrollTo(0,next); return d-(next-old); }
    @Override public boolean onInterceptTouchEvent(MotionEvent e){ int a=e.getActionMasked(); if(a==MotionEvent.ACTION_DOWN){lastY=downY=e.getY(); manual=false;}
        // On down inside a ScrollView the parent is told not to intercept, so this view gets the
        // drag first; up or cancel lifts that.
        boolean result=super.onInterceptTouchEvent(e); if(getParent()!=null && outer()!=null && a==MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true); if(getParent()!=null && (a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL)) getParent().requestDisallowInterceptTouchEvent(false); return result; }
    private boolean ancestorCanMove(int d){ for(ViewParent p=getParent();p!=null;p=p.getParent()) if(p instanceof ScrollView){ ScrollView s=(ScrollView)p; if(d>0?s.getScrollY()<maximum(s):s.getScrollY()>0) return true; } return false; }
    /**
     * Entering manual mode sends super a synthetic CANCEL so its own drag handling stops.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ int a=e.getActionMasked();
        if(a==MotionEvent.ACTION_DOWN){lastY=downY=e.getY(); manual=false;}
        // Once this view reaches its edge, the leftover drag scrolls the enclosing ScrollViews by hand.
        if(a==MotionEvent.ACTION_MOVE){ int delta=Math.round(lastY-e.getY()); outer(); int local=getScrollY(), next=Math.max(-local,Math.min(maximum(this)-local,delta)); int rest=delta-next; boolean ancestors=rest!=0 && ancestorCanMove(rest); if(manual||(rest!=0&&ancestors&&Math.abs(e.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop())){ if(!manual){MotionEvent c=MotionEvent.obtain(e);c.setAction(MotionEvent.ACTION_CANCEL);super.onTouchEvent(c);c.recycle();manual=true;} if(getParent()!=null) getParent().requestDisallowInterceptTouchEvent(true); delta=move(this,delta); ViewParent p=getParent(); while(p!=null&&delta!=0){ if(p instanceof ScrollView) delta=move((ScrollView)p,delta); p=p.getParent(); } lastY=e.getY(); return true; } lastY=e.getY(); }
        // The end of a manual gesture is consumed, so super never sees an up after the drag it was
        // told was cancelled.
        if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){ if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(false); if(manual){manual=false;return true;}}
        // Outside manual mode the parent may intercept only when this view cannot scroll further
        // the way the finger moves; dragging down checks upward scroll.
        boolean ok=super.onTouchEvent(e); if(a==MotionEvent.ACTION_MOVE&&!manual&&getParent()!=null){ float dy=e.getY()-downY; getParent().requestDisallowInterceptTouchEvent(canScrollVertically(dy>0?-1:1)); } return ok; } 
}
