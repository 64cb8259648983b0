/*
 * Covers two flows that load from the API and then show a dialog. FollowedUsersDialog lists the
 * users alice follows, with a remove button per row and a name that opens the profile.
 * CategoryExcludeController shows the categories as a multi-choice list backed by the
 * "user_excluded_categories" preference. Each step clicks, waits for the store, adapter or
 * callback to reflect it, then asserts on the store, the preference or the main content fragment.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.core.Preferences;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import profile.ProfileFragment;
import standin.Store;

/** The followed-users dialog and the category exclusion of the joke previews (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class FollowedAndExcludedTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void followedUsersAreListed_removedOnes_andATapOpensTheProfile() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        Store.User carol = standIn.account("Carol", "carol@example.org", "secret3");
        alice.following.add(bob.id);
        alice.following.add(carol.id);
        MainActivity main = MainScreenTest.home(standIn, alice);

        FollowedUsersDialog dialog = new FollowedUsersDialog();
        dialog.show(main.getSupportFragmentManager(), "FollowedUsers");
        // The adapter exists only after the load finishes, so the await checks both that it is
        // there and that it holds two users.
        standIn.await("the followed users", () -> dialog.adapter != null && dialog.adapter.getItemCount() == 2);
        RecyclerView list = dialog.getView().findViewById(R.id.content);
        // View holders exist only after a layout pass; a 1000×2000 box fits both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The order of the two users is not fixed, so bob's position is chosen from the first
        // user's id.
        FollowedUsersDialog.UserViewHolder bobRow = (FollowedUsersDialog.UserViewHolder) list.findViewHolderForAdapterPosition(
                dialog.adapter.users.get(0).getUserId().equals(bob.id) ? 0 : 1);
        assertEquals("BobBob", bobRow.nameView.getText().toString());

        bobRow.removeButton.performClick();
        standIn.await("the removal", () -> dialog.adapter.getItemCount() == 1);
        assertFalse(alice.following.contains(bob.id));
        assertTrue(alice.following.contains(carol.id));

        // Laid out again so that position 0 now holds carol's holder after bob's removal.
        list.layout(0, 0, 1000, 2000);
        ((FollowedUsersDialog.UserViewHolder) list.findViewHolderForAdapterPosition(0)).nameView.performClick();
        standIn.await("Carol's profile", () -> MainScreenTest.content(main) instanceof ProfileFragment);
        // The profile is added under the tag "U" plus the user id, which shows whose profile
        // opened.
        assertEquals("U" + carol.id, MainScreenTest.content(main).getTag());
    }

    @Test
    public void excludedCategoriesAreSaved_andResetRemovesThem() {
        MainActivity main = MainScreenTest.home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        List<String> done = new ArrayList<>();
        // Category id "3" is excluded beforehand; it shows below as selected index 2, "School".
        Preferences.putStringSet("user_excluded_categories", Set.of("3"));

        new CategoryExcludeController(main, () -> done.add("done")).load();
        standIn.await("the categories", () -> standIn.dialog() instanceof MaterialDialog && ((MaterialDialog) standIn.dialog()).getItems() != null);
        MaterialDialog dialog = (MaterialDialog) standIn.dialog();
        assertEquals(List.of("Everyday", "Animals", "School", "Work", "Puns", "Announcements"), texts(dialog));
        assertEquals(List.of(2), List.of(dialog.getSelectedIndices()));
        // Indices 1 and 4 are saved as ids "2" and "5", one above each index, replacing the
        // earlier "3".
        dialog.setSelectedIndices(new Integer[]{1, 4});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("done", () -> done.size() == 1);
        assertEquals(Set.of("2", "5"), Preferences.getStringSet("user_excluded_categories", null));

        new CategoryExcludeController(main, () -> done.add("done")).load();
        // A new controller shows a new dialog; comparing with the first one keeps the await from
        // passing on the old dialog.
        standIn.await("the categories again", () -> standIn.dialog() != dialog && ((MaterialDialog) standIn.dialog()).getItems() != null);
        ((MaterialDialog) standIn.dialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        standIn.await("done", () -> done.size() == 2);
        // The reset removes the key entirely rather than storing an empty set.
        assertFalse(Preferences.contains("user_excluded_categories"));
    }

    /**
     * Copies the dialog's items to strings so they can equal a List<String>.
     */
    private static List<String> texts(MaterialDialog dialog) {
        List<String> texts = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) texts.add(item.toString());
        return texts;
    }
}
