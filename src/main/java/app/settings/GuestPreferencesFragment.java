/*
 * Guest-account settings screen with four actions wired in onCreatePreferences. Upgrading and
 * deleting both run GeneralPreferencesFragment.DeleteAccountThread with an empty string. On
 * success, caches are cleared and the activity is replaced by LoginActivity; on failure, a message
 * is shown. Delete first asks for confirmation, while upgrade logs an analytics event and starts
 * at once. Clearing the cache wipes app caches and re-syncs mentionable users behind a progress
 * dialog, and the changelog action fetches HTML and shows it in a dialog.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.preference.Preference;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.loader.LoginActivity;

import app.api.ApiClient;
import app.core.AnalyticsTracker;
import app.core.ChangelogChecker;
import app.core.HtmlTagHandler;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.model2.MentionableUser;
import navigation.PreferenceNavigation;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class GuestPreferencesFragment extends androidx.preference.PreferenceFragmentCompat {

    /**
     * The activity this fragment is attached to, under the name the fragment calls it by.
     */
    private void onRemoveAccountResult(MaterialDialog dialog, boolean succeeded) {
        dialog.dismiss();

        if (succeeded) {
            ApiClient.clearCaches(getActivity());
            getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        } else {
            // This path runs only while the fragment is added, and its failure message is a short
            // toast, unlike the dialog shown by the static variant.
            Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean onUpgradeClicked(Preference preference) {
        if (getActivity() == null) {
            // Without an activity, the click is left unhandled.
            return false;
        }

        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .show();

        new AnalyticsTracker.EventBuilder("account_upgrade").log();

        final Activity act = getActivity();
        // Removal can outlast the fragment, so the activity is captured up front. If the fragment
        // is detached by the time the result arrives, the static handler works from that captured
        // activity instead of getActivity.
        new GeneralPreferencesFragment.DeleteAccountThread(act, "", (result) -> {
            if (isAdded()) {
                onRemoveAccountResult(progressDialog, result);
            } else {
                onRemoveAccountResultStatic(progressDialog, act, result);
            }
        }).start();

        // Returning true marks the click as consumed.
        return true;
    }

    /**
     * Shared by upgrade and delete; it relies only on its arguments, so it still works after the
     * fragment is gone.
     */
    public static void onRemoveAccountResultStatic(MaterialDialog progressDialog, Activity activity, boolean success) {
        progressDialog.dismiss();

        if (success) {
            ApiClient.clearCaches(activity);
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else {
            new MaterialDialog.Builder(activity)
                    .title(R.string.code_preferences_remove_account_failed_title)
                    .content(R.string.code_preferences_remove_account_failed_message)
                    .positiveText(R.string.code_ok)
                    .cancelable(true).show();
        }
    }

    public static void showRemoveAccountProgress(Activity activity, MaterialDialog dialog, DialogAction d) {
        // Not cancelable, so the user cannot close the progress dialog while removal runs.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(activity)
                .progressIndeterminateStyle(true)
                .progress(true, 1)
                .cancelable(false)
                .build();
        progressDialog.show();

        new GeneralPreferencesFragment.DeleteAccountThread(activity, "", (result) -> {
            onRemoveAccountResultStatic(progressDialog, activity, result);
        }).start();
    }

    private boolean onDeleteAccountClicked(Preference preference) {
        if (getActivity() == null) {
            return false;
        }

        final Activity act = getActivity();

        // Confirmation comes first, and removal starts only from the positive button.
        new MaterialDialog.Builder(act)
                .title(R.string.code_preferences_remove_account_title)
                .iconRes(R.drawable.ic_clear_red)
                .content(R.string.pref_guest_delete_account_message)
                .positiveText(R.string.code_ok)
                .onPositive((dialog, action) -> {
                    showRemoveAccountProgress(act, dialog, action);
                }).show();
        return true;
    }

    private boolean onClearCacheClicked(Preference preference) {
        RemoteConfigHelper.clearAppCaches(getActivity());

        // Built here but shown only when the sync reports onStart, and dismissed on either
        // outcome.
        final MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.code_preferences_clear_cache_refresh_title)
                .content(R.string.code_preferences_clear_cache_refresh_message)
                .progress(true, 1)
                .progressIndeterminateStyle(false)
                .cancelable(false)
                .build();

        new MentionableUser.MentionSyncThread(getContext(), ((MainActivity) getActivity()).getApi(), new MentionableUser.MentionCallback() {
            @Override
            public void onStart() {
                dialog.show();
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();

                // The sync can finish after the fragment has left; the follow-up dialog is then
                // skipped, though the progress dialog is still dismissed.
                if (isAdded()) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.code_preferences_clear_cache_success_title)
                            .content(R.string.code_preferences_clear_cache_success_message)
                            .positiveText(R.string.code_ok)
                            .show();
                }
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();

                if (isAdded()) {
                    // The error text from the sync fills the placeholder in the failure message.
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.code_preferences_clear_cache_refresh_fail_title)
                            .content(String.format(getString(R.string.code_preferences_clear_cache_refresh_fail_message), error))
                            .cancelable(true).show();
                }
            }
        }).start();

        return true;
    }

    private boolean onChangelogClicked(Preference preference) {
        new ChangelogChecker(new ChangelogChecker.ChangelogListener() {
            @Override
            public void onChangelogAvailable(String rawHtml) {
                // The fragment may have left by the time the changelog arrives, and nothing is
                // shown then.
                if (!isAdded()) {
                    return;
                }

                // HtmlTagHandler is handed the tags that Html.fromHtml does not handle itself.
                final Spanned html = Html.fromHtml(rawHtml, null, new HtmlTagHandler());

                new MaterialDialog.Builder(getActivity())
                        .content(html)
                        .positiveText(R.string.code_ok)
                        .dismissListener((dialog) -> {
                            // Remember the build whose changelog was shown
                            Preferences.putInt("app_changelog_build", 5392);
                        })
                        .show();
            }

            // With no changelog to show, the click does nothing visible.
            @Override
            public void onNoChangelog() {
            }
        }, ((MainActivity) getActivity()).getApi()).fetchChangelog();
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.guest_preferences);
        PreferenceNavigation.RootScreen.applyRootKey(this, rootKey);

        // findPreference returns null for a key missing from guest_preferences, so each of these
        // four keys must be defined there.
        findPreference("guest_upgrade").setOnPreferenceClickListener((preference) -> onUpgradeClicked(preference));
        findPreference("guest_delete").setOnPreferenceClickListener((preference) -> onDeleteAccountClicked(preference));
        findPreference("guest_clear_cache").setOnPreferenceClickListener((preference) -> onClearCacheClicked(preference));
        findPreference("guest_changelog").setOnPreferenceClickListener((preference) -> onChangelogClicked(preference));
    }

}
