/*
 * A custom View that draws one named icon in one colour. On its first draw it looks for a drawable
 * resource named "ui_" plus the lowercased name. If one exists, a tinted copy is drawn as a square
 * centred in the view and sized to fit inside the padding. Otherwise the glyph is drawn by hand:
 * the canvas is scaled to a 24-unit grid and shapes are chosen by an exact match on the name, and
 * unknown names get a circled tick. The lookup result is cached in two fields, so the resource
 * search runs once per view instance.
 */
package id.tumbuh.keluarga;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Locale;

/**
 * Builds its glyph from polylines, rounded rectangles, arcs, ovals and cubic paths, all in 24x24
 * grid units.
 */
final class LineIcon extends View {

    /**
     * Used twice: lowercased for the resource lookup, and as-is for the case-sensitive switch, so
     * "starFilled" matches its case only with that exact spelling but looks up "ui_starfilled".
     */
    private final String name;

    /**
     * Colour int applied both as the drawable's tint and as the paint colour of the drawn
     * fallback.
     */
    private final int color;

    /**
     * Shared by every fallback draw; its colour, style and stroke are set again on each draw
     * before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stays null when no matching resource exists, in which case every draw uses the fallback.
     */
    private Drawable nativeVector;

    /**
     * Set before the lookup runs, so a missing resource is looked up only once and not on each
     * redraw.
     */
    private boolean vectorChecked;

    LineIcon(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
        // The icon carries no accessibility information of its own, so accessibility services skip
        // it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Takes flat x,y pairs: the first pair starts the path and each later pair adds a straight
     * segment, so the array must have an even length of at least two. The path is left open, so
     * closed outlines such as the triangle repeat their first point at the end.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    /**
     * Uses the same radius for x and y, so corners are circular.
     */
    private void rect(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!vectorChecked) {
            vectorChecked = true;
            // getIdentifier returns 0 when no drawable of that name exists; for example, the name
            // "Home" searches for "ui_home".
            int resource = getResources().getIdentifier(
                    "ui_" + name.toLowerCase(Locale.US), "drawable", getContext().getPackageName());
            if (resource != 0) {
                // mutate gives this view its own drawable state, so the tint does not spread to
                // other users of the same resource.
                nativeVector = getContext().getDrawable(resource).mutate();
                nativeVector.setTint(color);
            }
        }
        if (nativeVector != null) {
            // The side is the smaller inner dimension after padding. For example, a 100x60 view
            // with 10 padding on each side gives min(80, 40) = 40, then left = (100 - 40) / 2 = 30
            // and top = (60 - 40) / 2 = 10. Placement is centred on the whole view, not the padded
            // area.
            int side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom());
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            nativeVector.setBounds(left, top, left + side, top + side);
            nativeVector.draw(canvas);
            // Skips the hand-drawn fallback entirely.
            return;
        }
        // Fallback: draw the glyph on a 24x24 grid, centred and scaled to fit.
        canvas.save();
        // Padding is ignored here. For example, a 48x32 view gives scale 32 / 24 ≈ 1.33, so the
        // grid spans 32 pixels, shifted 8 pixels right and 0 down.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
        canvas.scale(scale, scale);
        // All paint settings are reset here, so a filled style set by one draw does not carry over
        // to the next.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so the stroke thickens in step with the icon's size.
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Names grouped under shared cases draw the same glyph; any other name falls through to
        // default.
        switch (name) {
            case "home":
                line(canvas, 3, 10, 12, 3, 21, 10);
                line(canvas, 5, 9, 5, 21, 10, 21, 10, 14, 14, 14, 14, 21, 19, 21, 19, 9);
                break;
            case "users":
            case "profile":
                canvas.drawCircle(10, 8, 4, paint);
                // With angles measured clockwise from three o'clock, starting at 180 and sweeping
                // 180 draws the top half of the oval, which forms the shoulders.
                canvas.drawArc(3, 13, 17, 25, 180, 180, false, paint);
                // Only "users" adds these two arcs, a second head and shoulders to the right.
                if (name.equals("users")) canvas.drawArc(14, 4, 22, 12, 260, 190, false, paint);
                if (name.equals("users")) canvas.drawArc(15, 13, 23, 25, 270, 100, false, paint);
                break;
            case "plus":
                line(canvas, 12, 4, 12, 20);
                line(canvas, 4, 12, 20, 12);
                break;
            case "book":
            case "journal":
                line(canvas, 12, 6, 12, 21);
                line(canvas, 12, 6, 4, 3, 3, 3, 3, 18, 12, 21, 21, 18, 21, 3, 20, 3, 12, 6);
                break;
            case "calendar":
                rect(canvas, 3, 4, 21, 22, 2);
                line(canvas, 3, 10, 21, 10);
                line(canvas, 7, 2, 7, 6);
                line(canvas, 17, 2, 17, 6);
                line(canvas, 7, 14, 10, 14);
                line(canvas, 14, 14, 17, 14);
                break;
            case "bell":
                line(canvas, 5, 17, 7, 14, 7, 9);
                canvas.drawArc(7, 4, 17, 14, 180, 180, false, paint);
                line(canvas, 17, 9, 17, 14, 19, 17, 5, 17);
                canvas.drawArc(10, 18, 14, 22, 0, 180, false, paint);
                break;
            case "puzzle":
                line(canvas, 3, 3, 9, 3, 9, 6);
                canvas.drawArc(9, 4, 15, 10, 180, 270, false, paint);
                line(canvas, 15, 3, 21, 3, 21, 9, 18, 9);
                // The negative sweep draws this tab counter-clockwise so it bulges outward from
                // the right edge.
                canvas.drawArc(16, 9, 22, 15, 270, -270, false, paint);
                line(canvas, 21, 15, 21, 21, 3, 21, 3, 3);
                break;
            case "back":
                line(canvas, 15, 5, 8, 12, 15, 19);
                break;
            case "next":
                line(canvas, 9, 5, 16, 12, 9, 19);
                break;
            case "heart":
                Path heart = new Path();
                heart.moveTo(12, 21);
                // The two cubics mirror each other around x = 12 (-5 pairs with 29, 4 with 20),
                // meeting at the notch (12,7) and the tip (12,21).
                heart.cubicTo(-5, 10, 4, -2, 12, 7);
                heart.cubicTo(20, -2, 29, 10, 12, 21);
                canvas.drawPath(heart, paint);
                break;
            case "meal":
                line(canvas, 4, 3, 4, 8, 10, 8, 10, 3);
                line(canvas, 7, 3, 7, 21);
                line(canvas, 17, 3, 17, 21);
                line(canvas, 17, 3, 21, 3, 21, 11, 17, 12);
                break;
            case "weight":
                rect(canvas, 3, 4, 21, 22, 3);
                canvas.drawArc(7, 6, 17, 16, 180, 180, false, paint);
                line(canvas, 12, 11, 15, 7);
                break;
            case "ruler":
                rect(canvas, 6, 2, 18, 22, 2);
                // The loop runs for y = 5, 9, 13, 17, which gives four tick marks on the left
                // edge.
                for (int y = 5; y <= 19; y += 4) line(canvas, 6, y, 11, y);
                break;
            case "exercise":
                line(canvas, 7, 12, 17, 12);
                line(canvas, 3, 8, 3, 16);
                line(canvas, 7, 6, 7, 18);
                line(canvas, 17, 6, 17, 18);
                line(canvas, 21, 8, 21, 16);
                break;
            case "check":
                line(canvas, 5, 12, 10, 17, 19, 7);
                break;
            case "clock":
                canvas.drawCircle(12, 12, 9, paint);
                line(canvas, 12, 7, 12, 12, 16, 14);
                break;
            case "bed":
                line(canvas, 3, 5, 3, 21);
                line(canvas, 3, 17, 21, 17, 21, 21);
                rect(canvas, 6, 9, 12, 14, 1);
                line(canvas, 12, 10, 20, 10, 21, 14, 3, 14);
                break;
            case "picnic":
            case "trip":
                line(canvas, 2, 21, 10, 4, 18, 21, 2, 21);
                line(canvas, 12, 8, 16, 3, 23, 21, 18, 21);
                break;
            case "toy":
            case "blocks":
                rect(canvas, 3, 12, 12, 21, 1);
                rect(canvas, 13, 12, 22, 21, 1);
                rect(canvas, 8, 2, 17, 11, 1);
                break;
            case "backpack":
                rect(canvas, 5, 6, 19, 22, 3);
                rect(canvas, 8, 13, 16, 19, 1);
                line(canvas, 9, 6, 9, 3, 15, 3, 15, 6);
                break;
            case "music":
                line(canvas, 9, 18, 9, 4, 21, 2, 21, 16);
                canvas.drawOval(3, 16, 9, 22, paint);
                canvas.drawOval(15, 14, 21, 20, paint);
                break;
            case "art":
                canvas.drawOval(3, 3, 21, 21, paint);
                canvas.drawCircle(8, 8, 1, paint);
                canvas.drawCircle(15, 7, 1, paint);
                canvas.drawCircle(17, 13, 1, paint);
                line(canvas, 5, 20, 12, 14);
                break;
            case "brush":
                line(canvas, 7, 21, 15, 6);
                line(canvas, 12, 4, 18, 7);
                line(canvas, 14, 2, 20, 5);
                line(canvas, 13, 7, 17, 9);
                break;
            case "shield":
                line(canvas, 12, 2, 21, 6, 19, 16, 12, 22, 5, 16, 3, 6, 12, 2);
                line(canvas, 8, 12, 11, 15, 16, 9);
                break;
            case "star":
                starPath(canvas, 9, 4.2f);
                break;
            case "starFilled":
                // The fill applies to this draw only, because the stroke style is restored at the
                // start of the next fallback draw.
                paint.setStyle(Paint.Style.FILL);
                starPath(canvas, 9, 4.2f);
                break;
            case "medal":
                canvas.drawCircle(12, 15, 6, paint);
                line(canvas, 8, 9, 4, 2, 10, 2, 13, 8);
                line(canvas, 16, 9, 20, 2, 15, 2, 12, 8);
                break;
            case "movie":
                rect(canvas, 2, 6, 22, 22, 2);
                line(canvas, 2, 10, 22, 10);
                line(canvas, 2, 6, 21, 2);
                // The loop runs for x = 5, 11, 17, which gives three slanted stripes on the
                // clapper.
                for (int x = 5; x < 22; x += 6) line(canvas, x, 6, x + 2, 3);
                break;
            case "close":
                line(canvas, 6, 6, 18, 18);
                line(canvas, 18, 6, 6, 18);
                break;
            case "edit":
                line(canvas, 4, 16, 16, 4, 20, 8, 8, 20, 3, 21, 4, 16);
                line(canvas, 13, 7, 17, 11);
                break;
            case "sprout":
            case "leaf":
                Path leaf = new Path();
                leaf.moveTo(12, 21);
                leaf.cubicTo(15, 15, 10, 15, 12, 11);
                leaf.cubicTo(14, 8, 21, 11, 21, 3);
                leaf.cubicTo(12, 1, 11, 6, 12, 11);
                // The second moveTo starts a separate subpath, so the left leaf is not joined to
                // the right one.
                leaf.moveTo(12, 14);
                leaf.cubicTo(7, 15, 3, 12, 3, 8);
                leaf.cubicTo(9, 5, 13, 9, 12, 14);
                canvas.drawPath(leaf, paint);
                line(canvas, 5, 22, 19, 22);
                break;
            case "moon":
                Path moon = new Path();
                moon.moveTo(18, 3);
                moon.cubicTo(7, -1, 1, 9, 7, 18);
                moon.cubicTo(13, 25, 22, 19, 22, 14);
                moon.cubicTo(13, 17, 10, 8, 18, 3);
                canvas.drawPath(moon, paint);
                break;
            case "game":
                rect(canvas, 2, 6, 22, 19, 5);
                line(canvas, 5, 12, 11, 12);
                line(canvas, 8, 9, 8, 15);
                canvas.drawCircle(17, 11, .8f, paint);
                canvas.drawCircle(19, 14, .8f, paint);
                break;
            case "sun":
                canvas.drawCircle(12, 12, 4, paint);
                // Eight rays are spaced every 45 degrees, each running from radius 7 to radius 10
                // around (12,12); i = 0 gives the ray from (19,12) to (22,12).
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    line(canvas, (float) Math.cos(a) * 7 + 12, (float) Math.sin(a) * 7 + 12,
                            (float) Math.cos(a) * 10 + 12, (float) Math.sin(a) * 10 + 12);
                }
                break;
            case "globe":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawOval(8, 3, 16, 21, paint);
                line(canvas, 3, 12, 21, 12);
                break;
            case "square":
                rect(canvas, 3, 3, 21, 21, 1);
                break;
            case "circle":
                canvas.drawCircle(12, 12, 9, paint);
                break;
            case "triangle":
                line(canvas, 12, 3, 22, 21, 2, 21, 12, 3);
                break;
            case "device":
                rect(canvas, 6, 2, 18, 22, 2);
                line(canvas, 10, 18, 14, 18);
                break;
            case "download":
                line(canvas, 12, 2, 12, 16);
                line(canvas, 7, 11, 12, 16, 17, 11);
                line(canvas, 4, 17, 4, 22, 20, 22, 20, 17);
                break;
            case "logout":
                line(canvas, 10, 3, 4, 3, 4, 21, 10, 21);
                line(canvas, 10, 12, 22, 12);
                line(canvas, 17, 7, 22, 12, 17, 17);
                break;
            case "delete":
                line(canvas, 3, 6, 21, 6);
                line(canvas, 9, 6, 9, 3, 15, 3, 15, 6);
                line(canvas, 5, 6, 6, 21, 18, 21, 19, 6);
                line(canvas, 10, 10, 10, 17);
                line(canvas, 14, 10, 14, 17);
                break;
            case "camera":
                rect(canvas, 2, 7, 22, 21, 3);
                line(canvas, 7, 7, 9, 3, 15, 3, 17, 7);
                canvas.drawCircle(12, 14, 4, paint);
                break;
            case "icecream":
                canvas.drawArc(5, 2, 19, 16, 180, 180, false, paint);
                line(canvas, 5, 9, 12, 23, 19, 9, 5, 9);
                break;
            case "gift":
                rect(canvas, 3, 8, 21, 12, 1);
                rect(canvas, 5, 12, 19, 22, 1);
                line(canvas, 12, 8, 12, 22);
                canvas.drawOval(6, 2, 12, 8, paint);
                canvas.drawOval(12, 2, 18, 8, paint);
                break;
            case "ball":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawOval(8, 3, 16, 21, paint);
                line(canvas, 3, 12, 21, 12);
                break;
            case "bike":
                canvas.drawCircle(5, 17, 4, paint);
                canvas.drawCircle(19, 17, 4, paint);
                line(canvas, 5, 17, 10, 8, 15, 17, 5, 17);
                line(canvas, 10, 8, 17, 8, 19, 17);
                line(canvas, 8, 5, 12, 5);
                break;
            default:
                // A circled tick is the glyph shown for any name not listed above.
                canvas.drawCircle(12, 12, 9, paint);
                line(canvas, 8, 12, 11, 15, 17, 8);
                break;
        }
        // Undoes the translate and scale from the earlier save; every case ends in break, so this
        // is always reached.
        canvas.restore();
    }

    /**
     * Builds ten vertices 36 degrees apart, starting straight up and alternating between the outer
     * and inner radius. With 9 and 4.2, the first point is (12, 3) and the second is about (14.47,
     * 8.60); close joins the last vertex back to the top.
     */
    private void starPath(Canvas canvas, float outer, float inner) {
        Path star = new Path();
        for (int i = 0; i < 10; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            float radius = i % 2 == 0 ? outer : inner;
            float x = 12 + (float) Math.cos(angle) * radius;
            float y = 12 + (float) Math.sin(angle) * radius;
            if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
        canvas.drawPath(star, paint);
    }
}
