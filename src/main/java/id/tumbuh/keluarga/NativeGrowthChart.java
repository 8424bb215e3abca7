/*
 * Draws a two-year window of a child's growth chart: reference bands from the WHO rows below 24
 * months and from the CDC rows from 24 months on, with the child's measurements drawn over them.
 * Either constructor fills the band lists and the point list once. After that, the window position
 * `start` is the only drawing state that changes. It moves through setStart, from shift, resetAge
 * or a horizontal drag, and each change redraws the view and calls the registered listener. onDraw
 * cuts the band rows to the window, fits a y-axis to the visible values, and maps months and
 * values to dp through sx and sy.
 */
package id.tumbuh.keluarga;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeGrowthChart extends View {
    /**
     * Chooses weight or height: the measurement field, the asset key, the axis unit and the y-step
     * rule.
     */
    private final boolean weight;
    /**
     * Rows of six columns: the month, then five reference values. Column 1 is treated as the lower
     * edge and column 5 as the upper edge. These rows are drawn only for months up to 24.
     */
    private final List<double[]> who = new ArrayList<>();
    /**
     * Same row shape as who, drawn only from month 24 onward within the window.
     */
    private final List<double[]> cdc = new ArrayList<>();
    /**
     * Child measurements as {age in months, value}.
     */
    private final List<double[]> points = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * start is the first month of the 24-month window and stays in 0..192 through clamp.
     * defaultStart is the position resetAge returns to.
     */
    private double start, defaultStart;
    private Runnable changed;
    /**
     * Per-gesture touch state: the down position, start at touch-down, and whether the move has
     * become a horizontal drag.
     */
    private float downX, downY, dragStart; private boolean dragging;

    NativeGrowthChart(Context context, JSONObject child, JSONArray measures, boolean weight, String today) {
        super(context); this.weight = weight;
        // A failure while loading is swallowed, and the lists keep whatever was read before it.
        // onDraw draws nothing when the window holds no row and no point.
        try {
            JSONObject bands = new JSONObject(new String(ApiClient.readBounded(
                context.getAssets().open("growth-bands.json"), 500_000), StandardCharsets.UTF_8));
            // Sex "L" selects suffix 1, and any other value, including a missing one, selects 2. A
            // height chart for "L" reads "who-height-1" and "cdc-height-1".
            String key = (weight ? "weight" : "height") + "-" + (child.optString("sex").equals("L") ? "1" : "2");
            readRows(bands.optJSONArray("who-" + key), who); readRows(bands.optJSONArray("cdc-" + key), cdc);
            // The window opens 12 months before today's age, so that age sits mid-window: at 30.4
            // months, round(18.4)=18 gives a 18–42 window. An unparseable date makes months return
            // -1, and round(-13) clamps to 0.
            defaultStart = clamp(Math.round(months(child.optString("dob"), today) - 12));
            start = defaultStart;
            for (int i = 0; i < measures.length(); i++) {
                JSONObject m = measures.optJSONObject(i); if (m == null) continue;
                double age = months(child.optString("dob"), m.optString("date"));
                String position = m.optString("position");
                // optDouble yields NaN for a missing field, which the filter below drops. Ages
                // outside 0–216 months, including the -1 from a bad date, are dropped too.
                double value = m.optDouble(weight ? "weight" : "height");
                // Height is measured lying below two years and standing afterwards. A measurement
                // without this chart's value has no point on it.
                if (age < 0 || age > 216 || Double.isNaN(value) || (!weight && !position.isEmpty() && !position.equals(age < 24 ? "lying" : "standing"))) continue;
                points.add(new double[]{age, value});
            }
            // Sorted by age because onDraw joins the points, in list order, into one line.
            points.sort(Comparator.comparingDouble(a -> a[0]));
        } catch (Exception unavailable) {}
        setContentDescription("Grafik pertumbuhan " + child.optString("name") + ". Rentang dua tahun, geser dari 0 sampai 18 tahun.");
    }

    /**
     * Each "refs" row [month, low, mid, high] becomes {month, low, low, mid, high, high}, so the
     * inner band's edges equal the outer band's. All rows go into cdc. Points keep their given
     * order.
     */
    NativeGrowthChart(Context context, JSONObject data, boolean weight) {
        super(context); this.weight = weight;
        JSONArray refs = data.optJSONArray("refs");
        if (refs != null) for (int i=0;i<refs.length();i++) { JSONArray r=refs.optJSONArray(i); if(r!=null) cdc.add(new double[]{r.optDouble(0), r.optDouble(1), r.optDouble(1), r.optDouble(2), r.optDouble(3), r.optDouble(3)}); }
        defaultStart = clamp(data.optDouble("minX")); start = defaultStart;
        JSONArray pts = data.optJSONArray("points");
        if (pts != null) for (int i=0;i<pts.length();i++) { JSONObject p=pts.optJSONObject(i); if(p!=null) points.add(new double[]{p.optDouble("month"), p.optDouble("value")}); }
    }

    // Age in whole calendar months plus the fraction of the current month; -1 if a date cannot be parsed
    static double months(String birthDate, String date) {
        try {
            // Parsing and arithmetic both run in UTC, so no local clock shift can move a date
            // across a day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC")), event = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            birth.setTime(format.parse(birthDate)); event.setTime(format.parse(date));
            int whole = (event.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 + event.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
            Calendar anchor = (Calendar) birth.clone(); anchor.add(Calendar.MONTH, whole);
            // Example: birth 2020-01-10 and event 2020-03-25 give whole 2, anchor Mar 10 and next
            // Apr 10, so the result is 2 + 15/31 ≈ 2.48. For an event on 2020-03-05 the anchor Mar
            // 10 lies after it, so whole drops to 1 with anchor Feb 10.
            if (event.before(anchor)) { whole--; anchor = (Calendar) birth.clone(); anchor.add(Calendar.MONTH, whole); }
            Calendar next = (Calendar) birth.clone(); next.add(Calendar.MONTH, whole + 1);
            // Dividing by the real length of the current month makes the fraction 0 on each
            // monthly birth date and under 1 before the next one.
            double fraction = (event.getTimeInMillis() - anchor.getTimeInMillis()) / (double) (next.getTimeInMillis() - anchor.getTimeInMillis());
            return whole + fraction;
        } catch (Exception e) { return -1; }
    }

    /**
     * Copies six numbers per row: a missing cell becomes NaN, and entries that are not arrays are
     * skipped.
     */
    private void readRows(JSONArray source, List<double[]> target) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) { JSONArray row = source.optJSONArray(i); if (row == null) continue; double[] values = new double[6]; for (int j = 0; j < 6; j++) values[j] = row.optDouble(j); target.add(values); }
    }

    /**
     * The cap of 192 keeps start+24 at or below 216 months, the same 18-year limit used to filter
     * measurements.
     */
    static double clamp(double value) { return Math.max(0, Math.min(192, value)); }
    void onWindowChanged(Runnable action) { changed = action; }
    String rangeLabel() { return number(start / 12) + "–" + number((start + 24) / 12) + " tahun"; }
    void resetAge() { setStart(defaultStart); }
    /**
     * Every window move passes through here, so the view redraws and the onWindowChanged listener
     * is told.
     */
    void setStart(double value) { start = clamp(value); invalidate(); if (changed != null) changed.run(); }
    void shift(int months) { setStart(start + months); }
    /**
     * Start 0 covers exactly months 0–24 (WHO only), start 24 or more lies wholly in CDC, and
     * anything between spans both.
     */
    String source() { return start >= 24 ? "CDC 2000" : (start + 24 <= 24 ? "WHO 2006" : "WHO 2006 / CDC 2000"); }
    double startMonth() { return start; }

    /**
     * Formats one decimal in the chosen language. Stripping ",0" turns Indonesian "2,0" into "2",
     * so at start 18 rangeLabel reads "1,5–3,5 tahun".
     */
    private String number(double value) { boolean english = getContext().getSharedPreferences("tumbuh_preferences", Context.MODE_PRIVATE).getString("language", "id").equals("en"); return String.format(english ? Locale.US : new Locale("id", "ID"), "%.1f", value).replaceAll(",0$", ""); }

    // Rows within [left, right], with interpolated rows added at both edges
    private List<double[]> slice(List<double[]> rows, double left, double right) {
        // Expects rows sorted by month. It returns nothing for an inverted range, as happens for
        // the WHO slice once start passes 24.
        List<double[]> out = new ArrayList<>(); if (left > right || rows.isEmpty()) return out;
        // An edge row is interpolated only when the edge falls strictly between two rows. A row
        // exactly on an edge is added as itself, so no duplicate appears.
        for (int i = 0; i < rows.size() - 1; i++) { double[] a=rows.get(i), b=rows.get(i+1); if (a[0]<left && b[0]>left) out.add(interpolate(a,b,left)); if(a[0]>=left&&a[0]<=right) out.add(a); if(a[0]<right&&b[0]>right) out.add(interpolate(a,b,right)); }
        double[] last=rows.get(rows.size()-1); if(last[0]>=left&&last[0]<=right) out.add(last); return out;
    }

    /**
     * Linear in each of columns 1–5: rows at months 12 and 15 holding 9 and 9.6 give 9.4 at month
     * 14.
     */
    private double[] interpolate(double[] a, double[] b, double x) { double[] out=new double[6]; out[0]=x; for(int i=1;i<6;i++) out[i]=a[i]+(b[i]-a[i])*(x-a[0])/(b[0]-a[0]); return out; }

    @Override protected void onDraw(Canvas canvas) {
        // Scaling by density puts every coordinate below in dp. The plot box leaves 30 dp on the
        // left for y labels, 20 on the right, 22 on top and 42 below for x labels.
        super.onDraw(canvas); float density=getResources().getDisplayMetrics().density, w=getWidth()/density, h=getHeight()/density; float l=30,t=22,r=w-20,b=h-42; canvas.save(); canvas.scale(density,density);
        // At start 12 this joins WHO rows for months 12–24 with CDC rows for months 24–36.
        List<List<double[]>> bands=Arrays.asList(slice(who,start,Math.min(24,start+24)),slice(cdc,Math.max(24,start),start+24));
        double min=Double.MAX_VALUE,max=0; for(List<double[]> group:bands) for(double[] row:group){min=Math.min(min,row[1]); max=Math.max(max,row[5]);}
        // The y range comes from column 1 and column 5 of the visible rows plus in-window points.
        // With none of these, the canvas is restored and nothing is drawn.
        for(double[] p:points) if(p[0]>=start&&p[0]<=start+24){min=Math.min(min,p[1]); max=Math.max(max,p[1]);} if(min==Double.MAX_VALUE){canvas.restore();return;}
        // Example: weights from 8.2 to 17.6 give step 5 and pad 1.5, so yMin=floor(6.7/5)*5=5 and
        // yMax=ceil(19.1/5)*5=20. yMax is always at least one step above yMin.
        double step=weight?(max>40?10:5):10, pad=step*.3; double yMin=Math.max(0,Math.floor((min-pad)/step)*step), yMax=Math.max(yMin+step,Math.ceil((max+pad)/step)*step);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xfff7f7f7); canvas.drawRect(l,t,r,b,paint); paint.setTextSize(10); paint.setStrokeWidth(1);
        for(double value=yMin;value<=yMax;value+=step){float y=sy(value,yMin,yMax,t,b); paint.setColor(0xffb7bbbe); canvas.drawLine(l,y,r,y,paint); paint.setColor(0xff526879); paint.setTextAlign(Paint.Align.RIGHT); canvas.drawText(FamilyData.textNumber(value),l-6,y+3,paint);}
        // Five dashed verticals at 6-month spacing, labelled in years. The end labels are aligned
        // inward so they stay inside the box.
        for(int i=0;i<=4;i++){float x=l+(r-l)*i/4f; paint.setColor(0xff9da9b1); paint.setPathEffect(new DashPathEffect(new float[]{6,7},0)); canvas.drawLine(x,t,x,b,paint); paint.setPathEffect(null); paint.setColor(0xff526879); paint.setTextAlign(i==4?Paint.Align.RIGHT:i==0?Paint.Align.LEFT:Paint.Align.CENTER); canvas.drawText(number((start+i*6)/12),x,b+17,paint);}
        // The clip keeps the band paths and the measurement line from drawing outside the plot,
        // plus a 6 dp margin.
        canvas.save(); canvas.clipRect(l-6,t-6,r+6,b+6);
        // Outer band spans columns 1..5, inner band 2..4; column 3 is the median line
        for(List<double[]> group:bands){ if(group.size()<2)continue; band(canvas,group,1,5,0xffffe9a9,l,r,t,b,yMin,yMax); band(canvas,group,2,4,0xffb5e5a1,l,r,t,b,yMin,yMax); for(int line=1;line<=5;line++){Path path=new Path(); for(int i=0;i<group.size();i++){double[] row=group.get(i); float x=sx(row[0],l,r),y=sy(row[line],yMin,yMax,t,b); if(i==0)path.moveTo(x,y);else path.lineTo(x,y);} paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(line==3?2f:1.7f); paint.setColor(line==3?0xff43b8a7:(line==1||line==5?0xffed7770:0xffe9b73f)); paint.setPathEffect(line==3?new DashPathEffect(new float[]{6,5},0):null); canvas.drawPath(path,paint); paint.setPathEffect(null);} }
        // The line joins every point, including those outside the window, so it keeps its slope
        // into the edges. The clip hides the rest.
        Path actual=new Path(); for(int i=0;i<points.size();i++){double[] p=points.get(i); float x=sx(p[0],l,r),y=sy(p[1],yMin,yMax,t,b); if(i==0)actual.moveTo(x,y);else actual.lineTo(x,y);} paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(0xff218fdd); canvas.drawPath(actual,paint); paint.setStyle(Paint.Style.FILL);
        for(double[] p:points) if(p[0]>=start&&p[0]<=start+24){float x=sx(p[0],l,r),y=sy(p[1],yMin,yMax,t,b); paint.setColor(0xffffffff); canvas.drawCircle(x,y,5,paint); paint.setColor(0xff218fdd); canvas.drawCircle(x,y,3.6f,paint);} canvas.restore();
        paint.setColor(0xff526879); paint.setTextAlign(Paint.Align.LEFT); canvas.drawText(weight?"kg":"cm",l,13,paint); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(UiStrings.translate(getContext(), "Usia (tahun)"),w/2,h-4,paint); canvas.restore();
    }
    /**
     * Maps months start..start+24 linearly onto l..r.
     */
    private float sx(double month,float l,float r){return l+(float)((month-start)/24)*(r-l);} 
    /**
     * Fills between column a, traced left to right, and column b, traced back right to left, as
     * one closed shape.
     */
    private void band(Canvas canvas,List<double[]> rows,int a,int b,int color,float l,float r,float t,float bottom,double min,double max){Path path=new Path(); for(int i=0;i<rows.size();i++){double[] row=rows.get(i); if(i==0)path.moveTo(sx(row[0],l,r),sy(row[a],min,max,t,bottom)); else path.lineTo(sx(row[0],l,r),sy(row[a],min,max,t,bottom));} for(int i=rows.size()-1;i>=0;i--){double[] row=rows.get(i); path.lineTo(sx(row[0],l,r),sy(row[b],min,max,t,bottom));} path.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawPath(path,paint);}    
    /**
     * Flipped so larger values sit higher. onDraw keeps max above min, so the divisor is never
     * zero.
     */
    private float sy(double value,double min,double max,float t,float b){return b-(float)((value-min)/(max-min))*(b-t);}
    /**
     * A move becomes a drag only past 8 dp and when mostly horizontal; the parent then stops
     * intercepting, so a scrolling container leaves it alone. The plot width (view width less the
     * 50 dp side margins) equals 24 months: on a 300 px plot, dragging 150 px right moves start
     * back 12 months. A touch that never became a drag counts as a click.
     */
    @Override public boolean onTouchEvent(MotionEvent event){float density=getResources().getDisplayMetrics().density; switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:downX=event.getX();downY=event.getY();dragStart=(float)start;dragging=false;return true;case MotionEvent.ACTION_MOVE:float dx=event.getX()-downX,dy=event.getY()-downY;if(!dragging&&Math.abs(dx)>8*density&&Math.abs(dx)>Math.abs(dy)){dragging=true;getParent().requestDisallowInterceptTouchEvent(true);} if(dragging)setStart(dragStart-(dx/Math.max(1,getWidth()-50*density))*24);return true;case MotionEvent.ACTION_UP:if(!dragging)performClick();getParent().requestDisallowInterceptTouchEvent(false);return true;case MotionEvent.ACTION_CANCEL:getParent().requestDisallowInterceptTouchEvent(false);return true;}return super.onTouchEvent(event);} @Override public boolean performClick(){super.performClick();return true;}
}
