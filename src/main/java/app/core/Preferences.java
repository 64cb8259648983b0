/*
 * Wraps a single SharedPreferences in static getters and setters, so callers need no Context.
 * Builder.build sets that instance; until then every accessor goes through get() and throws
 * IllegalStateException. Writes use apply(), which updates memory at once and saves to disk in the
 * background.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;

import java.util.Set;

/**
 * The app's preference store: static access to one {@link SharedPreferences}, set up once at start
 * through {@link Builder} (see {@link AppInit#initPreferences(Context)}).
 */
public final class Preferences {

    /**
     * Shared by every caller; a later build replaces it for all of them.
     */
    private static SharedPreferences prefs;

    private Preferences() {
    }

    private static SharedPreferences get() {
        if (prefs == null) {
            throw new IllegalStateException("Preferences not initialized: call new Preferences.Builder()...build() first");
        }
        return prefs;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> defValue) {
        return get().getStringSet(key, defValue);
    }

    /**
     * Each put opens and applies its own editor, so several related keys written in a row are
     * separate apply calls.
     */
    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        get().edit().putLong(key, value).apply();
    }

    public static void putStringSet(String key, Set<String> value) {
        get().edit().putStringSet(key, value).apply();
    }

    public static void remove(String key) {
        get().edit().remove(key).apply();
    }

    /**
     * Reports whether the key is stored at all, unlike the getters, which fall back to defValue.
     */
    public static boolean contains(String key) {
        return get().contains(key);
    }

    /** Starts the store: the default shared preferences, or the file {@code prefsName} opened with {@code mode}. */
    public static class Builder {

        private Context context;
        /**
         * -1 marks "not set", so build can tell it apart from a real mode such as MODE_PRIVATE
         * (0).
         */
        private int mode = -1;
        private String prefsName;
        private boolean useDefaultSharedPreference;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefaultSharedPreference) {
            this.useDefaultSharedPreference = useDefaultSharedPreference;
            return this;
        }

        /**
         * With the default flag set, name and mode are ignored. Otherwise a missing name becomes
         * the package name and an unset mode becomes MODE_PRIVATE, so a builder given only a
         * context opens the package-named private file.
         */
        public void build() {
            if (context == null) {
                throw new RuntimeException("Context not set, please set context before building the Preferences instance.");
            }
            if (useDefaultSharedPreference) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                return;
            }
            if (prefsName == null) {
                // Writes the default into the builder, so a reused builder keeps it on later
                // builds.
                prefsName = context.getPackageName();
            }
            if (mode == -1) {
                mode = ContextWrapper.MODE_PRIVATE;
            }
            prefs = context.getSharedPreferences(prefsName, mode);
        }
    }
}
