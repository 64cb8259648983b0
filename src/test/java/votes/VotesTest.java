/*
 * Starts VoteTask and CategoriesFetcher directly with the application context and collects their
 * callbacks into lists, which the tests poll until the answers arrive. The vote test likes a joke
 * and dislikes a comment, then checks the returned counts and the voter's id in the store. A
 * second vote on the same comment must come back refused but still authorized. The categories test
 * checks the parsed list's ids, captions and flags in order.
 */
package votes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model2.Category;
import de.quatanor.MainScreenTest;
import de.quatanor.StandInRule;
import standin.Store;

/** Votes and the categories fetcher (issue 9), as the feed, joke and search screens start them. */
@RunWith(RobolectricTestRunner.class)
public class VotesTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void jokeLikeAndCommentDislikeReachTheServer_countsComeBack() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        Store.Joke joke = MainScreenTest.joke(standIn.store(), bob.id, "A joke to like.");
        Store.Comment comment = MainScreenTest.comment(standIn.store(), joke.id, bob.id, "A comment to dislike.");
        List<String> results = new ArrayList<>();

        // VoteTask accepts either two lambdas for success and error, as here, or one VoteListener,
        // as in the next call.
        new VoteTask(VoteTask.VoteTarget.JOKE, joke.id, VoteTask.VoteType.POSITIVE, RuntimeEnvironment.getApplication(),
                r -> results.add("joke " + r.getNewLikes() + "/" + r.getNewDislikes()), e -> results.add(e.toString())).start();
        new VoteTask(VoteTask.VoteTarget.COMMENT, comment.id, VoteTask.VoteType.NEGATIVE, RuntimeEnvironment.getApplication(), new VoteTask.VoteListener() {
            @Override public void onSuccess(VoteTask.VoteResponse r) { results.add("comment " + r.getNewLikes() + "/" + r.getNewDislikes()); }
            @Override public void onError(Throwable e) { results.add(e.toString()); }
        }).start();
        // Both tasks run asynchronously and may answer in either order, so the results are checked
        // with contains rather than by position.
        standIn.await("both answers", () -> results.size() == 2);
        // Each count is written as likes/dislikes: a positive joke vote gives 1/0 and a negative
        // comment vote gives 0/1.
        assertTrue(results.toString(), results.contains("joke 1/0") && results.contains("comment 0/1"));
        assertTrue(joke.likes.contains(alice.id));
        assertTrue(comment.dislikes.contains(alice.id));

        // getBoolean("authorized", true) yields true when the key is missing.
        new VoteTask(VoteTask.VoteTarget.COMMENT, comment.id, VoteTask.VoteType.POSITIVE, RuntimeEnvironment.getApplication(),
                r -> results.add(r.isSuccess() + " " + r.getBoolean("authorized", true)), e -> results.add(e.toString())).start();
        standIn.await("the second comment vote's answer", () -> results.size() == 3);
        // The vote is refused (isSuccess false), yet authorized stays true, which separates this
        // refusal from a guest's.
        assertEquals("a refused vote, not a guest's", "false true", results.get(2));
    }

    @Test
    public void categoriesAreFetchedAndParsed() {
        standIn.account("Moderator", "mod@example.org", "secret0");
        standIn.loggedIn("Alice", "alice@example.org", "secret1");
        List<List<Category>> result = new ArrayList<>();
        // The error callback throws AssertionError, so only the success path is expected here.
        new CategoriesFetcher(RuntimeEnvironment.getApplication(), result::add, e -> { throw new AssertionError(e); }).start();
        standIn.await("the categories", () -> !result.isEmpty());
        List<String> names = new ArrayList<>();
        // Each entry becomes "id:caption", followed by a suffix for each flag that is set.
        for (Category category : result.get(0)) names.add(category.getCatId() + ":" + category.getCaption()
                + (category.isHeader() ? " (header)" : "") + (category.isAll() ? " (all)" : "") + (category.isReadOnly() ? " (read-only)" : ""));
        // The expected list starts with a header (id 0) and an "All jokes" entry (id -1), both
        // flagged as all. Then come the categories 1 to 5, and last the read-only category 6.
        assertEquals(List.of("0:Categories (header) (all)", "-1:All jokes (all) (read-only)", "1:Everyday", "2:Animals", "3:School", "4:Work", "5:Puns",
                "6:Announcements (read-only)"), names);
    }
}
