package app.core;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class AppInit {

    /**
     * <p>Initialize the Picasso image loader.</p>
     *
     * <p>An {@link IllegalStateException} is caught and only printed.</p>
     */
    public static void initPicasso(Context context) {
        try {
            // Picasso throws IllegalStateException when a singleton already exists. Catching it
            // keeps that existing instance, so a repeated init does not crash.
            Picasso.setSingletonInstance(new Picasso.Builder(context)
                    .indicatorsEnabled(false)
                    .build());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>Initialize the {@link ResourceHelper} for later usage.</p>
     *
     * @param context The application context.
     */
    public static void initResources(Context context) {
        ResourceHelper.init(context);
    }

    /**
     * <p>Set up {@link Preferences} with the application's package name.</p>
     *
     * @param context The application context.
     */
    public static void initPreferences(Context context) {
        // The built object is not kept here, so whatever this setup does must happen inside
        // build().
        new Preferences.Builder()
                .setContext(context)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(context.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }
}
