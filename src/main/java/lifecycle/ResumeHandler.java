package lifecycle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.Preferences;

/**
 * Counts the days on which the app was used: on the first resume of a day, pref
 * {@code app_days_active} goes up by one and {@code app_date_last_active} becomes today. The count
 * drives the review prompt ({@link z5.ActivityHelper}) and the surveys ({@code PollfishSurvey}).
 */
public final class ResumeHandler {

    private ResumeHandler() {
    }

    public static void onActivityResumed() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!today.equals(Preferences.getString("app_date_last_active", null))) {
            Preferences.putString("app_date_last_active", today);
            Preferences.putInt("app_days_active", Math.max(Preferences.getInt("app_days_active", 0), 0) + 1);
        }
    }
}
