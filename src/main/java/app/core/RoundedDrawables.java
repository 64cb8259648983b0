/*
 * Builds a solid-colour ShapeDrawable rectangle whose four corners each get their own radius.
 */
package app.core;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class RoundedDrawables {
    public static Drawable createRoundedRect(float topLeftRadius, float topRightRadius, float bottomLeftRadius, float bottomRightRadius, int color) {
        // RoundRectShape reads eight values as x,y radius pairs clockwise from top-left, so
        // bottom-right comes before bottom-left; equal pairs give circular corners.
        float[] radii = new float[]{
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
        };
        ShapeDrawable shape = new ShapeDrawable(
                new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(color);
        return shape;
    }
}
