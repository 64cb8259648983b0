/*
 * Drawable that paints a filled circle centred in its bounds, with an optional outline. Its radius
 * is recomputed from the bounds whenever they change. By default the outline color follows the
 * fill, white on a dark fill and black on a light one, and each setter redraws.
 */
package app.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
    /**
     * Half of the smaller bounds side, set in onBoundsChange. It stays 0 until bounds are
     * assigned.
     */
    public int radius = 0;
    public int strokeWidth = 0;

    public final Paint fillPaint;
    public final Paint strokePaint;

    public CircleDrawable (int fillColor){
        super();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The outline contrasts with the fill, using the same darkness test as setFillColor.
        strokePaint.setColor(ColorUtils.isDark(fillColor) ? Color.WHITE : Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
    }
    public void setFillColor (int color){
        fillPaint.setColor(color);
        // Setting the fill replaces the outline color, including its alpha, because both white and
        // black are opaque. Call setStrokeAlpha or setStrokeColor after this one.
        strokePaint.setColor(ColorUtils.isDark(color) ? Color.WHITE : Color.BLACK);
        invalidateSelf();
    }
    public void setStrokeAlpha (int alpha){
        // Changes only the outline's alpha and keeps its RGB.
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }
    public void setStrokeColor (int color){
        strokePaint.setColor(color);
        invalidateSelf();
    }
    public void setStrokeWidth (int width){
        // A negative width is clamped to 0, which turns the outline off in draw.
        if (width < 0) width = 0;
        strokeWidth = width;
        strokePaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With an outline, both circles shrink by the width. The stroke is centred on its path, so
        // with radius 20 and width 4 the circle is drawn at 16 and the stroke covers 14 to 18.
        if (strokeWidth != 0){
            canvas.drawCircle(bounds.centerX(),bounds.centerY(),radius-strokeWidth, fillPaint);
            canvas.drawCircle(bounds.centerX(),bounds.centerY(),radius-strokeWidth, strokePaint);
        } else {
            canvas.drawCircle(bounds.centerX(),bounds.centerY(),radius, fillPaint);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Integer halving: bounds of 48 by 40 give a radius of 20.
        radius = Math.min(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter apply only to the fill, and the outline is left as it is.
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
