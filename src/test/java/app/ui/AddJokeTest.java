/*
 * One Robolectric test walks through adding a joke. It stores a draft in Alice's settings, opens
 * the category tabs for category "3" ("School") and taps their add button. It then checks that the
 * editor selects that category and shows the draft. Sending posts the joke under category 3 and
 * clears the editor. Sending the same text again brings up an "Already posted" dialog: its
 * positive button posts a second copy, and its negative button posts nothing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Category tabs and add joke (issue 7): the tabs' add button opens the editor on that category with the saved draft; send posts it. */
@RunWith(RobolectricTestRunner.class)
public class AddJokeTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void addButtonOpensEditorOnTheCategoryWithTheDraft_sendPostsAtOnce_theSameJokeAgainAfterConfirming() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        // The "save_joke" setting is the draft that the editor is expected to fill in.
        alice.settings.put("save_joke", "My saved draft");
        MainActivity main = MainScreenTest.home(standIn, alice);
        CategoryTabsFragment tabs = new CategoryTabsFragment();
        // The id "3" and the query "School" must stay paired: the test expects the spinner to
        // select "School" and the stored joke to carry catId "3".
        tabs.setCategory("3");
        tabs.setQuery("School");
        Screens.open(standIn, main, tabs);

        tabs.addButton.performClick();
        standIn.await("the editor", () -> MainScreenTest.content(main) instanceof AddJokeFragment && MainScreenTest.content(main).getView() != null);
        View editorView = MainScreenTest.content(main).getView();
        Spinner categories = editorView.findViewById(R.id.aj_category);
        TextView editor = editorView.findViewById(R.id.aj_editor);
        // The selected category is checked only after the categories have loaded and send is
        // enabled.
        standIn.await("the categories", () -> categories.getCount() > 0 && editorView.findViewById(R.id.aj_send).isEnabled());
        assertEquals("the tab's category is chosen", "School", ((CategoryItem) categories.getSelectedItem()).getName());
        assertEquals("My saved draft", editor.getText().toString());

        editor.setText("Why did the pupil eat his homework? The teacher said it was a piece of cake.");
        editorView.findViewById(R.id.aj_send).performClick();
        // The posted joke is found by Alice's author id, not by its text.
        standIn.await("the joke on the server", () -> standIn.store().jokes.values().stream().anyMatch(j -> alice.id.equals(j.authorId)));
        Store.Joke joke = standIn.store().jokes.values().stream().filter(j -> alice.id.equals(j.authorId)).findFirst().get();
        assertEquals("3", joke.catId);
        assertTrue(joke.text.startsWith("Why did the pupil"));
        // The editor clearing is taken as the sign that the send finished.
        standIn.await("the editor cleared", () -> editor.getText().length() == 0);

        // Sending the identical text again is what triggers the "Already posted" check.
        editor.setText(joke.text);
        editorView.findViewById(R.id.aj_send).performClick();
        standIn.awaitDialog("Already posted").getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("the second copy on the server", () -> standIn.store().jokes.values().stream().filter(j -> joke.text.equals(j.text)).count() == 2);
        // Send must be enabled again, or the third attempt below could not be tapped.
        standIn.await("the editor cleared and usable", () -> editor.getText().length() == 0 && editorView.findViewById(R.id.aj_send).isEnabled());

        editor.setText(joke.text);
        editorView.findViewById(R.id.aj_send).performClick();
        standIn.awaitDialog("Already posted").getActionButton(DialogAction.NEGATIVE).performClick();
        // The count is checked right after the negative click. It must still be 2.
        assertEquals("asked again, not posted a third time", 2, standIn.store().jokes.values().stream().filter(j -> joke.text.equals(j.text)).count());
    }
}
