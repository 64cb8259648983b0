/*
 * Drives the main screen through Robolectric against the store held by the rule. Each test seeds
 * users, jokes and comments straight into that store, opens the home screen for a logged-in user,
 * and reaches a screen through the drawer or by replacing the content fragment. It then polls with
 * await until the screen and the store agree. Votes are clicked through a row's vote buttons and
 * checked both in the stored likes set and in the like button's label. The joke and comment
 * helpers read the rule's store, so they run inside a test, after the rule has started.
 */
package app.comment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import static de.quatanor.Screens.row;
import static de.quatanor.Screens.shows;
import de.quatanor.StandInRule;
import de.quatanor.widget.VoteButtonsView;
import standin.Store;

/** Issue 8, jokes and comments: joke feed, votes, the pager with the joke's comments, a user's comments. */
@RunWith(RobolectricTestRunner.class)
public class JokesAndCommentsTest {
    /**
     * Gives each test its own store and logged-in state; every helper below reads it.
     */
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * Stores a joke in category "1" under a fresh store id and returns that same object, so later
     * changes made through the app (likes, dislikes) can be asserted on it directly.
     */
    private Store.Joke joke(Store.User author, String text) {
        Store.Joke joke = new Store.Joke();
        joke.id = standIn.store().id();
        joke.catId = "1";
        joke.authorId = author.id;
        joke.text = text;
        standIn.store().jokes.put(joke.id, joke);
        return joke;
    }

    /**
     * Stores a comment on the joke under a fresh id; the returned object is the one held in the
     * store, so its likes set shows votes that reached it.
     */
    private Store.Comment comment(Store.Joke joke, Store.User author, String text) {
        Store.Comment comment = new Store.Comment();
        comment.id = standIn.store().id();
        comment.jokeId = joke.id;
        comment.authorId = author.id;
        comment.text = text;
        standIn.store().comments.put(comment.id, comment);
        return comment;
    }

    /**
     * Finds the row showing this text and clicks its like button; a missing row fails with a
     * message naming the text rather than with a NullPointerException.
     */
    private void likeIn(MainActivity main, String rowText) {
        View row = row(main, rowText);
        assertNotNull("a row shows " + rowText, row);
        ((VoteButtonsView) row.findViewById(R.id.vote_buttons)).likesButton.performClick();
    }

    @Test
    public void followedFeed_votes_andOpensTheJokeWithItsComments() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        Store.User carol = standIn.account("Carol", "carol@example.org", "secret3");
        alice.following.add(bob.id);
        Store.Joke followed = joke(bob, "Why did the chicken cross the road?");
        joke(carol, "A joke by someone not followed");
        Store.Comment answer = comment(followed, carol, "To get to the other side.");

        MainActivity main = MainScreenTest.home(standIn, alice);
        // Selecting drawer item 5 is expected to open a JokesPreviewFragment with the followed
        // users' jokes, as the await below checks.
        main.drawer.setSelection(5L, true);
        standIn.await("the followed users' jokes", () -> MainScreenTest.content(main) instanceof JokesPreviewFragment && shows(main, followed.text));
        // Carol is not in alice.following, so her joke must stay out of this feed.
        assertFalse(shows(main, "A joke by someone not followed"));

        likeIn(main, followed.text);
        // Waits for both sides: alice's id in the joke's likes and a like label containing the
        // count "1".
        standIn.await("the vote on the server and in the row", () -> followed.likes.contains(alice.id)
                && ((VoteButtonsView) row(main, followed.text).findViewById(R.id.vote_buttons)).likesButton.getText().toString().contains("1"));

        // The click goes to the joke's content view inside the row, which opens the pager for that
        // joke.
        row(main, followed.text).findViewById(R.id.djj_content).performClick();
        standIn.await("the joke's page with its comment", () -> MainScreenTest.content(main) instanceof SingleJokePagerFragment && shows(main, answer.text));
        // The comment row in the pager has its own vote buttons, so this like lands on the
        // comment, not on the joke.
        likeIn(main, answer.text);
        standIn.await("the comment vote on the server", () -> answer.likes.contains(alice.id));
    }

    @Test
    public void voteRefusedByTheServerShowsUnknownCounts() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        alice.following.add(bob.id);
        Store.Joke joke = joke(bob, "Voted on elsewhere");
        MainActivity main = MainScreenTest.home(standIn, alice);
        main.drawer.setSelection(5L, true);
        standIn.await("the joke", () -> shows(main, joke.text));

        joke.dislikes.add(alice.id); // voted on another device since the list loaded: the server refuses (check false)
        likeIn(main, joke.text);
        standIn.await("the refused vote shown as unknown", () -> ((VoteButtonsView) row(main, joke.text).findViewById(R.id.vote_buttons))
                .likesButton.getText().toString().contains("?"));
        // The "?" label alone is not enough; the refused like must also leave alice out of the
        // stored likes.
        assertFalse(joke.likes.contains(alice.id));
    }

    @Test
    public void deletedJokeShowsTheUnavailableCard() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.Joke gone = joke(alice, "Soon gone");
        // The joke stays in the store and is only flagged, so opening it by id reaches the deleted
        // case and not a missing id.
        gone.deleted = true;
        MainActivity main = MainScreenTest.home(standIn, alice);
        // Opens the pager directly under the tag "J" plus the joke id, without going through a
        // list.
        main.replaceFragment(SingleJokePagerFragment.newInstance(gone.id, null), "J" + gone.id);
        standIn.await("the unavailable card", () -> shows(main, "This joke was deleted."));
        assertTrue(shows(main, "Not available"));
    }

    @Test
    public void usersComments_voteAndOpenTheirJoke() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        Store.Joke joke = joke(alice, "Knock knock.");
        Store.Comment byBob = comment(joke, bob, "Who is there?");
        // A second comment on the same joke, by alice, shows that the user source filters by
        // author and not by joke.
        comment(joke, alice, "Not Bob's comment");

        MainActivity main = MainScreenTest.home(standIn, alice);
        // CommentSource.USER with bob's id is expected to list the comments bob wrote.
        main.replaceFragment(CommentsFragment.newInstance(CommentsFragment.CommentSource.USER, bob.id), "C" + bob.id);
        standIn.await("Bob's comment", () -> shows(main, byBob.text));
        assertFalse(shows(main, "Not Bob's comment"));

        likeIn(main, byBob.text);
        standIn.await("the comment vote on the server", () -> byBob.likes.contains(alice.id));

        // Here the whole comment row is clicked; it opens the joke that the comment belongs to.
        row(main, byBob.text).performClick();
        standIn.await("the comment's joke", () -> MainScreenTest.content(main) instanceof SingleJokePagerFragment && shows(main, joke.text));
    }
}
