/*
 * Decides whether a Pollfish survey may be offered and, if so, starts it after a remote-configured
 * delay. The not-eligible and completed callbacks are forwarded to the given SurveyListener.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.api.ApiClient;
import de.quatanor.MainActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pollfish.Pollfish;
import com.pollfish.builder.Params;
import com.pollfish.builder.Position;
import com.pollfish.callback.SurveyInfo;

public class PollfishSurvey {

    /**
     * activity must be a MainActivity, because the cast that reads the current user id otherwise
     * throws a ClassCastException. The pollfish_enabled property is set to true as soon as the
     * survey is scheduled, before it shows.
     */
    public static void scheduleSurvey(ApiClient api, Activity activity, SurveyListener l) {
        if (!shouldShow(activity)) {
            return;
        }

        Params params = new Params.Builder("YOUR_POLLFISH_API_KEY")
                .indicatorPosition(Position.BOTTOM_RIGHT)
                .indicatorPadding(100)
                .releaseMode(true)
                .requestUUID(((MainActivity) activity).getCurrentUserId())
                .pollfishUserNotEligibleListener(l::onUserNotEligible)
                .pollfishSurveyCompletedListener(s -> l.onSurveyCompleted(s))
                .build();

        // postDelayed reads its delay in milliseconds, so the remote value in seconds is multiplied
        // by 1000. The posted task keeps the activity reachable until it runs, hence the isDestroyed check
        // in show.
        new Handler(Looper.getMainLooper()).postDelayed(() -> show(activity, params), RemoteConfigHelper.getRemoteInt("surveys_delay_seconds") * 1000L);

        FirebaseAnalytics.getInstance(activity).setUserProperty("pollfish_enabled", "true");
    }

    public static void show(Activity activity, Params p) {
        if (!activity.isDestroyed()) {
            Pollfish.initWith(activity, p);
        }
    }

    /**
     * A user who turned surveys off is recorded as pollfish_enabled false. Otherwise the days
     * active must reach the remote threshold; for example, 3 days against a threshold of 7 gives
     * false, and 7 gives true.
     */
    public static boolean shouldShow(Activity activity) {
        if (!Preferences.getBoolean("user_pollfish_enabled", true)) {
            FirebaseAnalytics.getInstance(activity).setUserProperty("pollfish_enabled", "false");
            return false;
        }

        return Preferences.getInt("app_days_active", 0) >= RemoteConfigHelper.getRemoteInt("surveys_initial_delay_days");
    }

    public interface SurveyListener {
        void onUserNotEligible();
        void onSurveyCompleted(SurveyInfo result);
    }
}
