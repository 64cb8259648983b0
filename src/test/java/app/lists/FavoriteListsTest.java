/*
 * Drives the favourite-list screens of the main activity. start() logs alice in, adds bob as a
 * second account and opens home; the list helper seeds lists straight into the store. The tests
 * then click rows, context menus and bottom-sheet entries, and wait on visible texts and store
 * fields. Rows are found by the texts they show in the content RecyclerView, bottom-sheet items by
 * title in the sheet's GridView, and list dialogs by their fragment tag. Each test calls start()
 * first, since main, alice and bob are set only there.
 */
package app.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.kennyc.bottomsheet.BottomSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.model.ItemType;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Favourite lists (issue 9): the overview, a list's entries, create, edit, access, delete, add to a list, remove an entry. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListsTest {
    @Rule public final StandInRule standIn = new StandInRule();

    private MainActivity main;
    private Store.User alice, bob;

    /**
     * Each entry is a three-string array: a fresh entry id, the list type and the item id. The
     * description starts empty and access is stored as given.
     */
    private Store.FavList list(Store.User owner, String type, String name, String access, String... items) {
        Store.FavList list = new Store.FavList();
        list.id = standIn.store().id();
        list.ownerId = owner.id;
        list.type = type;
        list.name = name;
        list.description = "";
        list.access = access;
        for (String item : items) list.entries.add(new String[]{standIn.store().id(), type, item});
        standIn.store().lists.put(list.id, list);
        return list;
    }

    private void start() {
        alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        bob = standIn.account("BobBob", "bob@example.org", "secret2");
        main = MainScreenTest.home(standIn, alice);
    }

    /**
     * Only visible texts count, so hidden views never satisfy a search.
     */
    private List<String> texts(View view) {
        return StandInRule.visibleTexts(view);
    }

    private void awaitText(String text) {
        // Searches the whole content area, so the text may be in any row or label there.
        standIn.await("\"" + text + "\" on screen", () -> texts(main.findViewById(R.id.main_content)).contains(text));
    }

    /** The list row (its root view) that shows this text. */
    private View row(String text) {
        // Only attached children are searched, so a row that is not laid out is not found and the
        // method throws.
        RecyclerView rows = main.findViewById(R.id.main_content).findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Returns the drawable resource id the access icon was created from, read through
     * Robolectric's shadow.
     */
    private int accessIcon(String list) {
        return shadowOf(((ImageView) row(list).findViewById(R.id.access_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Picks the item with this title in the bottom sheet showing last. */
    private void pick(String title) {
        // The rule's current dialog must be a showing BottomSheet, so the sheet opened last is the
        // one searched.
        standIn.await("a bottom sheet", () -> standIn.dialog() instanceof BottomSheet && standIn.dialog().isShowing());
        GridView grid = find(standIn.dialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            // contentEquals compares the title CharSequence without converting it to a String.
            if (title.contentEquals(((android.view.MenuItem) grid.getItemAtPosition(i)).getTitle())) {
                // Clicks with no view, position i and id i, which runs the sheet's item listener.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the sheet has no " + title);
    }

    /**
     * Depth-first search returning the first view of that type in tree order, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fills in the list dialog showing under this tag and saves it. */
    private void save(String tag, String name) {
        // Waits until the dialog fragment has a view, because its inputs are reached through
        // getView().
        standIn.await("the list dialog", () -> main.getSupportFragmentManager().findFragmentByTag(tag) instanceof EditListDialog
                && ((EditListDialog) main.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
        // Sets the name and "about " plus the name as description, then clicks OK; the
        // created-list check relies on that description.
        View view = ((EditListDialog) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((TextInputEditText) view.findViewById(R.id.list_title)).setText(name);
        ((TextInputEditText) view.findViewById(R.id.list_description)).setText("about " + name);
        view.findViewById(R.id.ok).performClick();
    }

    @Test
    public void overviewOpensAList_entryIsRemoved() {
        start();
        Store.Joke joke = MainScreenTest.joke(standIn.store(), bob.id, "A joke about cats.");
        Store.FavList best = list(alice, "joke", "Best jokes", "0", joke.id);
        // Drawer item 8 is expected to open the lists overview.
        main.drawer.setSelection(8L, true);
        awaitText("Best jokes");
        // The end-reached message shows once the overview has loaded all lists.
        assertTrue(texts(main.findViewById(R.id.main_content)).contains(main.getString(R.string.code_lists_end_reached_message)));

        row("Best jokes").performClick();
        // A list's entries open under the tag "FavList" plus the list id.
        standIn.await("the list's entries", () -> ("FavList" + best.id).equals(MainScreenTest.content(main).getTag()));
        awaitText("A joke about cats.");
        row("A joke about cats.").findViewById(R.id.dots).performClick();
        pick(main.getString(R.string.code_lists_delete_item_action));
        // Both the store and the screen must drop the entry.
        standIn.await("the entry removed", () -> best.entries.isEmpty()
                && !texts(main.findViewById(R.id.main_content)).contains("A joke about cats."));
    }

    @Test
    public void listIsCreatedEditedMadePublicAndDeleted() {
        start();
        main.drawer.setSelection(8L, true);
        standIn.await("the lists screen", () -> MainScreenTest.content(main) instanceof FavoriteListFragment);
        main.findViewById(R.id.add).performClick();
        pick(main.getString(R.string.code_lists_add_list_type_comment));
        save("CreateListDialog", "Quotes");
        awaitText("Quotes");
        // The store had no lists before, so its first value is the list just created.
        Store.FavList quotes = standIn.store().lists.values().iterator().next();
        // A new list is stored as private, access "0", with the type picked in the sheet.
        assertEquals(List.of(alice.id, "comment", "Quotes", "about Quotes", "0"), List.of(quotes.ownerId, quotes.type, quotes.name, quotes.description, quotes.access));

        row("Quotes").findViewById(R.id.context_menu).performClick();
        pick(main.getString(R.string.code_list_card_menu_edit));
        // Editing shows the dialog under the tag "EditList"; creating used "CreateListDialog".
        save("EditList", "Sayings");
        awaitText("Sayings");
        assertEquals("Sayings", quotes.name);

        row("Sayings").findViewById(R.id.context_menu).performClick();
        pick(main.getString(R.string.code_list_card_menu_make_public));
        // Making the list public sets access "1" and puts the earth icon on its row.
        standIn.await("the list made public", () -> "1".equals(quotes.access) && accessIcon("Sayings") == R.drawable.ic_earth);

        row("Sayings").findViewById(R.id.context_menu).performClick();
        pick(main.getString(R.string.code_list_card_menu_delete));
        // Deleting needs the confirmation dialog's positive button.
        standIn.awaitDialog(main.getString(R.string.code_lists_confirm_delete_title)).getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("the list deleted", () -> standIn.store().lists.isEmpty()
                && !texts(main.findViewById(R.id.main_content)).contains("Sayings"));

        // Leaving the app before a new list is answered closes nothing on the gone screen.
        main.findViewById(R.id.add).performClick();
        pick(main.getString(R.string.code_lists_add_list_type_comment));
        // Saves while the activity is left as the request runs on the named completion thread; the
        // new list must still reach the store.
        standIn.leaveWhileRequestRuns(main, "app.api.ApiClient2$CompletionThread", () -> save("CreateListDialog", "Later"));
        assertEquals("Later", standIn.store().lists.values().iterator().next().name);
    }

    @Test
    public void anothersListsAreReadOnly() {
        start();
        Store.Joke joke = MainScreenTest.joke(standIn.store(), bob.id, "A joke about dogs.");
        Store.FavList shared = list(bob, "joke", "Bob's public list", "1", joke.id);
        list(bob, "joke", "Bob's private list", "0");
        // Opens bob's overview directly, under the tag "FavListOverview" plus bob's id.
        main.replaceFragment(FavoriteListFragment.newInstance(1, bob.id), "FavListOverview" + bob.id);
        awaitText("Bob's public list");
        // Bob's private list must not be shown to alice.
        assertFalse(texts(main.findViewById(R.id.main_content)).contains("Bob's private list"));

        row("Bob's public list").findViewById(R.id.context_menu).performClick();
        standIn.await("the sheet", () -> standIn.dialog() instanceof BottomSheet && standIn.dialog().isShowing());
        GridView grid = find(standIn.dialog().getWindow().getDecorView(), GridView.class);
        // The count is checked: a read-only list's menu has a single entry.
        assertEquals("a read-only list offers only its link", 1, grid.getCount());
        pick(main.getString(R.string.code_list_card_menu_copy_link));

        row("Bob's public list").performClick();
        awaitText("A joke about dogs.");
        row("A joke about dogs.").findViewById(R.id.dots).performClick();
        standIn.await("the sheet", () -> standIn.dialog() instanceof BottomSheet && standIn.dialog().isShowing());
        // The entry menu of someone else's list shows the "no options" text.
        assertTrue(texts(standIn.dialog().getWindow().getDecorView()).contains(main.getString(R.string.code_lists_no_options_available)));
        // Nothing in this flow changed bob's list.
        assertEquals(1, shared.entries.size());
    }

    @Test
    public void jokeIsAddedToOneOfTheOwnJokeLists_twiceIsRefused() {
        start();
        Store.Joke joke = MainScreenTest.joke(standIn.store(), bob.id, "A joke about birds.");
        Store.FavList best = list(alice, "joke", "Best jokes", "0");
        list(alice, "comment", "Quotes", "0");
        // The dialog is opened twice for the same joke; the first pick adds it, and the second
        // must be refused.
        for (int attempt = 0; attempt < 2; attempt++) {
            new AddToListDialog(main, ItemType.TYPE_JOKES, joke.id, ItemType.TYPE_JOKES).loadLists();
            MaterialDialog dialog = standIn.awaitDialog(main.getString(R.string.code_lists_add_dialog_title));
            RecyclerView rows = dialog.getRecyclerView();
            standIn.await("the lists in the dialog", () -> rows.getChildCount() > 0);
            assertTrue(texts(rows.getChildAt(0)).contains("Best jokes"));
            // The comment list "Quotes" is not offered for a joke, so only one row is there.
            assertEquals("only the own joke lists are offered", 1, rows.getAdapter().getItemCount());
            rows.getChildAt(0).performClick();
            // The entry's third string is the item id.
            if (attempt == 0) standIn.await("the entry added", () -> best.entries.size() == 1 && best.entries.get(0)[2].equals(joke.id));
        }
        // The second pick shows the error dialog instead of adding the joke again.
        standIn.awaitDialog(main.getString(R.string.code_error));
        assertEquals(1, best.entries.size());
    }
}
