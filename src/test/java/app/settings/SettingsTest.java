/*
 * Logs a user in, opens settings through drawer item 9 and the root screen's profile entry, then
 * drives each preference and checks the resulting fields of the store's user. The user data
 * include name, invisible flag, settings map, password, token and sessions. Two tests use
 * leaveWhileRequestRuns to leave the activity while a named request class is running and then
 * check that the change still reached the store. The logout and delete tests follow the confirm
 * and failure dialogs through to LoginActivity. The guest test registers a guest account and gets
 * GuestPreferencesFragment instead.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Preferences;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import de.quatanor.loader.LoginActivity;
import standin.Store;

/** Issue 8, settings: the profile sub-screen and its server-synced keys, password, sessions, logout, account deletion. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final StandInRule standIn = new StandInRule();
    private Store.User alice;
    private MainActivity main;

    /** Drawer item 9, then the root screen's "profile" entry, as a user reaches it; waits for its values. */
    private GeneralPreferencesFragment openProfile() {
        alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        // The overload that takes a user reopens the profile for an existing account, as the
        // logout test does after its first logout.
        return openProfile(alice);
    }

    private GeneralPreferencesFragment openProfile(Store.User user) {
        main = MainScreenTest.home(standIn, user);
        // Passing true as the second argument fires the drawer's click listener, which opens the
        // settings just as a tap would.
        main.drawer.setSelection(9L, true);
        standIn.await("the settings", () -> MainScreenTest.content(main) instanceof GeneralPreferencesFragment
                && ((PreferenceFragmentCompat) MainScreenTest.content(main)).findPreference("sub_profile") != null);
        Fragment root = MainScreenTest.content(main);
        // The server answers once the sub-screen is in place, as it does over a real network.
        synchronized (standIn.store()) {
            ((PreferenceFragmentCompat) root).findPreference("sub_profile").performClick();
            standIn.await("the profile screen", () -> MainScreenTest.content(main) != root && MainScreenTest.content(main).isAdded());
        }
        // The values come from the server, so the wait ends only when the username matches and the
        // screen has been enabled.
        standIn.await("the profile values", () -> user.name.equals(((EditTextPreference) profile().findPreference("profile_username")).getText())
                && profile().getPreferenceScreen().isEnabled());
        return profile();
    }

    private GeneralPreferencesFragment profile() {
        // Reads the current fragment on every call, since the profile screen can be replaced
        // between steps.
        return (GeneralPreferencesFragment) MainScreenTest.content(main);
    }

    private DialogFragment awaitDialogFragment(String tag) {
        standIn.await("dialog " + tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void profileShowsServerValues_andChangesAreSentBack() {
        GeneralPreferencesFragment profile = openProfile();
        assertTrue(String.valueOf(profile.findPreference("profile_email").getSummary()).contains("alice@example.org"));
        assertTrue("a member may change the profile image", profile.findPreference("profile_image").isEnabled());
        assertTrue("and the header image", profile.findPreference("profile_header").isEnabled());

        // callChangeListener runs the preference's listener directly, and that listener sends the
        // value to the server.
        profile.findPreference("profile_username").callChangeListener("Alicia");
        profile.findPreference("details_invisible").callChangeListener(true);
        standIn.await("nickname and invisible on the server", () -> "Alicia".equals(alice.name) && alice.invisible);

        profile.findPreference("details_gender").performClick();
        awaitDialogFragment("SelectGenderDialog").getDialog().findViewById(R.id.sgd_female).performClick();
        // Female is stored as 2; male is stored as 1, as checked at the end of this test.
        standIn.await("gender on the server", () -> Integer.valueOf(2).equals(alice.settings.get("gender")));
        standIn.await("gender dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("SelectGenderDialog") == null);

        profile.findPreference("details_date_of_birth").performClick();
        DatePickerDialog picker = (DatePickerDialog) awaitDialogFragment("BirthdayPicker").getDialog();
        // DatePickerDialog months start at zero, so 11 is December, and the server keeps
        // "19991203" as year, month and day.
        picker.updateDate(1999, 11, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        standIn.await("date of birth on the server", () -> "19991203".equals(alice.settings.get("date_of_birth")));

        // Leaving the app before a gender change is answered closes nothing on the gone screen.
        profile.findPreference("details_gender").performClick();
        DialogFragment gender = awaitDialogFragment("SelectGenderDialog");
        // The activity is left while the gender update thread runs; the store still ends with the
        // new value 1.
        standIn.leaveWhileRequestRuns(main, GenderDialogFragment.GenderUpdateThread.class.getName(),
                () -> gender.getDialog().findViewById(R.id.sgd_male).performClick());
        assertEquals(Integer.valueOf(1), alice.settings.get("gender"));
    }

    @Test
    public void changePassword_refusesShortOrDifferentInput_thenStoresTheNewToken() {
        GeneralPreferencesFragment profile = openProfile();
        String oldToken = alice.token;
        profile.findPreference("profile_password").performClick();
        DialogFragment dialog = awaitDialogFragment("CPD");
        EditText newPassword = dialog.getDialog().findViewById(R.id.cpd_new), repeat = dialog.getDialog().findViewById(R.id.cpd_repeat);

        newPassword.setText("short");
        repeat.setText("short");
        // "short" is refused for length and the next attempt for differing input, so neither save
        // sends a request.
        dialog.getDialog().findViewById(R.id.cpd_save).performClick();
        repeat.setText("longer-one");
        dialog.getDialog().findViewById(R.id.cpd_save).performClick();
        // Waiting on a condition that is always true gives queued main-looper work a turn, so a
        // request sent by mistake would show up before the password check.
        standIn.await("the main looper", () -> true);
        assertEquals("nothing sent", "secret1", alice.password);

        newPassword.setText("longer-one");
        dialog.getDialog().findViewById(R.id.cpd_save).performClick();
        standIn.await("the dialog to close", () -> main.getSupportFragmentManager().findFragmentByTag("CPD") == null);
        assertEquals("longer-one", alice.password);
        assertNotEquals(oldToken, alice.token);
        // The stored api_token is the new token Base64-encoded with flags 0.
        assertEquals(alice.token, new String(android.util.Base64.decode(Preferences.getString("api_token", ""), 0)));
        // The app goes on with the new token.
        profile.findPreference("details_invisible").callChangeListener(true);
        // A later change is accepted, which shows that requests now carry the new token.
        standIn.await("a later change accepted", () -> alice.invisible);

        // Leaving the app before the next change is answered closes nothing on the gone screen.
        profile.findPreference("profile_password").performClick();
        DialogFragment again = awaitDialogFragment("CPD");
        ((EditText) again.getDialog().findViewById(R.id.cpd_new)).setText("third-one");
        ((EditText) again.getDialog().findViewById(R.id.cpd_repeat)).setText("third-one");
        standIn.leaveWhileRequestRuns(main, ChangePasswordCallback.class.getName(),
                () -> again.getDialog().findViewById(R.id.cpd_save).performClick());
        assertEquals("third-one", alice.password);
    }

    @Test
    public void sessionsAreListedAndRemoved() {
        Store.Session session = new Store.Session();
        session.id = "77";
        session.name = "Web browser";
        session.details = "Berlin";
        GeneralPreferencesFragment profile = openProfile();
        // The session is added after the profile has opened, so only the sessions dialog's own
        // load can show it.
        alice.sessions.add(session);
        profile.findPreference("profile_manage_sessions").performClick();
        DialogFragment dialog = awaitDialogFragment("MSD");
        standIn.await("the session row", () -> StandInRule.visibleTexts(dialog.getDialog().getWindow().getDecorView()).contains("Web browser"));
        assertTrue(StandInRule.visibleTexts(dialog.getDialog().getWindow().getDecorView()).contains("Berlin"));

        // The user has only this session, so the one remove button found belongs to its row.
        dialog.getDialog().findViewById(R.id.dialog_sessions_item_remove).performClick();
        standIn.await("the session removed", () -> alice.sessions.isEmpty()
                && !StandInRule.visibleTexts(dialog.getDialog().getWindow().getDecorView()).contains("Web browser"));
    }

    @Test
    public void logout_andForcedLogoutWhenTheServerRefuses() {
        GeneralPreferencesFragment profile = openProfile();
        String token = alice.token;
        profile.findPreference("profile_logout").performClick();
        standIn.awaitDialog(main.getString(R.string.code_preferences_title_logout)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), standIn.nextStarted().getComponent().getClassName());
        assertNotEquals("the server ended the session", token, alice.token);
        // A confirmed logout starts LoginActivity, ends the session on the server and finishes the
        // activity.
        assertTrue(main.isFinishing());

        // Expired session: the server refuses; the failure dialog's "force" still logs out.
        standIn.close(main);
        // The current token is written back and the first-start flag cleared, so the reopened app
        // goes straight to the home screen.
        Preferences.putString("api_token", android.util.Base64.encodeToString(alice.token.getBytes(), 0));
        Preferences.putBoolean("system_first_start", false);
        openProfile(alice);
        profile().findPreference("profile_logout").performClick();
        // The confirm is pressed and the token changed while the store's lock is held, so the
        // logout request is answered only after the token has become "expired" and is refused.
        synchronized (standIn.store()) {
            standIn.awaitDialog(main.getString(R.string.code_preferences_title_logout)).getActionButton(DialogAction.POSITIVE).performClick();
            alice.token = "expired";
        }
        MaterialDialog failed = standIn.awaitDialog(main.getString(R.string.code_remote_logout_failed_title));
        // The neutral button of the failure dialog forces the logout locally, and LoginActivity
        // follows.
        failed.getActionButton(DialogAction.NEUTRAL).performClick();
        standIn.next(LoginActivity.class);
    }

    @Test
    public void deleteAccount_wrongPasswordKeepsIt_rightOneDeletes() {
        openProfile();
        profile().findPreference("profile_delete").performClick();
        MaterialDialog ask = standIn.awaitDialog(main.getString(R.string.code_preferences_remove_account_title));
        ask.getInputEditText().setText("wrong-one");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // A wrong password shows the failure dialog and keeps both the account and the activity.
        standIn.awaitDialog(main.getString(R.string.code_preferences_remove_account_failed_title)).dismiss();
        assertTrue(standIn.store().users.containsKey(alice.id));
        assertFalse(main.isFinishing());

        profile().findPreference("profile_delete").performClick();
        ask = standIn.awaitDialog(main.getString(R.string.code_preferences_remove_account_title));
        ask.getInputEditText().setText("secret1");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        standIn.next(LoginActivity.class);
        assertFalse(standIn.store().users.containsKey(alice.id));
    }

    @Test
    public void guestSettings_changelogClearCacheAndDeleteTheGuestAccount() {
        // Registering with null name, email and password and true creates a guest account.
        Store.User guest = standIn.store().register(null, null, null, true);
        // The guest token is stored the same way as a logged-in user's, Base64-encoded with flags
        // 0.
        Preferences.putString("api_token", android.util.Base64.encodeToString(guest.token.getBytes(), 0));
        Preferences.putBoolean("system_first_start", false);
        main = MainScreenTest.home(standIn, guest);
        main.drawer.setSelection(9L, true);
        standIn.await("the guest settings", () -> MainScreenTest.content(main) instanceof GuestPreferencesFragment);
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) MainScreenTest.content(main);

        prefs.findPreference("guest_changelog").performClick();
        standIn.await("the changelog", () -> standIn.dialog() != null && standIn.dialog().isShowing()
                && StandInRule.visibleTexts(standIn.dialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Build 5392")));
        standIn.dialog().dismiss();
        prefs.findPreference("guest_clear_cache").performClick();
        standIn.awaitDialog(main.getString(R.string.code_preferences_clear_cache_success_title)).dismiss();

        prefs.findPreference("guest_delete").performClick();
        // Deleting the guest account needs only the confirm button, with no password input; it
        // opens LoginActivity and removes the guest from the store.
        standIn.awaitDialog(main.getString(R.string.code_preferences_remove_account_title)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), standIn.nextStarted().getComponent().getClassName());
        assertFalse(standIn.store().users.containsKey(guest.id));
    }
}
