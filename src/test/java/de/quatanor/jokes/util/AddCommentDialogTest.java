package de.quatanor.jokes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import app.comment.SingleJokePagerFragment;
import app.core.Preferences;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import static de.quatanor.Screens.shows;
import de.quatanor.StandInRule;
import standin.Store;

/** Writing and editing a comment (issue 6): @mentions, the draft, the edit form of mentions. */
@RunWith(RobolectricTestRunner.class)
public class AddCommentDialogTest {
    @Rule public final StandInRule standIn = new StandInRule();
    /**
     * Each PublishListener call appends "success" or the failure's message, so comparing with a
     * one-element list checks there was exactly one result and that it succeeded.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Store.User alice, bob;
    private Store.Joke joke;
    private MainActivity main;

    /** The dialog as the joke screens open it. */
    private AddCommentDialog open(String editText, String commentId) {
        // The users, joke and MainActivity are set up on the first call only; a later open in the
        // same test reuses them, so a draft saved by one dialog is read by the next.
        if (main == null) {
            alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
            bob = standIn.account("BobBob", "bob@example.org", "secret2");
            joke = MainScreenTest.joke(standIn.store(), bob.id, "A joke to comment on.");
            main = MainScreenTest.home(standIn, alice);
        }
        AddCommentDialog dialog = new AddCommentDialog();
        dialog.setTitle("Comment");
        dialog.setJokeId(joke.id);
        dialog.setAnswerTo("");
        dialog.setUsers(new ArrayList<>());
        // A null text and id open a new comment; a stored text with its comment id opens the edit
        // form.
        dialog.setEditedText(editText);
        dialog.setCommentId(commentId);
        dialog.setAnonymousMode(0);
        dialog.setListener(new AddCommentDialog.PublishListener() {
            public void onSuccess() { outcomes.add("success"); }
            public void onFailure(Throwable e) { outcomes.add(e.getMessage()); }
        });
        dialog.show(main.getSupportFragmentManager(), "AddComment");
        // The dialog's view exists only once the fragment transaction has run on the main looper,
        // so its fields are touched only after this wait.
        standIn.await("the dialog", () -> dialog.getView() != null);
        return dialog;
    }

    @Test
    public void commentWithAMentionIsPosted() {
        AddCommentDialog dialog = open(null, null);
        dialog.mentionsEditText.setText("Great one, @Bo");
        // The cursor goes to the end first so the mention is inserted after the typed text.
        dialog.mentionsEditText.setSelection(dialog.mentionsEditText.length());
        dialog.mentionsEditText.insertMention(new AddCommentDialog.UserSuggestion("BobBob", bob.id, null));
        dialog.getView().findViewById(R.id.acd_add).performClick();

        standIn.await("the result and the dialog closed", () -> !outcomes.isEmpty() && !dialog.isAdded());
        assertEquals(List.of("success"), outcomes);
        Store.Comment comment = standIn.store().comments.values().stream().filter(c -> c.jokeId.equals(joke.id)).findFirst().get();
        assertEquals(alice.id, comment.authorId);
        assertEquals(joke.id, comment.jokeId);
        // The server stores the mention as @user: with the user's id and an encoded part, the form
        // the edit test below starts from.
        assertEquals("stored in the form the app reads", "Great one,  @user:" + bob.id + ":Qm9iQm9i", comment.text);
        assertTrue(standIn.store().notifications.values().stream().anyMatch(n -> n.userId.equals(bob.id) && n.title.equals("Alice mentioned you")));
        assertFalse(comment.anonymous);
        assertFalse(Preferences.contains("user_cached_comment"));
    }

    @Test
    public void draftIsKeptOnBack_restored_andDroppedByCancel() {
        AddCommentDialog dialog = open(null, null);
        dialog.mentionsEditText.setText("Half a thought");
        // Cancelling the dialog, as Back does, saves the draft under user_cached_comment; the
        // acd_cancel button below deletes it instead and posts nothing.
        dialog.getDialog().cancel();
        standIn.await("the draft", () -> Preferences.contains("user_cached_comment"));

        AddCommentDialog again = open(null, null);
        assertEquals("Half a thought", again.mentionsEditText.getText().toString());
        again.getView().findViewById(R.id.acd_cancel).performClick();
        assertFalse(Preferences.contains("user_cached_comment"));
        assertTrue(standIn.store().comments.values().stream().noneMatch(c -> c.jokeId.equals(joke.id)));
    }

    @Test
    public void editSendsTheMentionsInTheirShortForm() {
        // Opening and dismissing a first dialog only runs open's set-up, so the users and the joke
        // exist before the comment is stored.
        open(null, null).dismiss();
        Store.Comment comment = MainScreenTest.comment(standIn.store(), joke.id, alice.id, "Hi @user:" + bob.id + ":Qm9iQm9i there");

        AddCommentDialog dialog = open(comment.text, comment.id);
        // The edit field shows the mention without its trailing encoded part, and sending must
        // restore the full form; the comment is the store's own object, so its text is checked
        // directly.
        assertEquals("Hi @user:" + bob.id + " there", dialog.mentionsEditText.getText().toString());
        dialog.getView().findViewById(R.id.acd_add).performClick();
        standIn.await("the result and the dialog closed", () -> !outcomes.isEmpty() && !dialog.isAdded());
        assertEquals(List.of("success"), outcomes);
        assertEquals("Hi @user:" + bob.id + ":Qm9iQm9i there", comment.text);
    }

    @Test
    public void forcedAnonymousCommentIsPostedAnonymously() {
        // This test builds its own user and MainActivity instead of calling open, since here the
        // dialog must come from the joke screen's add button.
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.Joke secret = MainScreenTest.joke(standIn.store(), alice.id, "Only anonymous comments here.");
        secret.anonymousCommentsOnly = true;
        // The saved preference says not anonymous, so a checked and disabled box shows that the
        // joke's anonymousCommentsOnly flag overrides it.
        Preferences.putBoolean("user_anonymous_comments", false); // unticked for an earlier comment
        MainActivity main = MainScreenTest.home(standIn, alice);
        main.replaceFragment(SingleJokePagerFragment.newInstance(secret.id, null), "J" + secret.id);
        standIn.await("the joke", () -> shows(main, secret.text));

        main.findViewById(R.id.joke_pager_add).performClick();
        // The joke screen shows the dialog under the tag AddComment; the wait needs both the
        // fragment and its view.
        standIn.await("the dialog", () -> main.getSupportFragmentManager().findFragmentByTag("AddComment") instanceof AddCommentDialog
                && main.getSupportFragmentManager().findFragmentByTag("AddComment").getView() != null);
        AddCommentDialog dialog = (AddCommentDialog) main.getSupportFragmentManager().findFragmentByTag("AddComment");
        CheckBox anonymous = dialog.getView().findViewById(R.id.acd_anonymous);
        assertTrue("checked", anonymous.isChecked());
        assertFalse("locked", anonymous.isEnabled());
        dialog.mentionsEditText.setText("Nobody knows it is me.");
        dialog.getView().findViewById(R.id.acd_add).performClick();

        standIn.await("the comment on the server", () -> standIn.store().comments.values().stream().anyMatch(c -> c.jokeId.equals(secret.id)));
        assertTrue("posted anonymously", standIn.store().comments.values().stream().filter(c -> c.jokeId.equals(secret.id)).findFirst().get().anonymous);
    }
}
