package app.core;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import de.quatanor.MainActivity;

/**
 * Class holding helpful functions to deal with action-intents from a notification click.
 */

public class NotificationIntents {

    /**
     * Must match the cases in startFromNotification. An entry here without a case passes
     * isNotificationIntent and then fails with IllegalStateException.
     */
    public static String[] actions = {
            "MAIN_CUDDLE",
            "MAIN_NOTIFICATIONS",
            "MAIN_HOME",
            "MAIN_PM",
            "MAIN_CHAT"
    };

    /**
     * Returns a boolean that defines whether or not an intent comes with one of the custom "actions"
     * that we're able to deal with.
     *
     * @param intent           The intent, which should get checked.
     * @return                 Returns true only when there are custom actions or relevant extras
     */
    public static boolean isNotificationIntent(final Intent intent) {
        if (intent == null) {
            return false;
        }

        // Any intent carrying this extra counts, whatever its value or action.
        if (intent.hasExtra("quatanor_goto")) {
            return true;
        }

        final String action = intent.getAction();

        for (String initial : actions) {
            // Written as constant.equals(action), so a null action is simply not matched.
            if (initial.equals(action)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Forward to the main activity if the intent has one of the custom actions.
     * <p>
     * If the intent is no notification intent, the method will throw an {@link IllegalArgumentException}
     *
     * @param intent           The intent, which holds important data for the activity.
     * @param context          The context used to start the main activity.
     */
    public static void startFromNotification(final Intent intent, final Context context) {
        // This exception is thrown outside the try below, so callers receive it unchanged.
        if (!isNotificationIntent(intent)) {
            throw new IllegalArgumentException("The given intent has no known notification action.");
        }

        try {
            // Start the regular main-activity for every known action
            final Intent main = new Intent(context, MainActivity.class);

            // Handle the special case, where we want to view a joke / teaser, and an intent
            // without a known action, whose goto extra is then forwarded as is
            if ("MAIN_VIEW_JOKE".equals(intent.getStringExtra("quatanor_goto"))
                    || !Arrays.asList(actions).contains(intent.getAction())) {
                main.putExtra("quatanor_goto", intent.getStringExtra("quatanor_goto"));
                // Copied as is, so it may be null if the incoming intent lacks it.
                main.putExtra("quatanor_joke", intent.getStringExtra("quatanor_joke"));
                // Brings an existing MainActivity instance to the front instead of stacking a new
                // one.
                main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                context.startActivity(main);
                return;
            }

            // Only a known action reaches this switch
            switch (intent.getAction()) {
                case "MAIN_CUDDLE":
                    main.putExtra("quatanor_goto", "MAIN_CUDDLE");
                    break;
                case "MAIN_NOTIFICATIONS":
                    main.putExtra("quatanor_goto", "MAIN_NOTIFICATIONS");
                    break;
                case "MAIN_HOME":
                    main.putExtra("quatanor_goto", "MAIN_HOME");
                    break;
                case "MAIN_PM":
                    main.putExtra("quatanor_goto", "MAIN_PM");
                    break;
                case "MAIN_CHAT":
                    main.putExtra("quatanor_goto", "MAIN_CHAT");
                    break;
                default: throw new IllegalStateException("Unable to determine intent action.");
            }

            // Bring an existing main activity to the front
            main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(main);

        } catch (Exception e) {
            // Every failure here, including the default case and startActivity errors, becomes one
            // IllegalStateException. The original cause is only printed.
            e.printStackTrace(); // Log the exception only
            throw new IllegalStateException("Unexpected error while processing intent!");
        }
    }
}
