package app.typeface;

import android.graphics.Typeface;

import java.util.HashMap;

/**
 * A Cache for Typefaces
 */
public class TypefaceCache {

    public static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Entries are created once per family and style under the map lock, so concurrent callers share one
     * instance.
     */
    public static Typeface getTypeface(String fontFamily, int fontStyle) {
        String key = fontFamily + "-" + fontStyle;
        synchronized (typefaces) {
            if (!typefaces.containsKey(key)) {
                try {
                    Typeface t = Typeface.create(fontFamily, fontStyle);
                    typefaces.put(key, t);
                    return t;
                } catch (RuntimeException e) {
                    return null;
                }
            }

            return typefaces.get(key);
        }
    }
}
