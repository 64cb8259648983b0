package app.core;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.cache.ChatModeCache;
import app.cache.CuddleChartCache;
import app.cache.CuddleStatsCache;
import app.cache.PointsChartCache;
import app.model2.MentionableUser;
import database.DataStore;

import de.quatanor.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigHelper {

    /**
     * Clears cached app data and stored preference timestamps,
     * then reloads the remote config.
     */
    public static void clearAppCaches(Context context) {
        // Clear the "quatanor" store; also when its state can't be checked
        try {
            DataStore dataStore = DataStore.getInstance(context);
            if(dataStore.isActive())
                DataStore.clear(context, "quatanor");
        } catch (Exception ignored) {
            DataStore.clear(context, "quatanor");
        }
        // Clear mentionable users cache
        MentionableUser.clearAll(context);
        // Clear cuddle stats cache
        CuddleStatsCache.clearAll(context);
        CuddleChartCache.clearAll(context);
        PointsChartCache.clearAll(context);
        ChatModeCache.clearAll(context);

        // Clear stored preference timestamps
        Preferences.remove("user_data_timestamp");
        Preferences.remove("user_data_object");
        Preferences.remove("app_category_cache_time");
        Preferences.remove("app_mentionable_users_time");
        Preferences.remove("app_cuddle_stats_timestamp");

        // Runs last, after the caches and timestamps above are gone.
        fetchRemoteConfig();
    }

    /**
     * Sets the Firebase Remote Config defaults, then fetches and activates the remote values.
     */
    public static void fetchRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Both calls are asynchronous and not awaited. The method returns before the defaults or
        // fetched values are active.
        remoteConfig.setDefaultsAsync(R.xml.config_defaults);
        remoteConfig.fetchAndActivate();
    }

    /**
     * Fetches an integer value from Firebase Remote Config.
     *
     * @param key The config key to fetch
     * @return The config value, or 0 if not found or reading it failed
     */
    public static int getRemoteInt(String key) {
        try {
            // getLong is narrowed by cast, so values outside int range wrap. For example,
            // 4294967301 (2^32 + 5) becomes 5.
            return (int) FirebaseRemoteConfig.getInstance().getLong(key);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Fetches a long value from Firebase Remote Config.
     *
     * @param key The config key to fetch
     * @return The config value
     */
    public static long getRemoteLong(String key) {
        // Unlike getRemoteInt, exceptions from Remote Config are not caught here.
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    /**
     * Fetches a string value from Firebase Remote Config.
     *
     * @param key The config key to fetch
     * @return The config value
     */
    public static String getRemoteString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * Applies remote config overrides from a JSON object.
     * Supports string, int, and boolean values, as well as a special "clear" key
     * that lists preference keys to remove.
     *
     * @param remoteconfig JSON object containing key-value overrides and optional "clear" array
     */
    public static void applyRemoteOverrides(JSONObject remoteconfig) {
        Iterator<String> keys = remoteconfig.keys();
        while(keys.hasNext()) {
            // Each key has its own try, so one unreadable entry does not stop the remaining keys.
            try {
                String key = keys.next();
                Object value = remoteconfig.get(key);
                if(value instanceof String) {
                    Preferences.putString(key, (String) value);
                    continue;
                }
                // Only String, Integer and Boolean values are stored. org.json parses large
                // numbers as Long and fractions as Double, so those are skipped, and so are
                // arrays, which includes "clear".
                if(value instanceof Integer) {
                    Preferences.putInt(key, (Integer) value);
                    continue;
                }
                if(value instanceof Boolean) {
                    Preferences.putBoolean(key, (Boolean) value);
                    continue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Removal runs after the overrides, so a key that is both set and listed here ends up
        // removed.
        if(remoteconfig.has("clear")) {
            try {
                // An exception stops the loop, leaving later keys in the list unremoved.
                JSONArray jsonArray = remoteconfig.getJSONArray("clear");
                for(int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.getString(i);
                    Preferences.remove(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
