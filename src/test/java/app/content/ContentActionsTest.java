/*
 * Exercises ContentActions directly rather than through a screen. The first call of the joke
 * helper logs alice in, opens the home screen and builds a ContentActions on that activity and its
 * API, and the rest of the test reuses those three fields. Results come back through listener
 * callbacks that record into outcomes or a local list. Each step waits on those records before
 * asserting on the stored joke or comment. Dialogs are read through the rule's current dialog, and
 * comment-menu entries are clicked by their adapter item id.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.Comment;
import app.model.Joke;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** The joke and comment actions (issue 6): comment menu, delete and move a joke, the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ContentActionsTest {
    @Rule public final StandInRule standIn = new StandInRule();
    /**
     * Every OutcomeListener built by outcome() appends "success" or "failure" here, so the list's
     * order is the order of the callbacks.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Store.User alice;
    private MainActivity main;
    private ContentActions actions;

    /**
     * Sets up alice, main and actions lazily on the first call, so a test must create a joke
     * before it touches those fields. A null authorId makes alice the author.
     */
    private Store.Joke joke(String authorId, String text) {
        if (main == null) {
            alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
            main = MainScreenTest.home(standIn, alice);
            actions = new ContentActions(main, main.getApi());
        }
        return MainScreenTest.joke(standIn.store(), authorId == null ? alice.id : authorId, text);
    }

    private ContentActions.OutcomeListener outcome() {
        return new ContentActions.OutcomeListener() {
            public void onSuccess() { outcomes.add("success"); }
            public void onFailure() { outcomes.add("failure"); }
        };
    }

    /**
     * Waits until the rule's current dialog is a MaterialDialog that is showing, then returns it.
     */
    private MaterialDialog shown() {
        standIn.await("a dialog", () -> standIn.dialog() instanceof MaterialDialog && standIn.dialog().isShowing());
        return (MaterialDialog) standIn.dialog();
    }

    @Test
    public void commentMenuCopiesTheLinkAndDeletesAfterConfirming() {
        Store.Joke joke = joke(null, "A joke with a comment.");
        Store.Comment stored = MainScreenTest.comment(standIn.store(), joke.id, alice.id, "My comment");
        // Builds the app-side comment from the stored id and text, so the actions act on the
        // comment that is in the store.
        Comment comment = new Comment(stored.id, stored.text, "0", "0", null, null, null, 0, 0, true, true, false, false);
        List<Integer> deleted = new ArrayList<>();
        ContentActions.CommentActionListener listener = new ContentActions.CommentActionListener() {
            public void onEdit(Comment c) { }
            public void onAnswer(Comment c) { }
            public void onDeleted(int position) { deleted.add(position); }
            public void onFinished() { deleted.add(-1); }
        };

        // Position 4 is handed to the menu, which must pass it back unchanged to onDeleted.
        actions.showCommentMenu(new Joke(joke.id), comment, 4, main.getSupportFragmentManager(), listener);
        choose(shown(), 8);
        // The entry with code 8 is expected to put "@comment:" followed by the comment id on the
        // clipboard.
        assertEquals("@comment:" + stored.id, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // A second menu is shown for the delete step; shown() then waits for that dialog.
        actions.showCommentMenu(new Joke(joke.id), comment, 4, main.getSupportFragmentManager(), listener);
        // Code 3 first shows a confirmation; nothing is deleted until that dialog's positive
        // button is clicked.
        choose(shown(), 3);
        standIn.await("the confirmation", () -> standIn.dialog().isShowing());
        ((MaterialDialog) standIn.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("the deletion", () -> !deleted.isEmpty());
        // Exactly [4]: onDeleted got the position passed in, and onFinished, which would add -1,
        // had not run by the time the deletion was seen.
        assertEquals(List.of(4), deleted);
        assertTrue(stored.deleted);
    }

    /** Clicks the menu entry with this action code. */
    private void choose(MaterialDialog menu, long code) {
        // The adapter's item ids are the action codes, so matching by id keeps the test
        // independent of the entries' order.
        RecyclerView list = menu.getRecyclerView();
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getId() == code) {
                // Measures and lays out a tall box so the RecyclerView creates view holders for
                // the entries; without a layout pass findViewHolderForAdapterPosition returns
                // null.
                list.measure(0, 0);
                list.layout(0, 0, 1000, 5000);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        // Reached only when no entry has that id.
        throw new AssertionError("no menu entry " + code);
    }

    @Test
    public void ownJokeIsDeleted_anothersIsRefused() {
        Store.Joke own = joke(null, "Mine.");
        Store.Joke other = joke(standIn.account("BobBob", "bob@example.org", "secret2").id, "Bob's.");
        // mod is false here, so the second delete is made by a user without that flag, on someone
        // else's joke.
        alice.mod = false;
        actions.deleteJoke(new Joke(own.id), outcome());
        // Each delete is awaited before the next one starts, which fixes the order of the two
        // outcomes.
        standIn.await("the result", () -> outcomes.size() == 1);
        actions.deleteJoke(new Joke(other.id), outcome());
        standIn.await("the result", () -> outcomes.size() == 2);
        assertEquals(List.of("success", "failure"), outcomes);
        assertTrue(own.deleted);
        assertFalse(other.deleted);
    }

    @Test
    public void jokeIsMovedToTheChosenCategory() {
        Store.Joke joke = joke(null, "A work joke in the wrong place.");
        actions.showMoveDialog(new Joke(joke.id), outcome());
        MaterialDialog dialog = shown();
        assertEquals("Category", dialog.getTitleView().getText().toString());
        // Item index 3 is "Work"; choosing it stores catId "4" below, one above the index in this
        // case.
        assertEquals("Work", dialog.getItems().get(3).toString());
        dialog.setSelectedIndex(3);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("the result", () -> !outcomes.isEmpty());
        assertEquals(List.of("success"), outcomes);
        assertEquals("4", joke.catId);
    }

    @Test
    public void shareSheetSharesAPicture_longJokesOfferNone() {
        Store.Joke joke = joke(null, "A short joke to share.");
        actions.showShareMenu(new Joke(joke.id, joke.text, "1", "Everyday", "0", "0", "0", 0), main);
        // The share sheet's items sit in a GridView inside the dialog's window, found by walking
        // the decor view.
        GridView sheet = grid(standIn.dialog().getWindow().getDecorView());
        assertEquals(R.id.menu_share_image, ((MenuItem) sheet.getAdapter().getItem(0)).getItemId());
        // Clicking position 0 runs the share-image action; the started intent is a chooser whose
        // EXTRA_INTENT holds the share intent itself.
        sheet.performItemClick(null, 0, 0);
        Intent share = standIn.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The picture is handed out through the app's content provider authority, and the JPEG is
        // written under images/ in the external cache directory.
        assertEquals("de.quatanor.provider", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(new File(main.getExternalCacheDir(), "images/share.jpg").length() > 0);

        // 501 NUL chars turned into 'x' give a 501-character text; for it the first entry is the
        // link share, so no picture is offered.
        actions.showShareMenu(new Joke(joke.id, new String(new char[501]).replace('\0', 'x'), "1", "Everyday", "0", "0", "0", 0), main);
        assertEquals(R.id.menu_share_link, ((MenuItem) grid(standIn.dialog().getWindow().getDecorView()).getAdapter().getItem(0)).getItemId());
    }

    /**
     * Depth-first search that returns the first GridView in the tree, or null when there is none.
     */
    private static GridView grid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
