/*
 * Color helpers: a darkness test based on weighted RGB brightness, and darkening by halving the
 * HSV value.
 */
package app.indicator;

import android.graphics.Color;

public final class ColorUtils {
    public static boolean isDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
        // The channels are weighted 0.299, 0.587 and 0.114, and alpha is ignored. White gives 255
        // and is light, grey 128 is dark, and pure red gives 76 and is dark.
        return luminance < 160;
    }

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A brightness of 1.0 becomes 0.5, while hue and saturation are kept. The returned color
        // is opaque.
        hsv[2] *= 0.5f;
        color = Color.HSVToColor(hsv);
        return color;
    }
}
