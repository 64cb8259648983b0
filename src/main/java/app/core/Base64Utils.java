/*
 * Turns Base64 text back into strings, with a default text used instead when the input is null or
 * cannot be decoded; encodeBase64 goes the other way.
 */
package app.core;

import android.app.Activity;
import android.util.Base64;

public class Base64Utils {

    /**
     * Unlike decodeOrDefault, null maps to an empty string, but the exception from malformed input
     * escapes to the caller.
     */
    public static String decodeBase64(String string) {
        return string == null ? "" : new String(Base64.decode(string, Base64.DEFAULT));
    }

    public static String decodeWithResId(String string, int defaultResId) {
        String def = ResourceHelper.getString(defaultResId);
        return decodeOrDefault(string, def);
    }

    public static String decodeWithActivity(String string, int defaultResId, Activity activity) {
        String def = activity.getString(defaultResId);
        return decodeOrDefault(string, def);
    }

    public static String decodeOrDefault(String string, String defaultValue) {
        if (string == null) {
            return defaultValue;
        } else {
            try {
                return new String(Base64.decode(string, Base64.DEFAULT));
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }

    public static String encodeBase64(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
    }
}
