package app.holder;

import androidx.annotation.ColorRes;

public class ColorHolder extends z4.a_2 {
    /**
     * Makes a holder from a color resource id instead of a resolved color int.
     */
    public static ColorHolder fromColorRes(@ColorRes int colorRes) {
        ColorHolder color = new ColorHolder();
        color.h(colorRes);
        return color;
    }

    public static ColorHolder fromColorInt(int colorInt) {
        ColorHolder color = new ColorHolder();
        color.i(colorInt);
        return color;
    }
}
