/*
 * Adds two factories that create a ColorHolder set from either a color resource id or a packed
 * color int.
 */
package app.holder;

import androidx.annotation.ColorRes;

public class ColorHolder extends com.mikepenz.materialize.holder.ColorHolder {
    public static ColorHolder fromColorRes(@ColorRes int colorRes) {
        ColorHolder color = new ColorHolder();
        color.setColorRes(colorRes);
        return color;
    }

    public static ColorHolder fromColorInt(int colorInt) {
        ColorHolder color = new ColorHolder();
        color.setColorInt(colorInt);
        return color;
    }
}
