/*
 * Decides on each apply call whether to show the rate-the-app dialog. The first time, it compares
 * the days-active count with a remote threshold; after that, it compares whole days since the
 * stored prompt date with a remote interval. The prompt date is written before the dialog shows.
 * The dialog's buttons either open the store page or switch the mode to never, and apply checks
 * that mode first.
 */
package z5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.core.Preferences;
import app.core.RemoteConfigHelper;
import de.quatanor.R;

/**
 * The review prompt. It asks the user to rate the app once {@code app_days_active} (counted by
 * {@link lifecycle.ResumeHandler}) reaches the remote {@code review_prompt_initial_days}, and again
 * every {@code review_regular_interval_days} after the last prompt ({@code app_date_last_review_prompt}),
 * unless pref {@code app_review_prompt_mode} is "never".
 */
public final class ActivityHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private ActivityHelper() {
    }

    public static void apply(Activity activity) {
        if ("never".equals(Preferences.getString("app_review_prompt_mode", "default"))) {
            return;
        }
        String lastPrompt = Preferences.getString("app_date_last_review_prompt", null);
        if (lastPrompt == null) {
            // No prompt yet: with an initial threshold of 5, a count of 4 returns here and a count
            // of 5 goes on to the dialog.
            if (Preferences.getInt("app_days_active", 0) < RemoteConfigHelper.getRemoteInt("review_prompt_initial_days")) {
                return;
            }
        } else if (daysSince(lastPrompt) < RemoteConfigHelper.getRemoteInt("review_regular_interval_days")) {
            return;
        }
        // Stored before showing, so choosing Later or dismissing the dialog also restarts the
        // interval.
        Preferences.putString("app_date_last_review_prompt", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
        new MaterialDialog.Builder(activity)
                .title(R.string.infra_review_prompt_title)
                .content(R.string.infra_review_prompt_content)
                .positiveText(R.string.infra_review_prompt_rate)
                .negativeText(R.string.infra_review_prompt_later)
                .neutralText(R.string.infra_review_prompt_never)
                .onPositive((dialog, which) -> openStore(activity))
                .onNeutral((dialog, which) -> Preferences.putString("app_review_prompt_mode", "never"))
                .show();
    }

    private static long daysSince(String date) {
        try {
            Date last = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
            // The parsed date is that day's local midnight and toDays truncates, so 6 days and 23
            // hours after that midnight counts as 6.
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - last.getTime());
        } catch (ParseException e) {
            // An unreadable stored date counts as infinitely old, so the prompt is shown again.
            return Long.MAX_VALUE;
        }
    }

    private static void openStore(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // Tries the market scheme first and falls back to the web page when no app handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
