/*
 * Checks that LinkHandler.linkify rewrites link commands in a TextView's text into clickable
 * URLSpans, and that clicking each one opens the right screen in MainActivity. A user command
 * carries the user's id and a Base64 name, and a comment command carries a comment id. Clicking
 * the comment link looks the comment up, so a comment deleted between clicks shows an error
 * message instead of its joke.
 */
package de.quatanor.tools;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.comment.SingleJokePagerFragment;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.StandInRule;
import profile.ProfileFragment;
import standin.Store;

/** The link commands in texts (issue 6): user, named user, comment lookup and its error. */
@RunWith(RobolectricTestRunner.class)
public class LinkHandlerTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void linksOpenTheUserAndTheCommentsJoke() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        Store.Joke joke = MainScreenTest.joke(standIn.store(), bob.id, "The joke Bob wrote.");
        Store.Comment comment = MainScreenTest.comment(standIn.store(), joke.id, alice.id, "A comment");
        MainActivity main = MainScreenTest.home(standIn, alice);

        // The name in a user command is Base64 without line breaks, and linkify shows this decoded
        // name rather than the account's, so the text reads "Bob" and not "BobBob".
        String name = Base64.encodeToString("Bob".getBytes(), Base64.NO_WRAP);
        TextView view = new TextView(main);
        view.setText("Ask @user:" + bob.id + ":" + name + " about @comment:" + comment.id);
        LinkHandler.linkify(view, main);
        // Only the user command is replaced by its name; the comment command keeps its raw text
        // but is still linked, which the span count of 2 below confirms.
        assertEquals("Ask Bob about @comment:" + comment.id, view.getText().toString());
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
        assertEquals(2, spans.length);
        TextView youtube = new TextView(main);
        youtube.setText("See https://m.youtube.com/watch?v=abcDEF12345");
        LinkHandler.linkify(youtube, main);
        // A plain mobile YouTube watch URL also gets exactly one URLSpan, so linkify links
        // ordinary URLs as well as commands.
        assertEquals(1, ((Spanned) youtube.getText()).getSpans(0, youtube.length(), URLSpan.class).length);

        // The test relies on spans[0] being the user link and spans[1] the comment link, in text
        // order.
        spans[0].onClick(view);
        standIn.await("Bob's profile", () -> MainScreenTest.content(main) instanceof ProfileFragment);
        // Content fragments are tagged "U" plus the user id for a profile and "SJ" plus the joke
        // id for a single joke.
        assertEquals("U" + bob.id, MainScreenTest.content(main).getTag());

        spans[1].onClick(view);
        standIn.await("the comment's joke", () -> MainScreenTest.content(main) instanceof SingleJokePagerFragment);
        assertEquals("SJ" + joke.id, MainScreenTest.content(main).getTag());

        // Marking the comment deleted only after the first click shows that each click looks the
        // comment up again rather than reusing the earlier result.
        comment.deleted = true;
        spans[1].onClick(view);
        standIn.await("the lookup error", () -> StandInRule.visibleTexts(main.getWindow().getDecorView()).contains("This comment was deleted."));
    }
}
