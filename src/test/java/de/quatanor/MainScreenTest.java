/*
 * Robolectric tests of MainActivity as host, together with static helpers the other screen tests
 * call. home() launches the launcher and then the activity it starts, joke() and comment() put
 * records straight into the store, and content() returns the fragment in main_content. The tests
 * cover drawer navigation and guests, unread badges, a revoked token leading to login, the
 * changelog, stored mentionable users, and goto extras routed through onNewIntent. Loading is
 * asynchronous, so each test reads the store or Preferences only after standIn.await.
 */
package de.quatanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.chat.ChatOverviewFragment;
import app.core.Preferences;
import app.model2.MentionableUser;
import app.ui.GuestUpgradeFragment;
import app.ui.NotificationsFragment;
import de.quatanor.loader.LoaderActivity;
import de.quatanor.loader.LoginActivity;
import standin.Store;

/** The main screen's host jobs (issue 6): drawer, counters, session check, changelog, mentions, routing. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /** Logs the user in and starts the app from its launcher to the main screen. */
    public static MainActivity home(StandInRule standIn, Store.User user) {
        // The launcher activity starts the next screen; that intent is taken with nextStarted and
        // launched, so the result is whatever the launcher chose.
        standIn.launch(standIn.launcherIntent());
        return standIn.launch(standIn.nextStarted());
    }

    /** A joke in the server's store (category 1, "Everyday"). */
    public static Store.Joke joke(Store store, String authorId, String text) {
        Store.Joke joke = new Store.Joke();
        // store.id() supplies both the joke's id and its key in the map.
        joke.id = store.id();
        // Category "1" is the default; tests that need another category change catId afterwards.
        joke.catId = "1";
        joke.authorId = authorId;
        joke.text = text;
        store.jokes.put(joke.id, joke);
        return joke;
    }

    public static Store.Comment comment(Store store, String jokeId, String authorId, String text) {
        Store.Comment comment = new Store.Comment();
        comment.id = store.id();
        comment.jokeId = jokeId;
        comment.authorId = authorId;
        comment.text = text;
        store.comments.put(comment.id, comment);
        return comment;
    }

    public static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Returns null when the drawer item has no badge, otherwise the badge text as a string.
     */
    private static String badge(MainActivity main, long item) {
        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem) main.drawer.getDrawerItem(item);
        return drawerItem.getBadge() == null ? null : String.valueOf(drawerItem.getBadge().getText());
    }

    @Test
    public void drawerItemsOpenTheirScreens_guestsGetTheUpgradeDialogForTheFeed() {
        MainActivity main = home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        // The Home row's icon must be taller than its vertical padding, which means it really
        // draws something.
        View icon = main.drawer.getRecyclerView().findViewHolderForAdapterPosition(main.drawer.getPosition(1L)).itemView.findViewById(R.id.material_drawer_icon);
        assertTrue("the Home row shows its icon", icon.getHeight() - icon.getPaddingTop() - icon.getPaddingBottom() > 0);
        main.drawer.setSelection(3L, true);
        standIn.await("the notifications", () -> content(main) instanceof NotificationsFragment);
        main.drawer.setSelection(2L, true);
        standIn.await("the private messages", () -> content(main) instanceof ChatOverviewFragment);
        // Opening the chats from the drawer sets mode 2, while the goto route in the last test
        // sets mode 1.
        assertEquals(2, main.getOrCreateExtras().getInt("chat_overview_mode"));

        // The first activity is closed before the app is started again as a guest.
        standIn.close(main);
        Store.User guest = standIn.store().register(null, null, null, true);
        // Writing the guest's Base64 token to api_token makes the next launch run as that guest.
        Preferences.putString("api_token", android.util.Base64.encodeToString(guest.token.getBytes(), 0));
        MainActivity asGuest = home(standIn, guest);
        asGuest.drawer.setSelection(5L, true);
        // For a guest, drawer item 5 opens GuestUpgradeFragment under the tag "GUD" instead of its
        // screen.
        standIn.await("the upgrade dialog", () -> asGuest.getSupportFragmentManager().findFragmentByTag("GUD") instanceof GuestUpgradeFragment);
    }

    @Test
    public void navCountersShowTheUnreadCounts() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        standIn.store().notify(alice.id, "One", "first");
        standIn.store().notify(alice.id, "Two", "second");
        Store.Cuddle cuddle = new Store.Cuddle();
        cuddle.id = standIn.store().id();
        cuddle.from = bob.id;
        cuddle.to = alice.id;
        standIn.store().cuddles.put(cuddle.id, cuddle);

        MainActivity main = home(standIn, alice);
        // Two notifications give badge 3 the value "2", the single cuddle gives badge 4 the value
        // "1", chat shows "0", and counterText is their sum, 2 + 1 = 3.
        standIn.await("the badges", () -> "2".equals(badge(main, 3L)));
        assertEquals("1", badge(main, 4L));
        assertEquals("0", badge(main, 2L));
        assertEquals("3", main.counterText);
    }

    @Test
    public void invalidSessionGoesBackToTheLogin() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        standIn.launch(standIn.launcherIntent());
        Intent toMain = standIn.nextStarted();
        // The token is revoked after the launcher has passed, so only the main screen's own
        // session check fails.
        alice.token = "revoked";
        MainActivity main = standIn.launch(toMain);
        assertEquals(LoginActivity.class.getName(), standIn.nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void changelogIsShownAfterAnUpdateAndAcknowledged() {
        // A stored build older than the current one makes the changelog appear.
        Preferences.putInt("app_changelog_build", 5380);
        home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        standIn.await("the changelog", () -> {
            // The looper is idled 100 ms on each poll so that a delayed dialog gets shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return standIn.dialog() instanceof MaterialDialog && standIn.dialog().isShowing()
                    && String.valueOf(((MaterialDialog) standIn.dialog()).getContentView().getText()).contains("Lists of favourite jokes");
        });
        // The stored build stays unchanged while the dialog is open and is updated to 5392 only
        // after it is dismissed.
        assertEquals(5380, Preferences.getInt("app_changelog_build", 0));
        standIn.dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5392, Preferences.getInt("app_changelog_build", 0));
    }

    @Test
    public void mentionableUsersAreStoredForTheMentions() {
        // Bob is created before the user logs in; the stored list should contain him but not the
        // logged-in user.
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        MainActivity main = home(standIn, alice);
        // A saved time greater than 0 marks that the list has been written.
        standIn.await("the stored users", () -> Preferences.getLong("app_mentionable_users_time", 0) > 0);
        List<String> names = new ArrayList<>();
        for (MentionableUser user : MentionableUser.loadAll(main)) names.add(user.getUserId() + ":" + user.getUserName());
        assertTrue(names.contains(bob.id + ":BobBob"));
        assertFalse(names.contains(alice.id + ":Alice"));
    }

    @Test
    public void notificationIntentOpensItsScreen() {
        MainActivity main = home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        // A goto extra without an action, sent to the launcher while the app runs, brings the main screen to it.
        LoaderActivity loader = standIn.launch(new Intent(main, LoaderActivity.class).putExtra("quatanor_goto", "MAIN_CHAT"));
        // The loader finishes at once and starts the main screen; onNewIntent hands that intent to
        // the running activity.
        assertTrue(loader.isFinishing());
        main.onNewIntent(standIn.nextStarted());
        standIn.await("the chats", () -> content(main) instanceof ChatOverviewFragment);
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("quatanor_goto", "MAIN_NOTIFICATIONS"));
        standIn.await("the notifications", () -> content(main) instanceof NotificationsFragment);
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("quatanor_goto", "MAIN_CHAT"));
        standIn.await("the chats", () -> content(main) instanceof ChatOverviewFragment);
        // The goto route sets chat_overview_mode to 1.
        assertEquals(1, main.getOrCreateExtras().getInt("chat_overview_mode"));
    }
}
