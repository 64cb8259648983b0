/*
 * Robolectric tests of the about section, driven through the main activity. The first test opens
 * the overview from the drawer, opens the FAQ card's detail dialog and closes it. It then opens
 * the team dialog and taps a user row, which must show that user's profile and close the dialog.
 * The second test shows a detail dialog for key 99, whose loading must fail, and expects the
 * dialog to close itself.
 */
package app.about;

import static de.quatanor.Screens.row;
import static de.quatanor.Screens.shows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import profile.ProfileFragment;
import standin.Store;

/** Issue 8, about: the overview cards, a topic's details, the team's user rows, a failed detail. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * Returns no texts while the fragment or its dialog doesn't exist yet, so await predicates can
     * poll before the dialog appears.
     */
    private List<String> dialogTexts(String tag, MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || dialog.getDialog() == null ? List.of() : StandInRule.visibleTexts(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    public void overviewCardsOpenTheirDetails_teamUserOpensTheProfile() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        MainActivity main = MainScreenTest.home(standIn, alice);
        // The test relies on drawer item 10 leading to the overview, which the next wait confirms.
        main.drawer.setSelection(10L, true);
        standIn.await("the overview cards", () -> MainScreenTest.content(main) instanceof AboutOverviewFragment
                && shows(main, "FAQ") && shows(main, "Questions and answers") && shows(main, "Team"));

        row(main, "FAQ").findViewById(R.id.about_overview_button).performClick();
        standIn.await("the FAQ text", () -> dialogTexts("a2", main).stream().anyMatch(t -> t.contains("Open a category and tap the plus button.")));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("a2")).dismiss();

        row(main, "Team").performClick();
        // The team dialog is looked up under tag a1, the FAQ detail under a2.
        standIn.await("the team's user row", () -> dialogTexts("a1", main).contains("Alice"));
        DialogFragment team = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("a1");
        // The user row lives in the dialog's own window, so it is searched there rather than in
        // the activity.
        row(team.getDialog().getWindow().getDecorView(), "Alice").performClick();
        standIn.await("Alice's profile", () -> MainScreenTest.content(main) instanceof ProfileFragment);
        assertNull("the dialog closed", main.getSupportFragmentManager().findFragmentByTag("a1"));
    }

    @Test
    public void failedDetailClosesItsDialog() {
        MainActivity main = MainScreenTest.home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        AboutDetailDialog dialog = new AboutDetailDialog();
        dialog.setDetailKey("99");
        dialog.show(main.getSupportFragmentManager(), "a99");
        standIn.await("the dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("a99") == null);
        // Checks every fragment, not just tag a99, so no detail dialog is left under another tag.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AboutDetailDialog));
    }
}
