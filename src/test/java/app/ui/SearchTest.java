/*
 * Robolectric tests of SearchFragment. The helper search() types a query, presses the search
 * button and waits until the adapter's first item is a new object before it reads the view types.
 * The first test checks mixed results, the users-only filter, a refused one-character query and
 * opening a profile from a result. The second test checks the !CAT:n!, !AND! and !OR! operators
 * against four seeded jokes with the jokes filter on.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import profile.ProfileFragment;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Search (issue 7): results by filter from the server, a user result opens the profile, a refused query shows the error. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule public final StandInRule standIn = new StandInRule();

    private List<Integer> search(SearchFragment fragment, String query) {
        List<FeedAdapter.FeedItem> items = fragment.adapter.getItems();
        // The first item is kept by identity. The wait below ends only when the list is non-empty
        // and starts with a different object, so the previous search's results are not mistaken
        // for the new ones; with an empty list, before is null and any item will do.
        Object before = items.isEmpty() ? null : items.get(0);
        fragment.input.setText(query);
        fragment.searchButton.performClick();
        standIn.await("the results", () -> !items.isEmpty() && items.get(0) != before);
        List<Integer> types = new ArrayList<>();
        for (FeedAdapter.FeedItem item : fragment.adapter.getItems()) types.add(item.getViewType());
        return types;
    }

    @Test
    public void searchShowsJokesCommentsUsers_filterUsers_userOpensProfile_shortQueryShowsError() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User zebrina = standIn.account("Zebrina", "zebrina@example.org", "secret2");
        Store.Joke joke = MainScreenTest.joke(standIn.store(), zebrina.id, "A zebra walks into a bar.");
        MainScreenTest.comment(standIn.store(), joke.id, zebrina.id, "Poor zebra.");

        MainActivity main = MainScreenTest.home(standIn, alice);
        SearchFragment fragment = Screens.open(standIn, main, new SearchFragment());
        // Types 1, 3 and 2 in this order, which the message names joke, comment and user.
        assertEquals("joke, comment, user", List.of(1, 3, 2), search(fragment, "zebr"));
        assertEquals(joke.text, ((FeedAdapter.JokeItem) fragment.adapter.getItems().get(0)).getContent());
        // The comment result carries the id of its joke, not the comment's own id.
        assertEquals(joke.id, ((FeedAdapter.CommentItem) fragment.adapter.getItems().get(1)).getId());

        // With the users filter checked, the same query returns only the type 2 user row.
        fragment.filterGroup.check(R.id.frg_search_filter_users);
        assertEquals(List.of(2), search(fragment, "zebr"));
        FeedAdapter.UserViewHolder user = (FeedAdapter.UserViewHolder) Screens.row(standIn, fragment.resultsView, 0);
        assertEquals("Zebrina", user.nameView.getText().toString());

        // A one-character query is refused, and the error dialog's text has to name the
        // two-character minimum.
        fragment.input.setText("c");
        fragment.searchButton.performClick();
        MaterialDialog error = standIn.awaitDialog(main.getString(R.string.frg_search_failed_title));
        assertTrue(error.getContentView().getText().toString().contains("Please enter at least two characters."));
        error.dismiss();

        // The user row was captured before the error and is still on screen after the dismissal,
        // so tapping it opens the profile.
        user.card.performClick();
        standIn.await("the profile", () -> MainScreenTest.content(main) instanceof ProfileFragment);
    }

    @Test
    public void searchOperatorsNarrowAndWidenTheResults() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        MainScreenTest.joke(standIn.store(), alice.id, "A zebra walks into a bar.");
        Store.Joke atSchool = MainScreenTest.joke(standIn.store(), alice.id, "A zebra at school.");
        atSchool.catId = "3";
        Store.Joke giraffe = MainScreenTest.joke(standIn.store(), alice.id, "A giraffe walks into a bar.");
        Store.Joke stripes = MainScreenTest.joke(standIn.store(), alice.id, "Why the stripes?");

        SearchFragment fragment = Screens.open(standIn, MainScreenTest.home(standIn, alice), new SearchFragment());
        fragment.filterGroup.check(R.id.frg_search_filter_jokes);
        // !CAT:3! keeps only zebra jokes in category 3, so only the school joke remains.
        assertEquals(List.of(atSchool.text), shownJokes(fragment, "zebra !CAT:3!"));
        assertEquals(List.of(atSchool.text), shownJokes(fragment, "zebra !AND! school"));
        // Both jokes are returned, with the later-created stripes joke first.
        assertEquals(List.of(stripes.text, giraffe.text), shownJokes(fragment, "giraffe !OR! stripes"));
    }

    private List<String> shownJokes(SearchFragment fragment, String query) {
        search(fragment, query);
        List<String> texts = new ArrayList<>();
        for (FeedAdapter.FeedItem item : fragment.adapter.getItems()) if (item instanceof FeedAdapter.JokeItem) texts.add(((FeedAdapter.JokeItem) item).getContent());
        return texts;
    }
}
