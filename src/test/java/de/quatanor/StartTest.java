package de.quatanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.URL;

import app.core.Preferences;
import app.ui.HomeFragment;
import de.quatanor.loader.LoaderActivity;
import de.quatanor.loader.LoginActivity;
import standin.Store;

/** The start (issue 11): launcher -> LoaderActivity -> LoginActivity -> LoaderActivity's start-up tasks -> MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void firstStartRegistersAndReachesHome_laterStartGoesStraightToMain() {
        // With no stored token the loader finishes at once; next() then asserts that the intent it
        // started names LoginActivity and launches it.
        LoaderActivity loader = standIn.launch(standIn.launcherIntent());
        assertTrue("a first start leaves the loader for the login", loader.isFinishing());
        LoginActivity login = standIn.next(LoginActivity.class);

        // The address is typed in mixed case, and the lookup below expects the server to find the
        // account under the lower-case address.
        login.emailInput.setText("Alice@Example.org");
        login.passwordInput.setText("secret1");
        // The first press only reveals the register fields, as the visibility check shows; the
        // second press, after filling them, sends the registration.
        login.registerButton.performClick();
        assertEquals("the first press shows the register fields", View.VISIBLE, login.usernameLayout.getVisibility());
        login.repeatInput.setText("secret1");
        login.usernameInput.setText("AliceW");
        login.tosCheckBox.performClick();
        login.registerButton.performClick();

        // Registration ends in a confirmation dialog, and pressing its positive button is followed
        // by the loader start awaited below.
        standIn.awaitDialog(login.getString(R.string.code_register_confirm_title)).getActionButton(DialogAction.POSITIVE).performClick();
        Store.User alice = standIn.store().byEmail("alice@example.org");
        assertNotNull("the server has the account", alice);
        assertEquals("AliceW", alice.name);
        assertEquals("secret1", alice.password);
        // The stored api_token is the Base64 of the server's token, the same form
        // StandInRule.loggedIn writes, so decoding it must give the token back.
        assertEquals(alice.token, new String(Base64.decode(Preferences.getString("api_token", ""), Base64.DEFAULT)));
        assertFalse(Preferences.getBoolean("system_first_start", true));

        standIn.next(LoaderActivity.class);
        // A registered account, so assertHome expects userGuest false; the first run also leaves
        // the drawer open.
        MainActivity main = assertHome(standIn.nextStarted(), alice, false);
        assertTrue("the first run opens the drawer once", main.drawer.isDrawerOpen());

        // A later start of the app, with the stored token: no login.
        standIn.close(main);
        // On this second start system_first_start is false and a token is stored, so the loader
        // shows its own layout and starts MainActivity with no login screen.
        loader = standIn.launch(standIn.launcherIntent());
        assertNotNull("the loader shows its screen instead of the login", loader.findViewById(R.id.loader_title));
        main = assertHome(standIn.nextStarted(), alice, false);
        assertFalse(main.drawer.isDrawerOpen());
    }

    @Test
    public void wrongPasswordShowsTheServersError_rightOneLogsIn() {
        // account() only registers on the server, so the device holds no token and the launcher
        // leads to the login screen.
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        standIn.launch(standIn.launcherIntent());
        LoginActivity login = standIn.next(LoginActivity.class);

        login.emailInput.setText("bob@example.org");
        login.passwordInput.setText("wrong-password");
        login.loginButton.performClick();
        // The dialog shows the server's error text; the next two checks show that a failed login
        // stores nothing and starts no activity.
        assertEquals("Wrong e-mail address or password.",
                standIn.awaitDialog(login.getString(R.string.login_failed_title)).getContentView().getText().toString());
        assertTrue(Preferences.getBoolean("system_first_start", true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        standIn.dialog().dismiss();
        login.passwordInput.setText("secret2");
        login.loginButton.performClick();
        standIn.next(LoaderActivity.class);
        assertTrue(login.isFinishing());
        assertHome(standIn.nextStarted(), bob, false);
        // After login the app sends its push token; getOrDefault gives an empty string while the
        // key is absent, so the wait lasts until the server has stored one.
        standIn.await("the push token on the server", () -> !String.valueOf(bob.settings.getOrDefault("fcm_token", "")).isEmpty());
    }

    @Test
    public void guestContinuesToHome() {
        standIn.launch(standIn.launcherIntent());
        LoginActivity login = standIn.next(LoginActivity.class);
        login.findViewById(R.id.login_guest).performClick();
        // The guest terms dialog is awaited only as showing, not by title, and accepting it is
        // what creates the guest account.
        standIn.await("the terms dialog", () -> standIn.dialog() != null && standIn.dialog().isShowing());
        ((MaterialDialog) standIn.dialog()).getActionButton(DialogAction.POSITIVE).performClick();

        standIn.next(LoaderActivity.class);
        // Picks the last user with the guest flag in the store's iteration order, since reduce
        // keeps the second of each pair; if none exists it is null and the next assert fails.
        Store.User guest = standIn.store().users.values().stream().filter(u -> u.guest).reduce((a, b) -> b).orElse(null);
        assertNotNull("the server has a guest account", guest);
        assertHome(standIn.nextStarted(), guest, true);
    }

    @Test
    public void emptyFieldsAreRefusedByTheForm() {
        // The user count is taken before any input so the last check proves no account was
        // created.
        int accounts = standIn.store().users.size();
        standIn.launch(standIn.launcherIntent());
        LoginActivity login = standIn.next(LoginActivity.class);

        // With every field empty the e-mail error comes first; each later press fills one more
        // field and meets the next error, the password and then the missing user name.
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.login_email_invalid), String.valueOf(login.emailLayout.getError()));

        login.emailInput.setText("carol@example.org");
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.login_password_invalid), String.valueOf(login.passwordLayout.getError()));

        login.passwordInput.setText("secret3");
        login.registerButton.performClick();
        login.repeatInput.setText("secret3");
        login.tosCheckBox.performClick();
        login.registerButton.performClick();
        assertEquals(login.getString(R.string.login_username_invalid), String.valueOf(login.usernameLayout.getError()));

        // The always-true condition just idles the main looper once more, so a request the presses
        // had started would have had its turn to show a dialog or start an activity.
        standIn.await("the main looper", () -> true);
        assertNull("nothing was sent", standIn.dialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(accounts, standIn.store().users.size());
    }

    @Test
    public void newerForcedPackageIsOfferedWithoutContinue_aFailedDownloadIsRetried_itsDownloadGoesToTheInstaller() throws Exception {
        standIn.loggedIn("Dora", "dora@example.org", "secret4");
        // A newest version above the app's plus updateForced makes the loader offer the store's
        // package as a required update; before() resets all three fields for the next test.
        standIn.store().newestVersion = "99.0";
        standIn.store().updateForced = true;
        standIn.store().updatePackage = "the new app".getBytes();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // As on a device, the public Download folder lies in the external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        LoaderActivity loader = standIn.launch(standIn.launcherIntent());

        MaterialDialog update = standIn.awaitDialog("Update available");
        // The negative button carries the exit label instead of a way to continue, which marks the
        // update as forced.
        assertEquals("a forced update offers no way on", loader.getString(R.string.code_exit), update.getActionButton(DialogAction.NEGATIVE).getText().toString());
        update.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) loader.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        MaterialDialog progress = standIn.awaitDialog(loader.getString(R.string.code_loader_downloading_title));
        // Robolectric's download manager transfers nothing, so the test sets the request's status
        // by hand; failed must close the progress dialog and show the download error dialog.
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        MaterialDialog failed = standIn.awaitDialog(loader.getString(R.string.code_loader_download_title));
        assertFalse("the progress closes", progress.isShowing());
        // Retrying returns to the update offer, and accepting it again queues a second request,
        // which brings the count to 2.
        failed.getActionButton(DialogAction.POSITIVE).performClick();
        standIn.awaitDialog("Update available").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("the retry downloads again", 2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(1));
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            assertEquals("the stand-in serves the package", "the new app", new String(in.readAllBytes()));
        }
        // A successful status makes the app start an install intent for the file through the
        // FileProvider content URI.
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent install = standIn.nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://de.quatanor.provider/downloads/quatanor.apk", String.valueOf(install.getData()));
    }

    @Test
    public void changedTermsAreAskedOnce() {
        Store.User erin = standIn.loggedIn("Erin", "erin@example.org", "secret5");
        // Raising the store's terms number above the one the user accepted makes the loader ask
        // for the terms again.
        standIn.store().terms++;
        standIn.launch(standIn.launcherIntent());

        MaterialDialog terms = standIn.awaitDialog(RuntimeEnvironment.getApplication().getString(R.string.code_loader_tos_title));
        assertEquals("Be kind to each other.", terms.getContentView().getText().toString());
        terms.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting goes straight on to MainActivity, and the server records the accepted terms
        // number on the user, so the second launch below is not asked again.
        assertEquals(MainActivity.class.getName(), standIn.nextStarted().getComponent().getClassName());
        assertEquals("the callback recorded the acceptance", standIn.store().terms, erin.termsAccepted);

        standIn.launch(standIn.launcherIntent());
        assertEquals("the next start asks no more", MainActivity.class.getName(), standIn.nextStarted().getComponent().getClassName());
    }

    /** The loader's intent carries the user; MainActivity launched from it shows the home screen and the drawer. */
    private MainActivity assertHome(Intent intent, Store.User user, boolean guest) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The loader passes the user in an info bundle; each key is compared with the Store user
        // and with the rule's server address.
        Bundle info = intent.getBundleExtra("info");
        assertTrue(info.getBoolean("verified"));
        assertEquals(user.id, info.getString("userID"));
        assertEquals(user.name, info.getString("userName"));
        assertEquals(guest, info.getBoolean("userGuest"));
        assertEquals(standIn.server().address(), info.getString("api"));

        MainActivity main = standIn.launch(intent);
        // A MainActivity that finished itself here would have refused the loader's extras.
        assertFalse("MainActivity accepted the loader's intent", main.isFinishing());
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue("home screen shown: " + content, content instanceof HomeFragment && content.getView() != null);
        assertNotNull("drawer has Home", main.drawer.getDrawerItem(1L));
        // The user's name must appear in the drawer header, found by hasText below.
        assertTrue("drawer header names the user", hasText(main.drawer.getHeader(), user.name));
        return main;
    }

    /**
     * Depth-first search for a TextView whose text equals the given one exactly; unlike
     * StandInRule.visibleTexts it also looks into views that are not shown.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
