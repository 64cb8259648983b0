/*
 * Robolectric tests of the first screen MainActivity shows. They seed users and a joke in the
 * store behind the standIn rule, launch the app, then read the home adapter's items and drive
 * their rows. Each step that reaches the server is followed by standIn.await on a condition in the
 * store or on screen, because the screen loads and posts asynchronously. The second test checks
 * that the language dialog writes the choice into the user's settings and clears the cached
 * category id kept in Preferences.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import app.core.Preferences;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import de.quatanor.widget.VoteButtonsView;
import standin.Store;

/** The home feed (issue 7): MainActivity's first screen loads its sections from the server; gallery vote, categories pin and open; language button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void homeShowsEverySectionInOrder_galleryVotes_longPressPins_categoryTapOpensTabs() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        // The year 1990 is joined to today's month and day in MMdd form, so the user has a
        // birthday today; on 14 March the value is "19900314". The birthday row at index 13 later
        // expects this user first.
        alice.settings.put("date_of_birth", "1990" + new SimpleDateFormat("MMdd", Locale.US).format(new Date()));
        Store.User bob = standIn.account("Bob", "bob@example.org", "secret2");
        // Bob gets state "400" and one session; the assertions at index 10 and 12 then expect him
        // among the donators and among the online users.
        bob.state = "400";
        bob.sessions.add(new Store.Session());
        Store.Joke joke = MainScreenTest.joke(standIn.store(), bob.id, "Two cats walk into a bar.");
        // Category "2" makes this joke part of the count asserted for the Animals row at index 5.
        joke.catId = "2";

        MainActivity main = MainScreenTest.home(standIn, alice);
        HomeFragment home = (HomeFragment) MainScreenTest.content(main);
        // Waits until an item of type 7 exists, which the message calls the end row; asserting
        // earlier could read a list that is still being filled.
        standIn.await("the end row", () -> home.adapter.indexOfType(7) >= 0);

        List<Integer> types = new ArrayList<>();
        for (HomeItem item : home.adapter.getItems()) types.add(item.type);
        // The exact sequence of fifteen item types. Any section that is added, dropped or moved
        // fails here, and the indexes used below (1 gallery, 5 Animals, 10, 11, 12, 13) all depend
        // on this order.
        assertEquals(List.of(6, 8, 3, 2, 2, 2, 2, 2, 2, 2, 9, 4, 5, 5, 7), types);
        List<HomeItem> items = home.adapter.getItems();
        assertEquals("Newest joke", items.get(0).infoTitle);
        assertEquals(joke.text, items.get(0).infoText);
        assertTrue(items.get(1).jokes.stream().anyMatch(j -> j.getText().equals(joke.text)));
        assertEquals("Categories", items.get(2).sectionTitle);
        assertEquals("Animals", items.get(5).name);
        assertEquals("2", items.get(5).key);
        // The expected count is computed from the store as the number of non-deleted jokes with
        // catId "2", turned into a string, so it stays correct whatever other jokes the store
        // holds.
        assertEquals(String.valueOf(standIn.store().jokes.values().stream().filter(j -> "2".equals(j.catId) && !j.deleted).count()), items.get(5).count);
        assertTrue(items.get(10).donators.stream().anyMatch(d -> d.getUserId().equals(bob.id) && d.getName().equals("Bob")));
        assertTrue(items.get(11).cardTitle, items.get(11).cardTitle.endsWith(" jokes"));
        assertTrue(items.get(12).header.startsWith("Online ("));
        assertTrue(List.of(items.get(12).users).stream().anyMatch(u -> u.getUserId().equals(bob.id) && u.getName().equals("Bob")));
        assertEquals("Birthdays today", items.get(13).header);
        assertEquals(alice.id, items.get(13).users[0].getUserId());

        RecyclerView list = home.getView().findViewById(R.id.frg_home_container);
        // Row 1 holds the gallery, which has its own nested RecyclerView; that inner list is taken
        // to reach the joke cards.
        RecyclerView gallery = ((HomeAdapter.JokeGalleryHolder) Screens.row(standIn, list, 1)).recycler;
        // The position of the seeded joke inside the gallery's joke list is found by id, so the
        // card that gets clicked is Bob's joke and not a neighbour.
        int card = items.get(1).jokes.indexOf(items.get(1).jokes.stream().filter(j -> j.getId().equals(joke.id)).findFirst().get());
        ((JokeCardAdapter.JokeCardViewHolder) Screens.row(standIn, gallery, card)).voteButtons.likesButton.performClick();
        // The server side is checked first; the next wait then needs the card to show "1" once the
        // response arrives.
        standIn.await("the like on the server", () -> joke.likes.contains(alice.id));
        standIn.await("the new count on the card", () -> "1".equals(((JokeCardAdapter.JokeCardViewHolder) Screens.row(standIn, gallery, card)).voteButtons.getLikes()));
        // The comment count is saved before the second vote so it can be compared after the failed
        // vote restores the card.
        String comments = ((JokeCardAdapter.JokeCardViewHolder) Screens.row(standIn, gallery, card)).voteButtons.getComments();
        ((JokeCardAdapter.JokeCardViewHolder) Screens.row(standIn, gallery, card)).voteButtons.dislikesButton.performClick();
        // A dislike sent after a like is expected to be refused and shown with the
        // gallery_voting_failed text, not as a guest prompt.
        standIn.await("a second vote shown as failed, not as a guest's", () -> de.quatanor.Screens.shows(main, main.getString(R.string.gallery_voting_failed)));
        // After the failure the card must again show 1 like, 0 dislikes and the saved comment
        // count, rather than a placeholder.
        standIn.await("the card's previous counts back, not \"...\"", () -> {
            VoteButtonsView counts = ((JokeCardAdapter.JokeCardViewHolder) Screens.row(standIn, gallery, card)).voteButtons;
            return "1".equals(counts.getLikes()) && "0".equals(counts.getDislikes()) && comments.equals(counts.getComments());
        });

        // Row 5 is the Animals category, and a long press on its container pins it;
        // performLongClick returns true only if the press was handled.
        View animals = ((HomeAdapter.CategoryItemHolder) Screens.row(standIn, list, 5)).container;
        assertTrue(animals.performLongClick());
        standIn.await("the pin on the server", () -> alice.pinned.contains("2"));
        // The size check keeps get(5) from failing while the list is being rebuilt after the pin.
        standIn.await("the reloaded list", () -> home.adapter.getItems().size() > 5 && home.adapter.getItems().get(5).pinned);

        ((HomeAdapter.CategoryItemHolder) Screens.row(standIn, list, 5)).container.performClick();
        // A plain tap on the same row replaces the main content with CategoryTabsFragment.
        standIn.await("the category's tabs", () -> MainScreenTest.content(main) instanceof CategoryTabsFragment);
    }

    @Test
    public void languageButtonSavesTheChosenLanguageAndDropsTheCategoryCache() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        MainActivity main = MainScreenTest.home(standIn, alice);
        // A cache id is written before the dialog opens, so the test can see it removed
        // afterwards.
        Preferences.putString("app_categories_cache_id", "7");
        MainScreenTest.content(main).getView().findViewById(R.id.frg_home_locale).performClick();
        MaterialDialog dialog = standIn.awaitDialog(main.getString(R.string.code_choose_language_dialog_title));
        // The dialog offers exactly two entries in this order.
        assertEquals(List.of("Deutsch", "English"), dialog.getItems().stream().map(CharSequence::toString).collect(Collectors.toList()));

        // Clicking row 1, the second entry, should save language 2 in the user's settings on the
        // server and drop the cache id set above.
        Screens.row(standIn, dialog.getRecyclerView(), 1).itemView.performClick();
        standIn.await("the language on the server", () -> Integer.valueOf(2).equals(alice.settings.get("language")));
        standIn.await("the cache dropped", () -> Preferences.getString("app_categories_cache_id", null) == null);
    }
}
