/*
 * Opens the joke pager the way the app does, either from a start intent or by a tap in the joke
 * list, then inspects the page's RecyclerView rows by view-holder class. A start goes through the
 * rule: the launcher activity is launched, and the activity it starts next is launched as the
 * MainActivity. pages waits for the pager fragment, its view and the current page's RecyclerView.
 * row then lays that RecyclerView out and picks the n-th holder of a class, so pages is called
 * before row.
 */
package app.feed.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.comment.JokesPreviewFragment;
import app.comment.SingleJokeFragment;
import app.comment.SingleJokePagerFragment;
import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.StandInRule;
import profile.ProfileFragment;
import standin.Store;

/** The joke page's rows (issue 10, app/feed/view): a "view joke" start shows the joke, its author and the comments. */
@RunWith(RobolectricTestRunner.class)
public class JokePageRowsTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void viewJokeShowsJokeAuthorAndCommentRows_avatarOpensTheProfile() {
        Store store = standIn.store();
        Store.User vera = standIn.loggedIn("RowVera", "rowvera@example.org", "secret6");
        Store.User bob = standIn.account("RowBob", "rowbob@example.org", "secret7");
        Store.User carol = standIn.account("RowCarol", "rowcarol@example.org", "secret8");
        Store.Joke joke = joke(store, bob, "Two fish in a tank.");
        // With vera on the joke's notify list, the joke row's button is expected to describe
        // turning notifications off.
        joke.notify.add(vera.id);
        // answerTo "0" makes a top-level comment; the next one answers it by its id.
        Store.Comment top = comment(store, joke, carol, "Which one drives?", "0");
        comment(store, joke, bob, "The left one.", top.id);

        // The extras ask the app to open this joke's page on start.
        Intent start = standIn.launcherIntent().putExtra("quatanor_goto", "MAIN_VIEW_JOKE").putExtra("quatanor_joke", joke.id);
        standIn.launch(start);
        // The launcher activity starts MainActivity; that intent is taken from the started ones
        // and launched.
        MainActivity main = standIn.launch(standIn.nextStarted());
        SingleJokeFragment page = pages(main).getCurrentFragment();

        // Index 0 counts only rows of that holder class, so the joke, author and first comment
        // rows are each found at 0.
        JokeViewHolder jokeRow = row(page.recyclerView, JokeViewHolder.class, 0);
        assertEquals("Two fish in a tank.", jokeRow.content.getText().toString());
        assertEquals(main.getString(R.string.code_joke_notifications_description_disable), jokeRow.notificationsButton.getContentDescription());
        AuthorViewHolder authorRow = row(page.recyclerView, AuthorViewHolder.class, 0);
        assertEquals("RowBob", authorRow.authorName.getText().toString());

        CommentViewHolder first = row(page.recyclerView, CommentViewHolder.class, 0), reply = row(page.recyclerView, CommentViewHolder.class, 1);
        assertEquals("Which one drives?", first.content.getText().toString());
        assertEquals("The left one.", reply.content.getText().toString());
        // Only the top-level comment gets a reply button; the reply hides its own.
        assertEquals("replies get no reply button", View.GONE, reply.replyButton.getVisibility());
        assertEquals(View.VISIBLE, first.replyButton.getVisibility());
        // Indentation is compared through the spacer's layout width.
        assertTrue("a reply is indented", reply.space.getLayoutParams().width > first.space.getLayoutParams().width);

        first.avatar.performClick();
        // ProfileFragment gets the user as the parcelable "user" argument; its id shows whose
        // profile opened.
        standIn.await("carol's profile", () -> current(main) instanceof ProfileFragment
                && carol.id.equals(((de.quatanor.jokes.model.User) current(main).getArguments().getParcelable("user")).getId()));
    }

    @Test
    public void tapInTheJokeListOpensThePagerThere_swipeShowsTheNextJoke() {
        Store store = standIn.store();
        Store.User author = standIn.loggedIn("RowDan", "rowdan@example.org", "secret9");
        // Three jokes, so there is a second one to tap and a third one to swipe to.
        for (int i = 0; i < 3; i++) joke(store, author, "Pager joke " + i);
        standIn.launch(standIn.launcherIntent());
        MainActivity main = standIn.launch(standIn.nextStarted());
        // The random action is expected to show the joke list with all three jokes.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_random));
        standIn.await("the joke list", () -> current(main) instanceof JokesPreviewFragment && current(main).getView() != null);
        RecyclerView list = current(main).getView().findViewById(R.id.frg_jokes_preview_container);
        JokeViewHolder second = row(list, JokeViewHolder.class, 1);
        // The texts are read from the list rather than assumed, since their order comes from the
        // random list.
        String secondText = second.content.getText().toString(), thirdText = row(list, JokeViewHolder.class, 2).content.getText().toString();

        second.content.performClick();
        ItemPagerAdapter pages = pages(main);
        // The pager opens at the tapped position, 1, with the page titled by that joke's text.
        assertEquals(1, pager(main).getCurrentItem());
        assertEquals(secondText, pages.getPageTitle(1).toString());
        pager(main).setCurrentItem(2);
        // After switching to item 2, that page's own joke row shows the list's third joke.
        assertEquals(thirdText, row(pages(main).getCurrentFragment().recyclerView, JokeViewHolder.class, 0).content.getText().toString());
    }

    private static ViewPager pager(MainActivity main) {
        return current(main).getView().findViewById(R.id.joke_pager_pager);
    }

    /** The pager's adapter once its page on screen is there. */
    private ItemPagerAdapter pages(MainActivity main) {
        standIn.await("the joke pager", () -> current(main) instanceof SingleJokePagerFragment && current(main).getView() != null
                && ((ItemPagerAdapter) pager(main).getAdapter()).getCurrentFragment() != null
                && ((ItemPagerAdapter) pager(main).getAdapter()).getCurrentFragment().recyclerView != null);
        return (ItemPagerAdapter) pager(main).getAdapter();
    }

    private static Store.Joke joke(Store store, Store.User author, String text) {
        Store.Joke joke = new Store.Joke();
        joke.id = store.id();
        joke.catId = "1";
        joke.authorId = author.id;
        joke.text = text;
        store.jokes.put(joke.id, joke);
        return joke;
    }

    /**
     * answerTo ties a reply to its parent comment; "0" is used for a top-level one.
     */
    private static Store.Comment comment(Store store, Store.Joke joke, Store.User author, String text, String answerTo) {
        Store.Comment comment = new Store.Comment();
        comment.id = store.id();
        comment.jokeId = joke.id;
        comment.authorId = author.id;
        comment.text = text;
        comment.answerTo = answerTo;
        store.comments.put(comment.id, comment);
        return comment;
    }

    /**
     * The fragment now in main_content, or null when there is none.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The n-th shown row of that kind, once loaded. */
    private <H> H row(RecyclerView rows, Class<H> kind, int n) {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Object[] found = new Object[1];
        standIn.await("row " + n + " of " + kind.getSimpleName(), () -> {
            // Exact 480×4000 specs make the rows attach as children; each poll lays out again, so
            // rows loaded since the last poll are counted.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 4000);
            int seen = 0;
            for (int i = 0; i < rows.getChildCount(); i++) {
                Object holder = rows.getChildViewHolder(rows.getChildAt(i));
                // seen counts only holders of the wanted kind, and the holder at which it equals n
                // is kept. For CommentViewHolder and n 1, the joke and author holders are skipped,
                // the first comment raises seen to 1, and the second is kept.
                if (kind.isInstance(holder) && seen++ == n) found[0] = holder;
            }
            return found[0] != null;
        });
        return kind.cast(found[0]);
    }
}
