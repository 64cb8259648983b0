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

import e3.b_2;
import e3.f_2;

/**
 * Preference screen for guest accounts, offering upgrade, account deletion, cache clearing and the
 * changelog.
 */
public class GuestPreferencesFragment extends androidx.preference.c_2 {
    /**
     * On success, local caches are wiped, the login screen is opened and this activity is
     * finished.
     */
    private void onRemoveAccountResult(f_2 dialog, boolean succeeded) {
        dialog.dismiss();

        if (succeeded) {
            ApiClient.clearCaches(getLifecycleActivity());
            getLifecycleActivity().startActivity(new Intent(getLifecycleActivity(), LoginActivity.class));
            getLifecycleActivity().finish();
        } else {
            Toast.makeText(getLifecycleActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false while detached, so the click is not reported as handled.
     */
    private boolean onUpgradeClicked(Preference preference) {
        if (getLifecycleActivity() == null) {
            return false;
        }

        final f_2 progressDialog = new f_2.e_2(getLifecycleActivity())
                .G(true, 1)
                .I(true)
                .J();

        new AnalyticsTracker.EventBuilder("account_upgrade").log();

        // Upgrading reuses the account-removal thread, so success leads to the login screen just
        // as deletion does.
        new GeneralPreferencesFragment.DeleteAccountThread(getLifecycleActivity(), "", (result) -> {
            onRemoveAccountResult(progressDialog, result);
        }).start();

        return true;
    }

    /**
     * Static so it works from dialog callbacks that hold only the activity, not the fragment.
     */
    public static void onRemoveAccountResultStatic(f_2 progressDialog, Activity activity, boolean success) {
        progressDialog.dismiss();

        if (success) {
            ApiClient.clearCaches(activity);
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else {
            new f_2.e_2(activity)
                    .K(R.string.code_preferences_remove_account_failed_title)
                    .g(R.string.code_preferences_remove_account_failed_message)
                    .E(R.string.code_ok)
                    .e(true).J();
        }
    }

    public static void showRemoveAccountProgress(Activity activity, f_2 dialog, b_2 d) {
        final f_2 progressDialog = new f_2.e_2(activity)
                .I(true)
                .G(true, 1)
                .e(false)
                .c();
        // Shown before the thread starts, so it covers the whole request.
        progressDialog.show();

        new GeneralPreferencesFragment.DeleteAccountThread(activity, "", (result) -> {
            onRemoveAccountResultStatic(progressDialog, activity, result);
        }).start();
    }

    private boolean onDeleteAccountClicked(Preference preference) {
        if (getLifecycleActivity() == null) {
            return false;
        }

        // Captured now, so the confirm callback uses this activity even if the fragment detaches
        // later.
        final Activity act = getLifecycleActivity();

        new f_2.e_2(act)
                .K(R.string.code_preferences_remove_account_title)
                .q(R.drawable.ic_clear_red)
                .g(R.string.pref_guest_delete_account_message)
                .E(R.string.code_ok)
                .D((dialog, action) -> {
                    showRemoveAccountProgress(act, dialog, action);
                }).J();
        return true;
    }

    private boolean onClearCacheClicked(Preference preference) {
        // Local caches are cleared first. The mention list is then fetched again while the dialog
        // is shown.
        RemoteConfigHelper.clearAppCaches(getLifecycleActivity());

        final f_2 dialog = new f_2.e_2(getContext())
                .K(R.string.code_preferences_clear_cache_refresh_title)
                .g(R.string.code_preferences_clear_cache_refresh_message)
                .G(true, 1)
                .I(false)
                .e(false)
                .c();

        new MentionableUser.MentionSyncThread(getContext(), ((MainActivity) getLifecycleActivity()).getOrCreateApi(), new MentionableUser.MentionCallback() {
            @Override
            public void onStart() {
                dialog.show();
            }

            @Override
            public void onSuccess() {
                dialog.dismiss();

                // Callbacks can arrive after the fragment is detached, so the result dialog is
                // shown only while it is added.
                if (isAdded()) {
                    new f_2.e_2(getLifecycleActivity())
                            .K(R.string.code_preferences_clear_cache_success_title)
                            .g(R.string.code_preferences_clear_cache_success_message)
                            .E(R.string.code_ok)
                            .J();
                }
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();

                if (isAdded()) {
                    // Same guard as in onSuccess. The error text is placed into the failure
                    // message through String.format.
                    new f_2.e_2(getContext())
                            .K(R.string.code_preferences_clear_cache_refresh_fail_title)
                            .j(String.format(getString(R.string.code_preferences_clear_cache_refresh_fail_message), error))
                            .e(true).J();
                }
            }
        }).start();

        return true;
    }

    private boolean onChangelogClicked(Preference preference) {
        new ChangelogChecker(new ChangelogChecker.ChangelogListener() {
            @Override
            public void onChangelogAvailable(String rawHtml) {
                // The changelog arrives as HTML and is turned into styled text for the dialog.
                final Spanned html = Html.fromHtml(rawHtml, null, new HtmlTagHandler());

                new f_2.e_2(getLifecycleActivity())
                        .j(html)
                        .E(R.string.code_ok)
                        .m((dialog) -> {
                            // Remember the build whose changelog was shown
                            Preferences.putInt("app_changelog_build", 5392);
                        })
                        .J();
            }

            @Override
            public void onNoChangelog() {
            }
        }, ((MainActivity) getLifecycleActivity()).getOrCreateApi()).fetchChangelog();
        return true;
    }

    @Override
    public void o(Bundle bundle, String s) {
        g(R.xml.guest_preferences);
        f8.e_2.a_2.b(this, s);

        // Handlers return true once they act. Upgrade and delete return false while the fragment
        // is detached.
        a("guest_upgrade").t0((preference) -> onUpgradeClicked(preference));
        a("guest_delete").t0((preference) -> onDeleteAccountClicked(preference));
        a("guest_clear_cache").t0((preference) -> onClearCacheClicked(preference));
        a("guest_changelog").t0((preference) -> onChangelogClicked(preference));
    }

}
