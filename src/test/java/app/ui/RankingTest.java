/*
 * Robolectric test of the ranking screen. With a joke seeded for Bob, RankingFragment is opened
 * through Screens.open and its rankingItems are checked for a title row first, a type 6 spacer
 * last and Bob ranked above Alice. Bob's row is then read on screen, and its user button opens
 * ProfileFragment.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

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

/** Ranking (issue 7): the server's ranking as a title and one row per member; a member's button opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void rankingShowsMembersByPoints_memberButtonOpensProfile() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("Bob", "bob@example.org", "secret2");
        MainScreenTest.joke(standIn.store(), bob.id, "Knock knock.");

        MainActivity main = MainScreenTest.home(standIn, alice);
        RankingFragment fragment = Screens.open(standIn, main, new RankingFragment());
        // The type 6 spacer closes the list, so its presence means the ranking has loaded
        // completely.
        standIn.await("the end spacer", () -> fragment.adapter.hasItemOfType(6));
        List<CuddleItem> rows = fragment.rankingItems;
        assertEquals(5, rows.get(0).type);
        assertEquals("Best members", rows.get(0).title);
        assertEquals(6, rows.get(rows.size() - 1).type);
        // The value -1 marks a user who was not found. bobAt > 0 requires Bob to be present and
        // after the title row at 0, and aliceAt > bobAt requires Alice to be present below him.
        int bobAt = -1, aliceAt = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (bob.id.equals(rows.get(i).statsUserId)) bobAt = i;
            if (alice.id.equals(rows.get(i).statsUserId)) aliceAt = i;
        }
        assertTrue("Bob's joke puts him above Alice", bobAt > 0 && aliceAt > bobAt);

        RecyclerView list = fragment.getView().findViewById(R.id.frg_ranking_container);
        CuddleAdapter.PersonalStatsHolder first = (CuddleAdapter.PersonalStatsHolder) Screens.row(standIn, list, bobAt);
        assertEquals(rows.get(bobAt).rank, first.rankView.getText().toString());
        assertEquals("Bob", first.userButton.getText().toString());
        // With the single seeded joke, Bob's total is expected to read "10".
        assertEquals("10", first.totalValueView.getText().toString());

        first.userButton.performClick();
        standIn.await("Bob's profile", () -> MainScreenTest.content(main) instanceof ProfileFragment);
    }
}
