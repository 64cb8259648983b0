/*
 * Builds the app's settings screens on the androidx preference library: the root screen, plus five
 * sub-screens (profile, behaviour, notifications, personalize, push) chosen by the root key given
 * to newInstance. For a sub-screen, onCreatePreferences starts a SubScreenLoader thread that
 * fetches that screen's server-side keys. The loader then posts back to the main-thread handler to
 * fill in the preferences and re-enable the screen. Change and click listeners write edits to
 * local Preferences, to the server, or both, using ApiClient on plain threads (saveRemoteKey,
 * StringKeySyncListener) or asynchronous ApiClient2 requests (BooleanKeySyncListener, image
 * removal, logout, account deletion). The api and handler fields are set in onCreatePreferences
 * and must exist before any listener or loader runs.
 */
package app.settings;

import android.animation.Animator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.thebluealliance.spectrum.SpectrumDialog;

import de.quatanor.ImageActivity;
import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.loader.LoginActivity;

import app.api.ApiClient;
import app.api.ApiClient2;
import app.api.JsonResponse;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.ChangelogChecker;
import app.core.HtmlTagHandler;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.core.ResourceHelper;
import app.core.ThemeResolver;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.logs.LogManagerFragment;
import app.model2.MentionableUser;
import navigation.PreferenceNavigation;

import java.util.Arrays;
import java.util.Locale;

import net.xpece.android.support.preference.CheckBoxPreference;

import org.json.JSONObject;

/**
 * Fragment rendering general preferences screen.
 */
public class GeneralPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The activity this fragment is attached to, under the name the fragment calls it by.
     */

    public static final String TAG = GeneralPreferencesFragment.class.getSimpleName();

    /**
     * Set from MainActivity in onCreatePreferences; every server call in this class reads it
     * through getApi, so it is null until that method has run.
     */
    public ApiClient api;
    /**
     * Created in onCreatePreferences and used by worker threads to post UI work back;
     * SubScreenLoader relies on all its posts landing in this one queue in the order they were
     * sent.
     */
    public Handler handler;
    /**
     * Written by applyProfileValues from the decoded invite_code server key and read by
     * copyInviteCode. It stays null until the profile sub-screen has loaded, or when the server
     * sent no usable value.
     */
    public String inviteCode;

    /**
     * Stores rootKey under the argument key PreferenceFragmentCompat reads as its root. The same
     * key then arrives as the rootKey parameter of onCreatePreferences and picks the sub-screen
     * branch there; a null rootKey gives the root screen.
     */
    public static GeneralPreferencesFragment newInstance(String rootKey) {
        Bundle arguments = new Bundle();
        arguments.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);

        GeneralPreferencesFragment fragment = new GeneralPreferencesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Looks up the string resource through MainActivity's snackbar. When the fragment is detached
     * or hosted by another activity, nothing is shown and no error is raised.
     */
    public final void notifyMainSnack(final int messageRes, final int type) {
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();

                mainActivity.showSnackbarResource(messageRes, type);
            }
        }
    }

    /**
     * Show a snack to the user.
     * @param message Message text
     * @param type Type
     */
    public final void showMainSnack(final String message, final int type) {
        // Same guard as notifyMainSnack, but for text that is already built, such as a decoded
        // server error message.
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();

                mainActivity.showSnackbarLevel(message, type);
            }
        }
    }

    /**
     * Fades the activity's content view out over 450 ms and recreates the activity when the fade
     * ends. Callers write their new theme values before calling this, as showColorPicker and
     * onThemeBaseChanged do. Nothing happens when the fragment is not attached.
     */
    public final void recreateWithFade() {
        if (getActivity() != null) {
            // Written before the fade begins, so the flag is stored even if the fragment detaches
            // before the recreate can run.
            Preferences.putBoolean("system_start_with_preferences", true);

            YoYo.with(Techniques.FadeOut).duration(450L).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fragment may have been detached during the 450 ms fade; in that case the
                    // activity is not recreated.
                    if (getActivity() != null) {
                        getActivity().recreate();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    public final void postCheckedChange(final Preference preference, final boolean checked) {
        // Posts instead of setting the state at once, so the change runs after whatever the
        // handler already has queued. The handler must already have been created by
        // onCreatePreferences.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setCheckBoxChecked(preference, checked);
            }
        });
    }

    /**
     * Only CheckBoxPreference instances change; any other preference type, or null, is ignored
     * because instanceof fails. Exceptions thrown by setChecked are printed and swallowed.
     */
    public static void setCheckBoxChecked(final Preference preference, final boolean isChecked) {
        try {
            if (isChecked) {
                if (preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
            } else {
                if (preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the write on a new thread so the network call stays off the caller's thread. The value
     * is Base64-encoded and sent with the given key and type ("string", "integer" or "boolean" in
     * this class). A check field that is false or missing shows the decoded error_message, or the
     * sync-failed text when it is absent. A thrown exception, such as a network error or malformed
     * JSON, shows the sync-failed resource. Both snacks need the fragment to still be added.
     */
    public final void saveRemoteKey(final String key, final String value, final String type) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String rawResult = getApi(GeneralPreferencesFragment.this).setSettingsKey(key, Base64Utils.encodeBase64(value), type);

                    JSONObject result = new JSONObject(rawResult);

                    // optBoolean with a default of false, so a response without a check field
                    // counts as a failure.
                    if (!result.optBoolean("check", false)) {
                        if (isAdded()) {
                            // Notify via UI that syncing failed
                            showSnackTextFromWorker(GeneralPreferencesFragment.this, Base64Utils.decodeOrDefault(result.optString("error_message", null),
                                    ResourceHelper.getString(R.string.code_preferences_snack_sync_failed)),
                                    3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (isAdded()) {
                        // Notify via UI that syncing failed
                        showSnackFromWorker(GeneralPreferencesFragment.this, R.string.code_preferences_snack_sync_failed, 2);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded before applyRootKey and before any findPreference below, since
        // they all look up keys defined in it.
        addPreferencesFromResource(R.xml.general_preferences);
        PreferenceNavigation.RootScreen.applyRootKey(this, rootKey);

        // API
        api = ((MainActivity) getActivity()).getApi();
        // Bound to the looper of the thread running onCreatePreferences, which is the main thread
        // for fragment callbacks, so posts from worker threads end up on the UI thread.
        handler = new Handler();

        // A switch on a null String throws NullPointerException, so null is mapped to "", which is
        // the root screen's branch.
        if (rootKey == null) {
            rootKey = "";
        }

        // A rootKey without a case here gets neither listeners nor a loader. Each sub-screen case
        // starts its SubScreenLoader first; the listeners set after it do not wait for the load to
        // finish.
        switch (rootKey) {
            case "": {
                // Only the root screen has this item; its handler fetches the changelog on demand.
                findPreference("show_changelog").setOnPreferenceClickListener(this::showChangelog);
                break;
            }
            case "sub_profile": {
                // The loader's constructor builds its dialog with getActivity(), so it must be
                // created here on the main thread; its run method then fetches the profile keys on
                // its own thread.
                new SubScreenLoader(rootKey).start();

                // The image and header pickers open ImageActivity directly, while both removals
                // ask for confirmation first.
                findPreference("profile_image").setOnPreferenceClickListener(this::openProfileImagePicker);

                findPreference("profile_remove_image").setOnPreferenceClickListener(this::confirmRemoveProfileImage);

                findPreference("profile_header").setOnPreferenceClickListener(this::openHeaderImagePicker);

                findPreference("profile_remove_header").setOnPreferenceClickListener(this::confirmRemoveHeaderImage);

                // Nickname and about text are sent to the server as strings. The preference keeps
                // the new text even if the server rejects it, because the listener always returns
                // true.
                findPreference("profile_username").setOnPreferenceChangeListener(new StringKeySyncListener("nickname"));

                findPreference("profile_about").setOnPreferenceChangeListener(new StringKeySyncListener("about"));

                // This item does not edit the address; it opens the chat screen through
                // MainActivity.
                findPreference("profile_email").setOnPreferenceClickListener(this::openChatFragment);

                findPreference("profile_password").setOnPreferenceClickListener(this::showChangePasswordDialog);

                findPreference("profile_manage_sessions").setOnPreferenceClickListener(this::showSessionsDialog);

                findPreference("profile_logout").setOnPreferenceClickListener(this::confirmLogout);

                findPreference("profile_delete").setOnPreferenceClickListener(this::onDeleteProfileClicked);

                // Server key invisible, saved remotely only (saveRemote true, saveLocal false),
                // with nothing written to local Preferences.
                findPreference("details_invisible").setOnPreferenceChangeListener(new BooleanKeySyncListener("invisible", true, false));

                // Handled by onAdultContentChanged, which derives the sent value from isChecked
                // rather than from newValue.
                findPreference("details_adult_content").setOnPreferenceChangeListener(this::onAdultContentChanged);

                findPreference("details_gender").setOnPreferenceClickListener(this::showGenderDialog);

                // The zip code field also accepts #-codes that act only on the device; see
                // onZipCodeChanged.
                findPreference("details_zip_code").setOnPreferenceChangeListener(this::onZipCodeChanged);

                // Invite code copy
                findPreference("details_invite_code").setOnPreferenceClickListener(this::copyInviteCode);

                // Opens a date picker. Nothing is stored locally; only the server key
                // date_of_birth is written, as a yyyyMMdd string.
                findPreference("details_date_of_birth").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Create a new picker
                        DatePickerFragment datePicker = new DatePickerFragment();
                        datePicker.setOnDateChosenListener(new DatePickerFragment.OnDateChosenListener() {
                            @Override
                            public void onDateChosen(int year, int month, int day) {
                                // Year followed by two-digit month and day, with 1 added to the
                                // month, which treats the picker's month as zero-based. For
                                // example, year 1990, month 4 and day 7 give "1990" + "0507" =
                                // "19900507".
                                String timestamp = String.valueOf(year) + String.format("%02d%02d", month + 1, day);

                                // Store on server-side
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {
                                            // Same request as saveRemoteKey, but this branch also
                                            // shows a success snack when check is true.
                                            String rawData = getApi(GeneralPreferencesFragment.this).setSettingsKey("date_of_birth", Base64Utils.encodeBase64(timestamp), "string");

                                            JSONObject dataObject = new JSONObject(rawData);

                                            if (dataObject.optBoolean("check", false)) {
                                                // Success
                                                if (isAdded()) {
                                                    // Notify via UI
                                                    showSnackFromWorker(GeneralPreferencesFragment.this, R.string.code_preferences_snack_birthday_changed, 4);
                                                }
                                            } else {
                                                // Notify via UI
                                                showSnackTextFromWorker(GeneralPreferencesFragment.this, Base64Utils.decodeOrDefault(dataObject.optString("error_message", null),
                                                                ResourceHelper.getString(R.string.code_preferences_snack_sync_failed)),
                                                        2);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            // Notify via UI
                                            showSnackFromWorker(GeneralPreferencesFragment.this, R.string.code_preferences_snack_sync_failed, 2);
                                        }
                                    }
                                }.start();
                            }
                        });

                        // Default picker date
                        datePicker.setDate(2000, 1, 1);
                        datePicker.show(getFragmentManager(), "BirthdayPicker");

                        return true;
                    }
                });
                break;
            }
            case "sub_behaviour": {
                new SubScreenLoader(rootKey).start();

                // Local-only boolean stored under user_keep_screen_awake (saveRemote false,
                // saveLocal true); no server request is made.
                findPreference("behaviour_keep_awake").setOnPreferenceChangeListener(new BooleanKeySyncListener("user_keep_screen_awake", false, true));

                // Data reduction mode is kept locally only; onDataReductionChanged is static and
                // touches no fragment state.
                findPreference("behaviour_data_reduction").setOnPreferenceChangeListener(GeneralPreferencesFragment::onDataReductionChanged);

                findPreference("behaviour_youtube_compatibility").setOnPreferenceChangeListener(new BooleanKeySyncListener("user_youtube_compatibility", false, true));

                // Local-only flag, plus the analytics user property hide_cat_title set through
                // withCacheKey. That property is applied at once because no remote save runs.
                findPreference("behaviour_disable_cat_title").setOnPreferenceChangeListener(new BooleanKeySyncListener("user_disable_cat_title", false, true).withCacheKey("hide_cat_title"));

                // Orientation is stored locally and applied immediately through MainActivity.
                findPreference("behaviour_orientation").setOnPreferenceChangeListener(this::onOrientationChanged);

                // Static handler that maps the checkbox to a review-prompt mode string.
                findPreference("behaviour_review_prompts").setOnPreferenceChangeListener(GeneralPreferencesFragment::onReviewPromptsChanged);

                // Separate keys: pollfish_enabled on the server and user_pollfish_enabled locally.
                // The local write happens first and stays even if the server call fails.
                findPreference("behaviour_pollfish_enabled").setOnPreferenceChangeListener(new BooleanKeySyncListener("pollfish_enabled", "user_pollfish_enabled", true, true));

                // Clears caches and then resyncs mentionable users behind a progress dialog.
                findPreference("behaviour_clear_cache").setOnPreferenceClickListener(this::clearCache);
                break;
            }
            case "sub_notifications": {
                new SubScreenLoader(rootKey).start();

                // Every toggle in this case is server-only (saveRemote true, saveLocal false),
                // using the server key named in its constructor.
                findPreference("notifications_jokes_followed").setOnPreferenceChangeListener(new BooleanKeySyncListener("following_posts", true, false));

                findPreference("notifications_count_cuddle").setOnPreferenceChangeListener(new BooleanKeySyncListener("cuddle", true, false));

                findPreference("notifications_comment_vote").setOnPreferenceChangeListener(new BooleanKeySyncListener("comment_votes", true, false));

                findPreference("notifications_joke_vote").setOnPreferenceChangeListener(new BooleanKeySyncListener("post_votes", true, false));

                findPreference("notifications_follow").setOnPreferenceChangeListener(new BooleanKeySyncListener("new_follower", true, false));

                findPreference("notifications_other_comments").setOnPreferenceChangeListener(new BooleanKeySyncListener("other_comments", true, false));

                findPreference("notifications_answer").setOnPreferenceChangeListener(new BooleanKeySyncListener("comment_response", true, false));

                findPreference("notifications_mention").setOnPreferenceChangeListener(new BooleanKeySyncListener("mentions", true, false));
                break;
            }
            case "sub_personalize": {
                new SubScreenLoader(rootKey).start();

                findPreference("personalize_whole_post").setOnPreferenceChangeListener(new BooleanKeySyncListener("show_whole_post", true, false));

                // Ignores the checkbox value and flips the stored vote button style; see
                // toggleReverseVotingButtons.
                findPreference("personalize_reverse_voting_buttons").setOnPreferenceChangeListener(GeneralPreferencesFragment::toggleReverseVotingButtons);

                // Written locally as user_auto_night_mode at once and sent to the server as
                // auto_night_mode. The analytics property auto_night_mode_enabled is set only
                // after the server accepts the change.
                findPreference("personalize_auto_night_mode").setOnPreferenceChangeListener(new BooleanKeySyncListener("auto_night_mode", "user_auto_night_mode", true, true).withCacheKey("auto_night_mode_enabled"));

                // A null server key with saveRemote false, so only the local use_black_theme flag
                // changes.
                findPreference("personalize_use_black").setOnPreferenceChangeListener(new BooleanKeySyncListener(null, "use_black_theme", false, true));

                // The start and end hours are each written to the server and also as local ints.
                findPreference("personalize_start_time").setOnPreferenceChangeListener(this::onNightModeStartChanged);

                findPreference("personalize_end_time").setOnPreferenceChangeListener(this::onNightModeEndChanged);

                // Theme base and theme colour both end in an activity recreate; see
                // onThemeBaseChanged and showColorPicker.
                findPreference("personalize_base_theme").setOnPreferenceChangeListener(this::onThemeBaseChanged);

                findPreference("personalize_color").setOnPreferenceClickListener(this::showColorPicker);
                break;
            }
            case "sub_push": {
                new SubScreenLoader(rootKey).start();

                // Same pattern as the notification case, using the _push server keys; values are
                // kept on the server only.
                findPreference("push_jokes_followed").setOnPreferenceChangeListener(new BooleanKeySyncListener("following_posts_push", true, false));

                findPreference("push_private_messages").setOnPreferenceChangeListener(new BooleanKeySyncListener("private_messages_push", true, false));

                findPreference("push_comment_vote").setOnPreferenceChangeListener(new BooleanKeySyncListener("comment_votes_push", true, false));

                findPreference("push_joke_vote").setOnPreferenceChangeListener(new BooleanKeySyncListener("post_votes_push", true, false));

                findPreference("push_follow").setOnPreferenceChangeListener(new BooleanKeySyncListener("new_follower_push", true, false));

                findPreference("push_other_comments").setOnPreferenceChangeListener(new BooleanKeySyncListener("other_comments_push", true, false));

                findPreference("push_answer").setOnPreferenceChangeListener(new BooleanKeySyncListener("comment_response_push", true, false));

                findPreference("push_mention").setOnPreferenceChangeListener(new BooleanKeySyncListener("mentions_push", true, false));
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // selectDrawerItemAsync runs on every start, so the drawer selection is set again whenever
        // the user returns to this screen. The cast assumes a MainActivity host.
        if (getActivity() != null) {
            // Select this (parent) drawer item
            ((MainActivity) getActivity()).selectDrawerItemAsync(9L);
        }
    }

    /*
     **************************************************
     *                    LISTENERS                   *
     **************************************************
     */

    private boolean onZipCodeChanged(final Preference preference, final Object newValue) {
        // Check value for correctness
        String value = (String) newValue;

        // Digits-only input is sent as the zip code. Anything else is either a #-code of at most 6
        // characters, handled entirely on the device, or rejected with a snack. Rejected text is
        // still stored by the preference, because the method returns true.
        if (TextUtils.isDigitsOnly(value)) {
            // Valid ZIP code, continue
            saveRemoteKey("zip_code", value, "string");
        } else {
            // Check if newValue starts with a "#"
            if (value.startsWith("#") && value.length() <= 6) {
                // Handle easter-eggs - no backend interaction!
                // Possible easter-egg
                String message = null;

                // Codes not listed here leave message null, so an unknown code such as "#999#"
                // shows nothing. On length, "#032#" has 5 characters and passes, while "#1234567"
                // has 8 and falls through to the invalid-zip snack.
                switch (value) {
                    case "#032#": {
                        // Removes the four stored counters used for review prompting and
                        // active-day tracking.
                        Preferences.remove("app_date_last_review_prompt");
                        Preferences.remove("app_review_prompt_mode");
                        Preferences.remove("app_date_last_active");
                        Preferences.remove("app_days_active");

                        message = "Cleared counter-stats!";
                        break;
                    }
                    case "#338#": {
                        // Opens override import dialog
                        new MaterialDialog.Builder(getActivity())
                                .title("Prefs override")
                                .inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                                .input("{}", null, false, (dialog, input) -> {
                                    // The input may not be left empty (the false argument) and
                                    // must parse as a JSON object; otherwise the Failed toast
                                    // appears and no override is applied.
                                    try {
                                        RemoteConfigHelper.applyRemoteOverrides(new JSONObject(input.toString()));

                                        Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                                    }
                                }).show();
                        break;
                    }
                    // Flips user_no_share_limit. An unset value counts as false, so the first use
                    // turns it on.
                    case "#464#": {
                        // Toggles NO_SHARE_LIMIT
                        Preferences.putBoolean("user_no_share_limit", !Preferences.getBoolean("user_no_share_limit", false));
                        message = "Toggled NO_SHARE_LIMIT";
                        break;
                    }
                    case "#323#": {
                        // Drops the last-review date and sets the active-day count to the remote
                        // review_prompt_initial_days value.
                        Preferences.remove("app_date_last_review_prompt");

                        Preferences.putInt("app_days_active", RemoteConfigHelper.getRemoteInt("review_prompt_initial_days"));
                        message = "Updated counter-stats with predefined values.";
                        break;
                    }
                    // Replaces the current fragment with the log manager. Message stays null, so
                    // no dialog follows.
                    case "#564#": {
                        if (getActivity() != null) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).replaceFragment(new LogManagerFragment(), "LogManager");
                            }
                        }
                        break;
                    }
                    // Shows the counters as text; -1 and "never" appear when those values were
                    // never stored, and Locale.US fixes the number formatting.
                    case "#329#": {
                        // Prompts the user
                        message = String.format(Locale.US, "Active days: %1$d\nLast review: %2$s\nReview interval: %3$d",
                                Preferences.getInt("app_days_active", -1),
                                Preferences.getString("app_date_last_review_prompt", "never"),
                                RemoteConfigHelper.getRemoteInt("review_regular_interval_days"));
                        break;
                    }
                    // Flips user_voting_snackbar, which counts as off while unset.
                    case "#878#": {
                        // Toggles VOTING_SNACKBAR
                        Preferences.putBoolean("user_voting_snackbar", !Preferences.getBoolean("user_voting_snackbar", false));
                        message = "Toggled VOTING_SNACKBAR!";
                        break;
                    }
                }

                // A single dialog shows the result of any code that set a message; it is skipped
                // when the fragment is detached.
                if (message != null && getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(message)
                            .positiveText(R.string.code_ok)
                            .show();
                }
            } else {
                // Show invalid message
                notifyMainSnack(R.string.code_preferences_snack_invalid_zip_code, 3);
            }
        }

        return true;
    }

    private boolean copyInviteCode(final Preference preference) {
        // Before the profile loader has run, or when the server sent no code, the error snack is
        // shown instead. The code is used as both the clip label and the clip text.
        if (inviteCode != null) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(inviteCode, inviteCode);

            clipboard.setPrimaryClip(clip);

            // Notify the user
            notifyMainSnack(R.string.code_preferences_snack_copied_to_clipboard, 4);
        } else {
            // Notify the user
            notifyMainSnack(R.string.code_preferences_snack_error_getting_invite_code, 2);
        }

        return true;
    }

    public static boolean toggleReverseVotingButtons(final Preference preference, final Object newValue) {
        // Ignores newValue and flips the stored style: "default" becomes "reverse", and any other
        // stored value, including "reverse", becomes "default". applyPersonalizeValues shows the
        // box as checked whenever the style is not "default".
        Preferences.putString("app_vote_button_style", Preferences.getString("app_vote_button_style", "default").equals("default") ? "reverse" : "default");

        return true;
    }

    /**
     * The list value is sent to the server first and then parsed into the local int. If parsing
     * throws, the server write has already started and only the local copy is skipped; the change
     * is accepted in either case.
     */
    private boolean onNightModeStartChanged(final Preference preference, final Object newValue) {
        try {
            String valueString = String.valueOf(newValue);

            // Store remote setting for auto night mode start-time
            saveRemoteKey("night_mode_start", valueString, "integer");

            // Update local value also
            Preferences.putInt("user_night_mode_start", Integer.valueOf(valueString));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same order and failure behaviour as onNightModeStartChanged, applied to the end time.
     */
    private boolean onNightModeEndChanged(final Preference preference, final Object newValue) {
        try {
            String valueString = String.valueOf(newValue);

            // Store remote setting for auto night mode end-time
            saveRemoteKey("night_mode_end", valueString, "integer");

            // Update local value also
            Preferences.putInt("user_night_mode_end", Integer.valueOf(valueString));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean onThemeBaseChanged(final Preference preference, final Object newValue) {
        // Maps the list value to a stored theme-base constant and an analytics label: "1" gives 0
        // (light), "2" gives 111 (dark), "3" gives 112 (black). Any other value writes nothing but
        // still recreates the activity.
        switch (String.valueOf(newValue)) {
            case "1": {
                Preferences.putInt("user_theme_base", 0);

                AnalyticsTracker.setUserProperty("theme_base", "light");
                break;
            }
            case "2": {
                Preferences.putInt("user_theme_base", 111);

                AnalyticsTracker.setUserProperty("theme_base", "dark");
                break;
            }
            case "3": {
                Preferences.putInt("user_theme_base", 112);

                AnalyticsTracker.setUserProperty("theme_base", "black");
                break;
            }
        }

        // Runs after the write, so the recreate happens with the new base already stored.
        recreateWithFade();

        return true;
    }

    private boolean showColorPicker(final Preference preference) {
        // Offers the colours of prefs_theme_colors, preselects the current theme colour, and
        // closes as soon as one is chosen.
        SpectrumDialog cPicker = new SpectrumDialog.Builder(getActivity())
                .setColors(R.array.prefs_theme_colors)
                .setDismissOnColorSelected(true)
                .setSelectedColorRes(ThemeResolver.getThemeColor())
                .setTitle(R.string.code_preferences_title_choose_color)
                .setOnColorSelectedListener((selected, color) -> {
                    // Check if color was selected and user
                    if (selected) {
                        try {
                            // prefs_theme_colors and prefs_theme_values are read as parallel
                            // arrays: the index of the chosen colour selects the theme value at
                            // the same index. With no match, theme stays 0, and if a colour
                            // appears twice the last index wins. A matching index past the end of
                            // the values array throws, and the catch then skips every write.
                            int colors[] = getResources().getIntArray(R.array.prefs_theme_colors);
                            int constants[] = getResources().getIntArray(R.array.prefs_theme_values);
                            int theme = 0;

                            for (int j = 0; j < colors.length; j++) {
                                if (colors[j] == color) {
                                    theme = constants[j];
                                }
                            }

                            // Update local data (must be set before recreation)
                            Preferences.putInt("user_theme", theme);

                            // Update theme with crossfade animation
                            recreateWithFade();

                            // Write the new theme to backend
                            saveRemoteKey("theme", String.valueOf(theme), "integer");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).build();

        // Show the dialog
        cPicker.show(getFragmentManager(), "ThemeDialog");

        return true;
    }

    // Note: This method operates statically!
    public static boolean onDataReductionChanged(final Preference preference, final Object newValue) {
        // Update local preferences immediately
        Preferences.putString("user_data_reduction_mode", (String) newValue);

        // Returning true lets the ListPreference keep the new value as well.
        return true;
    }

    /**
     * The casts assume a String list value and a MainActivity host.
     */
    private boolean onOrientationChanged(final Preference preference, final Object newValue) {
        String orientationString = (String) newValue;

        // Store the value locally
        Preferences.putString("user_screen_orientation", orientationString);

        // Apply screen settings
        ((MainActivity) getActivity()).applyScreenOrientation();

        return true;
    }

    public static boolean onReviewPromptsChanged(final Preference preference, final Object newValue) {
        // True gives "regular" and false gives "never". applyBehaviourValues reads this back and
        // treats anything except "never", including the unset default, as checked.
        Preferences.putString("app_review_prompt_mode", ((boolean) newValue) ? "regular" : "never");

        return true;
    }

    /**
     * Clears caches synchronously, then resyncs mentionable users on MentionSyncThread. The
     * progress dialog is built here but shown only when the thread reports onStart, and each
     * outcome dismisses it before showing its own dialog.
     */
    private boolean clearCache(final Preference preference) {
        // Clears some app caches
        RemoteConfigHelper.clearAppCaches(getActivity());

        // Create the dialog first
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.code_preferences_clear_cache_refresh_title)
                .content(R.string.code_preferences_clear_cache_refresh_message)
                .progress(true, 1)
                .progressIndeterminateStyle(false)
                .cancelable(false)
                .build();

        // Sync mentionable users
        MentionableUser.MentionSyncThread user = new MentionableUser.MentionSyncThread(getContext(), api, new MentionableUser.MentionCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();

                // The result dialog is skipped if the fragment was detached in the meantime; the
                // progress dialog is dismissed either way.
                if (isAdded()) {
                    // Create a dialog and show error
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.code_preferences_clear_cache_refresh_fail_title)
                            .content(String.format(getString(R.string.code_preferences_clear_cache_refresh_fail_message), error))
                            .cancelable(true)
                            .show();
                }
            }

            @Override
            public void onSuccess() {
                progressDialog.dismiss();

                if (isAdded()) {
                    // Dismiss the progress dialog and show a success message
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.code_preferences_clear_cache_success_title)
                            .content(R.string.code_preferences_clear_cache_success_message)
                            .positiveText(R.string.code_ok)
                            .show();
                }
            }
        });

        // Start it
        user.start();

        return true;
    }

    /**
     * The listener reacts only when a changelog arrives; when there is none, the user gets no
     * feedback.
     */
    private boolean showChangelog(final Preference preference) {
        // Fetch changelog using checker, open dialog after fetching
        new ChangelogChecker(new ChangelogChecker.ChangelogListener() {
            @Override
            public void onNoChangelog() {
            }

            @Override
            public void onChangelogAvailable(String changelog) {
                // A detached fragment shows no dialog, and the changelog is then not marked as
                // seen.
                if (!isAdded()) {
                    return;
                }

                // Created dialog instance
                new MaterialDialog.Builder(getActivity())
                        .content(Html.fromHtml(changelog, null, new HtmlTagHandler()))
                        .positiveText(R.string.code_ok)
                        .dismissListener(this::markChangelogSeen)
                        .show();
            }

            // Runs whenever the dialog is dismissed, by any means, and stores the fixed build
            // number 5392 under app_changelog_build.
            private void markChangelogSeen(DialogInterface dialog) {
                Preferences.putInt("app_changelog_build", 5392);
            }
        }, api).fetchChangelog();

        return true;
    }

    /**
     * Removal happens only through the positive button; cancel or back just closes the dialog.
     */
    private boolean confirmRemoveProfileImage(final Preference preference) {
        // Show dialog asking whether to remove profile image
        new MaterialDialog.Builder(getActivity())
                .title(R.string.code_prefs_remove_image_dialog_title)
                .content(R.string.code_prefs_remove_image_dialog_content)
                .positiveText(R.string.code_yes)
                .negativeText(R.string.code_cancel)
                .cancelable(true)
                .onPositive(this::deleteProfileImage)
                .show();

        return true;
    }

    /**
     * Asynchronous ApiClient2 request with default parameters included. The success toast or the
     * error toast, carrying the exception's message, reports the result.
     */
    private void deleteProfileImage(final MaterialDialog dialog, final DialogAction action) {
        new ApiClient2.ClientBuilder(getContext())
                .setIncludeDefaults(true)
                .addPage("da_delete_profile_image")
                .setListener(this::showProfileImageRemovedToast)
                .setErrorListener(this::showProfileImageRemoveError)
                .executeAsync();
    }

    /**
     * Starts ImageActivity with mode 1; the header picker opens the same activity with mode 2.
     */
    private boolean openProfileImagePicker(final Preference preference) {
        Intent openPicker = new Intent(getActivity(), ImageActivity.class);
        openPicker.putExtra("mode", 1);

        // Start the uploader
        startActivity(openPicker);

        return true;
    }

    private void showProfileImageRemovedToast() {
        // Notify the user
        Toast.makeText(getContext(), getString(R.string.code_prefs_remove_image_success), Toast.LENGTH_SHORT).show();
    }

    private void showProfileImageRemoveError(Throwable e) {
        // Returns early when detached, because a toast needs a context.
        if(getContext() == null) return;
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as confirmRemoveProfileImage, but it removes the header image instead.
     */
    private boolean confirmRemoveHeaderImage(final Preference preference) {
        // Show dialog asking whether to remove header image
        new MaterialDialog.Builder(getActivity())
                .title(R.string.code_prefs_remove_image_dialog_title)
                .content(R.string.code_prefs_remove_header_dialog_content)
                .positiveText(R.string.code_yes)
                .negativeText(R.string.code_cancel)
                .cancelable(true)
                .onPositive(this::deleteHeaderImage)
                .show();

        return true;
    }

    private void deleteHeaderImage(final MaterialDialog dialog, final DialogAction action) {
        new ApiClient2.ClientBuilder(getContext())
                .setIncludeDefaults(true)
                .addPage("da_delete_profile_header_image")
                .setListener(this::showHeaderImageRemovedToast)
                .setErrorListener(this::showHeaderImageRemoveError)
                .executeAsync();
    }

    private boolean openHeaderImagePicker(final Preference preference) {
        Intent openPicker = new Intent(getActivity(), ImageActivity.class);
        openPicker.putExtra("mode", 2);

        // Start the uploader
        startActivity(openPicker);

        return true;
    }

    private void showHeaderImageRemovedToast() {
        // Notify the user
        Toast.makeText(getContext(), getString(R.string.code_prefs_remove_image_success), Toast.LENGTH_SHORT).show();
    }

    private void showHeaderImageRemoveError(Throwable e) {
        if(getContext() == null) return;
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts chat_mode 2 and chat_id "1" into MainActivity's extras, then asks it to show
     * ChatFragment by name. All three calls assume a MainActivity host.
     */
    private boolean openChatFragment(final Preference preference) {
        // Go to the chat fragment
        ((MainActivity) getActivity()).getOrCreateExtras().putInt("chat_mode", 2);
        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_id", "1");
        ((MainActivity) getActivity()).showFragmentByName("ChatFragment");

        return true;
    }

    private boolean showChangePasswordDialog(final Preference preference) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        changePasswordFragment.show(getFragmentManager(), "CPD");

        return true;
    }


    private boolean showSessionsDialog(final Preference preference) {
        SessionsDialogFragment sessionsDialog = new SessionsDialogFragment();
        sessionsDialog.show(getFragmentManager(), "MSD");

        return true;
    }

    /**
     * Only the positive button logs out; the cancel label is on the neutral button.
     */
    private boolean confirmLogout(final Preference preference) {
        // Show dialog asking for confirmation
        new MaterialDialog.Builder(getActivity())
                .title(R.string.code_preferences_title_logout)
                .content(R.string.code_logout_question)
                .positiveText(R.string.code_preferences_action_logout)
                .neutralText(R.string.code_cancel)
                .onPositive(this::logoutConfirmed)
                .onNegative(GeneralPreferencesFragment::dismissDialog)
                .show();

        return true;
    }

    /**
     * Closes whichever dialog it is given; used as a button callback.
     */
    public static void dismissDialog(final MaterialDialog dialog, final DialogAction action) {
        dialog.dismiss();
    }

    /**
     * The dialogs below need a context, so a detached fragment skips the whole logout.
     */
    private void logoutConfirmed(final MaterialDialog dialog, final DialogAction action) {
        if (getContext() == null) {
            return;
        }

        // Show a dialog with "wait" message
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getContext())
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .show();

        // LogoutThread asks the server to end the session and calls back on the main looper. On
        // success the API caches are reset, and the login screen replaces this activity.
        new LogoutThread(getContext(), new LogoutThread.LogoutCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();

                // Clear information from previous sessions
                getApi(GeneralPreferencesFragment.this).resetCaches();

                // Go to log-in screen
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                startActivity(loginIntent);
                getActivity().finish();
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();

                // The neutral force button runs onSuccess anyway, so local caches are reset and
                // the login screen opens even though the server session was not ended. The
                // positive button only closes the dialog.
                new MaterialDialog.Builder(getContext())
                        .title(R.string.code_remote_logout_failed_title)
                        .content(R.string.code_remote_logout_failed_message, error)
                        .positiveText(R.string.code_cancel)
                        .neutralText(R.string.code_remote_logout_failed_force)
                        .cancelable(true)
                        .onNeutral(this::notifySuccessLater)
                        .show();
            }

            private void notifySuccessLater(MaterialDialog dialog, DialogAction action) {
                onSuccess();
            }
        }).start();
    }

    private boolean onDeleteProfileClicked(final Preference preference) {
        showDeleteAccountDialog(getActivity());

        return true;
    }

    /**
     * Static and takes an Activity, so it does not depend on this fragment. The password field may
     * not be left empty (the false argument), and the entered text goes straight to deleteAccount.
     */
    public static void showDeleteAccountDialog(final Activity activity) {
        // Asks for password
        new MaterialDialog.Builder(activity)
                .title(R.string.code_preferences_remove_account_title)
                .iconRes(R.drawable.ic_clear_red)
                .content(R.string.code_preferences_remove_account_message)
                .positiveText(R.string.code_ok)
                .cancelable(true)
                .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(null, null, false, (dialog, input) -> deleteAccount(activity, dialog, input))
                .show();
    }

    /**
     * The progress dialog cannot be cancelled and stays up until onAccountDeleted dismisses it.
     * That callback runs on the main looper, because DeleteAccountThread posts it through its own
     * main-looper handler.
     */
    public static void deleteAccount(final Activity activity, final MaterialDialog dialog, final CharSequence password) {
        // Show progress/wait dialog
        MaterialDialog progressDialog = new MaterialDialog.Builder(activity)
                .progressIndeterminateStyle(true)
                .progress(true, 1)
                .cancelable(false)
                .build();

        progressDialog.show();

        DeleteAccountThread deleteThread = new DeleteAccountThread(activity, String.valueOf(password), result -> onAccountDeleted(progressDialog, activity, result));

        // Execute deletion
        deleteThread.start();
    }

    public static void onAccountDeleted(final MaterialDialog dialog, final Activity activity, final boolean result) {
        // Dismiss this dialog first
        dialog.dismiss();

        // On success, ApiClient.clearCaches runs before the login screen opens and the activity
        // finishes. On failure the user stays on this screen and sees a dialog without the
        // server's error text.
        if (result) {
            // Account removed, clear and go to login screen
            ApiClient.clearCaches(activity);

            // Go to log-in screen
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            activity.startActivity(loginIntent);
            activity.finish();
        } else {
            // Account not removed, show failure dialog
            new MaterialDialog.Builder(activity)
                    .title(R.string.code_preferences_remove_account_failed_title)
                    .content(R.string.code_preferences_remove_account_failed_message)
                    .positiveText(R.string.code_ok)
                    .cancelable(true)
                    .show();
        }
    }

    private boolean showGenderDialog(final Preference preference) {
        // Show the dialogfragment which shows and edits information
        GenderDialogFragment genderDialog = new GenderDialogFragment();
        genderDialog.show(getFragmentManager(), "SelectGenderDialog");

        // Consume clicks on this preference, we handled it
        return true;
    }

    /**
     * For a checkbox, the negation of the current state is the state the click moves to, so a box
     * that is checked now sends "false". The value goes only to the server; the preference stores
     * its own state because the method returns true.
     */
    private boolean onAdultContentChanged(final Preference preference, final Object newValue) {
        // The new toggle value has not been set yet
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
        // The value sent is the negation of isChecked(), not newValue. Returning true lets the preference
        // take its new state afterwards.
        boolean newValueBoolean = !checkBoxPreference.isChecked();

        // Update on server
        saveRemoteKey("adult_content", newValueBoolean ? "true" : "false", "boolean");

        // Proceed with selection processing
        return true;
    }

    /*
     **************************************************
     *                  HELPER METHODS                *
     **************************************************
     */

    private static ApiClient getApi(final GeneralPreferencesFragment fragment) {
        // Lets anonymous threads and inner classes read the api field through an explicit fragment
        // reference at the moment of the call.
        return fragment.api;
    }

    private static void showSnackFromWorker(final GeneralPreferencesFragment fragment, final int messageRes, final int type) {
        fragment.notifyMainSnack(messageRes, type);
    }

    private static void showSnackTextFromWorker(final GeneralPreferencesFragment fragment, final String message, final int type) {
        fragment.showMainSnack(message, type);
    }

    /**
     * Static overload that forwards to the instance postCheckedChange; SubScreenLoader calls it
     * with the enclosing fragment.
     */
    private static void postCheckedChange(final GeneralPreferencesFragment fragment, final Preference preference, final boolean checked) {
        fragment.postCheckedChange(preference, checked);
    }


    /*
     **************************************************
     *                  HELPER CLASSES                *
     **************************************************
     */

    public static class DeleteAccountThread extends Thread {
        public Context context;
        public String password;
        public DeleteAccountCallback callback;

        /**
         * Bound to the main looper at construction, so results reach the callback on the main
         * thread, whichever thread created this object.
         */
        public Handler mainHandler;

        public DeleteAccountThread(Context context, String password, DeleteAccountCallback callback) {
            this.context = context;
            this.password = password;
            this.callback = callback;

            mainHandler = new Handler(Looper.getMainLooper());
        }

        private void notifySuccess() {
            callback.onResult(true);
        }

        private void notifyFailure() {
            callback.onResult(false);
        }

        @Override
        public void run() {
            super.run();

            try {
                // Sends the password to page da_delete_account. A response that is not successful
                // is turned into a RemoteException, so both that case and any other error end in a
                // single false result.
                JsonResponse response = new ApiClient2.ClientBuilder(context)
                        .addPage("da_delete_account")
                        .addString("user_password", password)
                        .fetchResult();

                if (!response.isSuccess()) {
                    // The server's error message becomes part of the exception text, which is
                    // printed but not passed to the callback.
                    throw new RemoteException("Request failed ("+response.getSecureString("error_message", null)+")");
                }

                // Posted so that onResult runs on the main thread.
                mainHandler.post(this::notifySuccess);
            } catch (Exception e) {
                e.printStackTrace();

                mainHandler.post(this::notifyFailure);
            }
        }

        public interface DeleteAccountCallback {
            void onResult(boolean result);
        }
    }

    /**
     * Inner, not static, because it uses the fragment's api, handler and findPreference. It must
     * be constructed on the main thread, since its constructor builds a dialog from getActivity();
     * run then does the network work off that thread.
     */
    public class SubScreenLoader extends Thread {
        public String subScreen;

        public MaterialDialog loadingDialog;

        /**
         * Builds a non-cancelable indeterminate dialog that stays up until dismissLoading runs.
         */
        public SubScreenLoader(String subScreen) {
            this.subScreen = subScreen;

            // Instantiate loading dialog
            loadingDialog = new MaterialDialog.Builder(getActivity())
                    .progress(true, 1)
                    .progressIndeterminateStyle(false)
                    .content(R.string.code_preferences_loading_prefs)
                    .cancelable(false)
                    .build();
        }

        @Override
        public void run() {
            // Prepares a Looper for this worker thread; all UI work below is still posted to the
            // fragment's handler.
            Looper.prepare();

            // Show a dialog to notify the user about a longer progress
            handler.post(this::showLoadingDialog);

            try {
                // Check for correct subscreen and load data accordingly
                String rawData;

                // Each known sub-screen requests its own list of server keys, joined with ";" and
                // Base64-encoded. An unknown name posts an error dialog and returns, and the
                // finally block still posts the dialog dismissal.
                switch (subScreen) {
                    case "sub_profile": {
                        // Fetch keys for this category
                        rawData = getApi(GeneralPreferencesFragment.this).getSettingsKeys(Base64Utils.encodeBase64("nickname;user_email;is_donor;show_donor;profile_picture_allowed" +
                                ";profile_header_allowed;about;adult_content;invisible;invite_code;zip_code;date_of_birth"));
                        break;
                    }
                    case "sub_personalize": {
                        // Fetch keys for this category
                        rawData = getApi(GeneralPreferencesFragment.this).getSettingsKeys(Base64Utils.encodeBase64("show_whole_post;auto_night_mode;night_mode_start;night_mode_end;theme"));
                        break;
                    }
                    case "sub_behaviour": {
                        // Fetch keys for this category
                        rawData = getApi(GeneralPreferencesFragment.this).getSettingsKeys(Base64Utils.encodeBase64("save_traffic;is_donor;pollfish_enabled"));
                        break;
                    }
                    case "sub_notifications": {
                        // Fetch keys for this category
                        rawData = getApi(GeneralPreferencesFragment.this).getSettingsKeys(Base64Utils.encodeBase64("following_posts;cuddle;comment_votes;post_votes;new_follower;" +
                                "other_comments;comment_response;mentions"));
                        break;
                    }
                    case "sub_push": {
                        // Fetch keys for this category
                        rawData = getApi(GeneralPreferencesFragment.this).getSettingsKeys(Base64Utils.encodeBase64("following_posts_push;private_messages_push;comment_votes_push;post_votes_push;new_follower_push;" +
                                "other_comments_push;comment_response_push;mentions_push"));
                        break;
                    }
                    default: {
                        if (isAdded()) {
                            // Show error once processing finished
                            handler.post(this::showUnknownSubScreenError);
                        }
                        return;
                    }
                }

                // Convert raw data to object
                JSONObject data = new JSONObject(rawData);

                // Check whether check is true
                if (!data.optBoolean("check", false)) {
                    // When check is false or missing, an error dialog shows the decoded
                    // error_message or a generic text. The dismissal is posted here and again by
                    // the finally block, and the screen is not re-enabled.
                    if (getContext() != null) {
                        // Show message to the user
                        handler.post(() -> showErrorMessage(data));
                    }

                    // Dismiss the loading dialog
                    dismissLoadingPosted();
                } else {
                    // Values are applied only if the fragment is still added. Because every post
                    // goes to the same handler, the apply step runs before showScreen, and the
                    // finally block's dismissal comes after both.
                    if (isAdded()) {
                        // Apply settings now...
                        switch (subScreen) {
                            case "sub_profile": {
                                // Apply data for profile/account settings
                                handler.post(() -> applyProfileValues(data));
                                break;
                            }
                            case "sub_personalize": {
                                // Apply data for personalization settings
                                handler.post(() -> applyPersonalizeValues(data));
                                break;
                            }
                            case "sub_notifications": {
                                // Apply data for notification settings
                                handler.post(() -> applyNotificationValues(data));
                                break;
                            }
                            case "sub_push": {
                                // Apply data for push notification settings
                                handler.post(() -> applyPushValues(data));
                                break;
                            }
                            case "sub_behaviour": {
                                // Apply data for behaviour settings
                                handler.post(() -> applyBehaviourValues(data));
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // Show the screen
                        handler.post(() -> showScreen());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A network or JSON error leads to a retry dialog, shown only while an activity is
                // attached.
                if (getActivity() != null) {
                    handler.post(this::showLoadError);
                }
            } finally {
                // Dismiss dialog in any case
                dismissLoadingPosted();
            }
        }

        /**
         * Disables the preference whose key equals the sub-screen name while values load. A
         * missing preference throws and is caught, and the dialog is then not shown.
         */
        private void showLoadingDialog() {
            try {
                // Disable while loading
                findPreference(subScreen).setEnabled(false);

                // Show loading dialog
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts instead of dismissing directly, because run executes off the main thread.
         */
        public final void dismissLoadingPosted() {
            handler.post(this::dismissLoading);
        }

        private void dismissLoading() {
            loadingDialog.dismiss();
        }

        /**
         * Inserts the decoded server error, or a generic unknown-error text, into the
         * loading-failure message.
         */
        private void showErrorMessage(JSONObject data) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.code_settings_title_error)
                    .setMessage(String.format(ResourceHelper.getString(R.string.code_preferences_loading_prefs_exception),
                            Base64Utils.decodeOrDefault(data.optString("error_message", null), ResourceHelper.getString(R.string.code_prefs_unknown_error))))
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                    .setCancelable(true)
                    .show();
        }

        /**
         * Retry is the only action that starts another load; cancel leaves the screen as it is.
         */
        private void showLoadError() {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.code_settings_title_error)
                    .content(R.string.code_preferences_error_loading_values)
                    .positiveText(R.string.code_preferences_action_retry)
                    .neutralText(R.string.code_cancel)
                    .onPositive(this::retryLoad)
                    .show();
        }

        /**
         * Runs on the main thread from the dialog button, so the new loader's constructor can
         * build its dialog there.
         */
        private void retryLoad(MaterialDialog dialog, DialogAction action) {
            // Create and start a new SubScreenLoader
            SubScreenLoader loadingThread = new SubScreenLoader(subScreen);
            loadingThread.start();

            dialog.dismiss();
        }

        private void showUnknownSubScreenError() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.code_preferences_title_unknown_subscreen)
                    .setMessage(R.string.code_preferences_unknown_subscreen)
                    .setPositiveButton(R.string.code_ok, null)
                    .show();
        }

        /**
         * setText and setChecked do not call change listeners, so loading values does not send
         * them back to the server. A missing or undecodable nickname or about text shows "#ERR",
         * and a missing zip code shows "00000".
         */
        private void applyProfileValues(JSONObject data) {
            ((EditTextPreference) findPreference("profile_username")).setText(Base64Utils.decodeOrDefault(data.optString("nickname", null), "#ERR"));
            ((EditTextPreference) findPreference("profile_about")).setText(Base64Utils.decodeOrDefault(data.optString("about", null), "#ERR"));
            ((CheckBoxPreference) findPreference("details_invisible")).setChecked(data.optBoolean("invisible", false));
            ((CheckBoxPreference) findPreference("details_adult_content")).setChecked(data.optBoolean("adult_content", true));
            ((EditTextPreference) findPreference("details_zip_code")).setText(Base64Utils.decodeOrDefault(data.optString("zip_code", null), "00000"));

            // Profile image
            findPreference("profile_image").setEnabled(data.optBoolean("profile_picture_allowed", true));

            // When uploads are not allowed, the item is disabled and its icon alpha is set to 70
            // out of 255, which dims it.
            if (!data.optBoolean("profile_picture_allowed", true)) {
                findPreference("profile_image").getIcon().setAlpha(70);
            }

            // Header image
            findPreference("profile_header").setEnabled(data.optBoolean("profile_header_allowed", true));

            // Same dimming for the header. The email summary below then adds the change-email hint
            // after a blank line, with an empty address when none was sent.
            if (!data.optBoolean("profile_header_allowed", true)) {
                findPreference("profile_header").getIcon().setAlpha(70);
            }

            // Email address
            findPreference("profile_email").setSummary(Base64Utils.decodeOrDefault(data.optString("user_email", null), "")+
                    "\n\n"+ResourceHelper.getString(R.string.frg_prefs_change_email_summary));

            // Save invite code global
            inviteCode = Base64Utils.decodeBase64(data.optString("invite_code", null));
        }

        /**
         * Mixes sources: whole-post, auto night mode and the night-mode hours come from the server
         * (defaults false, true, 20 and 7), while reverse voting and the black theme are read from
         * local Preferences.
         */
        private void applyPersonalizeValues(JSONObject data) {
            ((CheckBoxPreference) findPreference("personalize_whole_post")).setChecked(data.optBoolean("show_whole_post", false));
            ((CheckBoxPreference) findPreference("personalize_reverse_voting_buttons")).setChecked(!Preferences.getString("app_vote_button_style", "default").equals("default"));
            ((CheckBoxPreference) findPreference("personalize_auto_night_mode")).setChecked(data.optBoolean("auto_night_mode", true));
            ((CheckBoxPreference) findPreference("personalize_use_black")).setChecked(Preferences.getBoolean("use_black_theme", false));

            ((ListPreference) findPreference("personalize_start_time")).setValue(String.valueOf(data.optInt("night_mode_start", 20)));
            ((ListPreference) findPreference("personalize_end_time")).setValue(String.valueOf(data.optInt("night_mode_end", 7)));
        }

        /**
         * Every value except the two Pollfish ones comes from local Preferences. The server
         * decides whether the Pollfish box is enabled (is_donor, default false) and its state
         * (pollfish_enabled, default true).
         */
        private void applyBehaviourValues(JSONObject data) {
            ((CheckBoxPreference) findPreference("behaviour_keep_awake")).setChecked(Preferences.getBoolean("user_keep_screen_awake", false));
            ((ListPreference) findPreference("behaviour_data_reduction")).setValue(Preferences.getString("user_data_reduction_mode", "disabled"));
            ((CheckBoxPreference) findPreference("behaviour_youtube_compatibility")).setChecked(Preferences.getBoolean("user_youtube_compatibility", false));
            ((CheckBoxPreference) findPreference("behaviour_disable_cat_title")).setChecked(Preferences.getBoolean("user_disable_cat_title", false));
            ((ListPreference) findPreference("behaviour_orientation")).setValue(Preferences.getString("user_screen_orientation", "default"));

            // Goes through the handler, so this box is set after the showScreen and dismissal
            // already queued by the loader. An unset app_review_prompt_mode reads as "default",
            // which counts as checked.
            postCheckedChange(GeneralPreferencesFragment.this, findPreference("behaviour_review_prompts"), !Preferences.getString("app_review_prompt_mode", "default").equals("never"));

            findPreference("behaviour_pollfish_enabled").setEnabled(data.optBoolean("is_donor", false));
            ((CheckBoxPreference) findPreference("behaviour_pollfish_enabled")).setChecked(data.optBoolean("pollfish_enabled", true));
        }

        /**
         * Every notification box defaults to checked when the server omits its key.
         */
        private void applyNotificationValues(JSONObject data) {
            ((CheckBoxPreference) findPreference("notifications_jokes_followed")).setChecked(data.optBoolean("following_posts", true));
            ((CheckBoxPreference) findPreference("notifications_count_cuddle")).setChecked(data.optBoolean("cuddle", true));
            ((CheckBoxPreference) findPreference("notifications_comment_vote")).setChecked(data.optBoolean("comment_votes", true));
            ((CheckBoxPreference) findPreference("notifications_joke_vote")).setChecked(data.optBoolean("post_votes", true));
            ((CheckBoxPreference) findPreference("notifications_follow")).setChecked(data.optBoolean("new_follower", true));
            ((CheckBoxPreference) findPreference("notifications_other_comments")).setChecked(data.optBoolean("other_comments", true));
            ((CheckBoxPreference) findPreference("notifications_answer")).setChecked(data.optBoolean("comment_response", true));
            ((CheckBoxPreference) findPreference("notifications_mention")).setChecked(data.optBoolean("mentions", true));
        }

        /**
         * Same defaults as applyNotificationValues, using the _push keys.
         */
        private void applyPushValues(JSONObject data) {
            ((CheckBoxPreference) findPreference("push_jokes_followed")).setChecked(data.optBoolean("following_posts_push", true));
            ((CheckBoxPreference) findPreference("push_private_messages")).setChecked(data.optBoolean("private_messages_push", true));
            ((CheckBoxPreference) findPreference("push_comment_vote")).setChecked(data.optBoolean("comment_votes_push", true));
            ((CheckBoxPreference) findPreference("push_joke_vote")).setChecked(data.optBoolean("post_votes_push", true));
            ((CheckBoxPreference) findPreference("push_follow")).setChecked(data.optBoolean("new_follower_push", true));
            ((CheckBoxPreference) findPreference("push_other_comments")).setChecked(data.optBoolean("other_comments_push", true));
            ((CheckBoxPreference) findPreference("push_answer")).setChecked(data.optBoolean("comment_response_push", true));
            ((CheckBoxPreference) findPreference("push_mention")).setChecked(data.optBoolean("mentions_push", true));
        }

        /**
         * Last UI step of a successful load; re-enables the preference that showLoadingDialog
         * disabled.
         */
        private void showScreen() {
            // Show the subscreen
            findPreference(subScreen).setEnabled(true);
        }
    }

    /**
     * Posts da_logout and reports the outcome through LogoutCallback on the main looper. A
     * response that is not successful becomes an exception, so it is reported like any other
     * failure.
     */
    public static class LogoutThread extends Thread {
        public LogoutCallback listener;
        public Context context;
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        public LogoutThread(Context context, LogoutCallback listener) {
            this.context = context;
            this.listener = listener;
        }

        private void notifySuccess() {
            listener.onSuccess();
        }

        private void notifyFailure(Exception e) {
            // getMessage may return null, so onFailure can receive null as the error.
            listener.onFailure(e.getMessage());
        }

        @Override
        public void run() {
            super.run();

            // Ends the session on the server
            try {
                JsonResponse response = new ApiClient2.ClientBuilder(context)
                        .addPage("da_logout")
                        .fetchResult();

                if (!response.isSuccess()) {
                    throw new RemoteException("Request failed: " + response.getSecureString("error_message", null));
                }

                // Notify main looper to make UI changes
                mainHandler.post(this::notifySuccess);
            } catch (Exception e) {
                e.printStackTrace();

                // The caught exception is effectively final, so the lambda can capture it for the
                // main-thread call.
                mainHandler.post(() -> notifyFailure(e));
            }
        }

        public interface LogoutCallback {
            void onSuccess();
            void onFailure(String error);
        }
    }

    /**
     * Inner class, so its worker thread can reach this fragment's api and isAdded. Each change
     * starts its own thread, so several quick edits can reach the server in any order.
     */
    public class StringKeySyncListener implements Preference.OnPreferenceChangeListener {
        public String key;

        public StringKeySyncListener(String key) {
            this.key = key;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final String value = (String) newValue;

            new Thread() {
                @Override
                public void run() {
                    try {
                        String rawResult = getApi(GeneralPreferencesFragment.this).setSettingsKey(key, Base64Utils.encodeBase64(value), "string");

                        JSONObject result = new JSONObject(rawResult);

                        // Unlike saveRemoteKey, a failure here always shows the generic
                        // sync-failed text, not the server's message.
                        if (!result.optBoolean("check", false)) {
                            if (isAdded()) {
                                // Notify via UI that syncing failed
                                showSnackFromWorker(GeneralPreferencesFragment.this, R.string.code_preferences_snack_sync_failed, 2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (isAdded()) {
                            // Notify via UI that syncing failed
                            showSnackFromWorker(GeneralPreferencesFragment.this, R.string.code_preferences_snack_sync_failed, 2);
                        }
                    }
                }
            }.start();

            // Returned before the thread finishes, so the preference keeps the new text whatever
            // the server answers.
            return true;
        }

    }

    /**
     * Writes a boolean locally, remotely or both, depending on the constructor flags. An optional
     * withCacheKey adds an analytics user property, which is set once the value is settled.
     */
    public class BooleanKeySyncListener implements Preference.OnPreferenceChangeListener {
        public final boolean saveRemote, saveLocal;

        public final String key, storageKey;
        public String cacheKey;

        /**
         * Uses key both as the server key and as the local Preferences key.
         */
        public BooleanKeySyncListener(String key, boolean saveRemote, boolean saveLocal) {
            this.key = key;
            this.storageKey = key;
            this.saveRemote = saveRemote;
            this.saveLocal = saveLocal;
        }

        /**
         * Separate names for the server key and the local key. key may be null when saveRemote is
         * false, as with use_black_theme.
         */
        public BooleanKeySyncListener(String key, String storageKey, boolean saveRemote, boolean saveLocal) {
            this.key = key;
            this.storageKey = storageKey;
            this.saveRemote = saveRemote;
            this.saveLocal = saveLocal;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // The cast assumes a two-state preference such as a checkbox.
            final boolean value = (boolean) newValue;

            // The local write happens before, and regardless of, the remote result.
            if (saveLocal) {
                // Store value locally
                Preferences.putBoolean(storageKey, value);
            }

            if (saveRemote) {
                // The value is sent as plain "true" or "false" text, not Base64-encoded as in
                // saveRemoteKey.
                new ApiClient2.ClientBuilder(preference.getContext())
                        .setIncludeDefaults(true)
                        .addPage("da_settings_set_key")
                        .addString("type", "boolean")
                        .addString("key", key)
                        .addString("value", String.valueOf(value))
                        .setListener(() -> storeLocalBoolean(value))
                        .setErrorListener(this::showSyncError)
                        .executeAsync();
            } else {
                // No remote save follows, so the cache key is applied at once.
                storeLocalBoolean(value);
            }

            return true;
        }

        /**
         * Called after a successful remote save, or at once when saveRemote is false, so a cache
         * key set with withCacheKey is applied either way.
         */
        private void storeLocalBoolean(boolean value) {
            // Sets the analytics user property named cacheKey to "true" or "false"; without
            // withCacheKey nothing happens.
            if (cacheKey != null && !TextUtils.isEmpty(cacheKey)) {
                AnalyticsTracker.setUserProperty(cacheKey, value ? "true" : "false");
            }
        }

        /**
         * Shows the decoded exception message, falling back to the sync-failed text.
         */
        private void showSyncError(Throwable e) {
            // Notify the user about the sync-failure
            showSnackTextFromWorker(GeneralPreferencesFragment.this, Base64Utils.decodeOrDefault(e.getMessage(),
                    ResourceHelper.getString(R.string.code_preferences_snack_sync_failed)), 3);
        }

        /**
         * Returns this so it can be chained after the constructor in onCreatePreferences, before
         * the listener is attached; every later change therefore sees the cache key.
         */
        public BooleanKeySyncListener withCacheKey(String key) {
            this.cacheKey = key;

            return this;
        }
    }
}
