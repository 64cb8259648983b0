/*
 * Drives ProfileFragment inside MainActivity against the test rule's store and checks what the
 * profile shows and what its toolbar menu does. Every test logs Alice in, opens a profile through
 * openProfile, and polls with await because loading and each server call finish asynchronously.
 * Menu items are found by their numeric ids: 1 follow, 2 cuddle, 3 chat, 4 report, 5 block. The
 * tests check both the store's state and the item's new title or visibility after each action.
 */
package profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.core.view.GravityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** The profile screen (issue 9): loaded from the server; its menu follows, blocks, cuddles and opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * Set by openProfile and then used by row and the later steps, so openProfile must run first
     * in each test.
     */
    private MainActivity main;

    /**
     * Opens the home screen as the given user, then puts the profile under the tag "U" plus the
     * id. The returned menu is the toolbar's live Menu, whose items appear only once the profile
     * has loaded.
     */
    private Menu openProfile(Store.User alice, String id) {
        main = MainScreenTest.home(standIn, alice);
        main.replaceFragment(ProfileFragment.newInstanceById(id), "U" + id);
        return main.toolbar.getMenu();
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing, so a
     * comparison inside await simply fails and is retried.
     */
    private String title(Menu menu, int id) {
        return String.valueOf(menu.findItem(id).getTitle());
    }

    @Test
    public void profileLoads_menuFollowsBlocksCuddlesAndOpensTheChat() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        bob.about = "Bob's about text";
        Menu menu = openProfile(alice, bob.id);
        // Waiting for item 1 as well as the name makes sure the menu is built before its titles
        // are read.
        standIn.await("Bob's profile", () -> StandInRule.visibleTexts(main.findViewById(R.id.main_content)).contains("BobBob")
                && menu.findItem(1) != null);
        assertTrue(StandInRule.visibleTexts(main.findViewById(R.id.main_content)).contains("Bob's about text"));

        assertEquals(main.getString(R.string.code_profile_details_follow), title(menu, 1));
        // Item 1 is a toggle: one action follows and the next unfollows. Each await checks both
        // Alice's following set and the item's changed title.
        menu.performIdentifierAction(1, 0);
        standIn.await("Alice to follow Bob", () -> alice.following.contains(bob.id)
                && main.getString(R.string.code_profile_details_unfollow).equals(title(menu, 1)));
        menu.performIdentifierAction(1, 0);
        standIn.await("Alice to unfollow Bob", () -> !alice.following.contains(bob.id)
                && main.getString(R.string.code_profile_details_follow).equals(title(menu, 1)));

        assertEquals(main.getString(R.string.code_profile_details_block), title(menu, 5));
        // Item 5 toggles blocking the same way, against Alice's blocked set.
        menu.performIdentifierAction(5, 0);
        standIn.await("Bob blocked", () -> alice.blocked.contains(bob.id)
                && main.getString(R.string.code_profile_details_unblock).equals(title(menu, 5)));
        menu.performIdentifierAction(5, 0);
        standIn.await("Bob unblocked", () -> !alice.blocked.contains(bob.id)
                && main.getString(R.string.code_profile_details_block).equals(title(menu, 5)));

        assertTrue(menu.findItem(2).isVisible());
        menu.performIdentifierAction(2, 0);
        // After a cuddle from Alice to Bob reaches the store, item 2 is hidden, so a second cuddle
        // is not offered.
        standIn.await("the cuddle", () -> standIn.store().cuddles.values().stream().anyMatch(c -> c.from.equals(alice.id) && c.to.equals(bob.id))
                && !menu.findItem(2).isVisible());

        menu.performIdentifierAction(4, 0);
        // The report dialog is tagged "RU" plus the user id and shows "Report #" plus that id.
        standIn.await("the user report", () -> main.getSupportFragmentManager().findFragmentByTag("RU" + bob.id) instanceof app.ui.ReportDialogFragment
                && StandInRule.visibleTexts(((app.ui.ReportDialogFragment) main.getSupportFragmentManager().findFragmentByTag("RU" + bob.id)).getView()).contains("Report #" + bob.id));
        ((app.ui.ReportDialogFragment) main.getSupportFragmentManager().findFragmentByTag("RU" + bob.id)).dismiss();

        menu.performIdentifierAction(3, 0);
        // The chat extras are set synchronously by the menu action, so they are asserted before
        // waiting: chat_id is Bob's id, chat_mode is 2, and chat_name is the account name.
        assertEquals(bob.id, main.getOrCreateExtras().getString("chat_id"));
        assertEquals(2, main.getOrCreateExtras().getInt("chat_mode"));
        assertEquals("BobBob", main.getOrCreateExtras().getString("chat_name"));
        // ChatFragment is matched by its simple name because the class is not imported here.
        standIn.await("the chat", () -> MainScreenTest.content(main).getClass().getSimpleName().equals("ChatFragment"));
    }

    @Test
    public void attributeRowsOpenTheUsersJokesAndLists() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        openProfile(alice, bob.id);
        standIn.await("the Jokes tile", () -> row("Jokes") != null);
        row("Jokes").performClick();
        standIn.await("Bob's jokes", () -> MainScreenTest.content(main) instanceof app.comment.JokesPreviewFragment);

        // Clicking Jokes replaced the profile, so it is opened again before the Lists row can be
        // found.
        main.replaceFragment(ProfileFragment.newInstanceById(bob.id), "U" + bob.id);
        standIn.await("the Lists row", () -> row("Lists") != null);
        row("Lists").performClick();
        // The lists screen is tagged "FavListOverview" plus the user id.
        standIn.await("Bob's lists", () -> ("FavListOverview" + bob.id).equals(MainScreenTest.content(main).getTag()));
    }

    /**
     * Returns the first laid-out child of the profile's RecyclerView whose visible texts contain
     * the caption. It returns null while the list is not yet there or has no such row, which lets
     * await keep polling.
     */
    private android.view.View row(String caption) {
        androidx.recyclerview.widget.RecyclerView rows = main.findViewById(R.id.main_content).findViewById(R.id.container);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (StandInRule.visibleTexts(rows.getChildAt(i)).contains(caption)) return rows.getChildAt(i);
        }
        return null;
    }

    @Test
    public void ownProfileOffersNoCuddleChatOrBlock_unknownUserShowsTheErrorAndGoesBack() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Menu menu = openProfile(alice, alice.id);
        standIn.await("Alice's profile", () -> menu.findItem(1) != null
                && StandInRule.visibleTexts(main.findViewById(R.id.main_content)).contains("Alice"));
        // On one's own profile the cuddle, chat and block items are hidden, while follow (item 1)
        // is still present.
        assertFalse(menu.findItem(2).isVisible());
        assertFalse(menu.findItem(3).isVisible());
        assertFalse(menu.findItem(5).isVisible());

        // No account has the id "999", so loading fails and the fetching-failed dialog appears.
        main.replaceFragment(ProfileFragment.newInstanceById("999"), "U999");
        MaterialDialog error = standIn.awaitDialog(main.getString(R.string.code_profile_view_fetching_failed_title));
        main.drawer.getDrawerLayout().closeDrawer(GravityCompat.START, false); // a first start opens it, and back would close it first
        error.getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog's positive button goes back to the previous content, Alice's own profile.
        standIn.await("the way back to Alice's profile", () -> ("U" + alice.id).equals(MainScreenTest.content(main).getTag()));
    }
}
