/*
 * One Robolectric test covers the cuddles screen. Bob, Carol and Dave each send Alice a request,
 * and a chart day from a month earlier is cached before the fragment opens. The test checks the
 * item types in order, the merged chart history and the text of the first card. It then taps Bob's
 * card to cuddle back, marks Dave's as seen only, and uses the back-all button for Carol. The
 * store's cuddle flags and reverse cuddles are checked after each step.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.cache.CuddleChartCache;
import app.model2.CuddleHistory;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Cuddles (issue 7): requests, personal and global stats from the server; cuddle back one, mark one seen, back all. */
@RunWith(RobolectricTestRunner.class)
public class CuddleTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * This puts a cuddle with a fresh store id into the store and returns it, so the test can
     * watch its seen and back flags change.
     */
    private Store.Cuddle cuddle(Store.User from, Store.User to) {
        Store.Cuddle cuddle = new Store.Cuddle();
        cuddle.id = standIn.store().id();
        cuddle.from = from.id;
        cuddle.to = to.id;
        standIn.store().cuddles.put(cuddle.id, cuddle);
        return cuddle;
    }

    /**
     * This tells a real cuddle back, which creates a reverse cuddle, apart from only marking a
     * request as seen.
     */
    private boolean cuddled(Store.User from, Store.User to) {
        return standIn.store().cuddles.values().stream().anyMatch(c -> c.from.equals(from.id) && c.to.equals(to.id));
    }

    @Test
    public void requestsAndStatsShown_tapCuddlesBack_seenOnlyMarks_backAllCuddlesTheRest() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("Bob", "bob@example.org", "secret2");
        Store.User carol = standIn.account("Carol", "carol@example.org", "secret3");
        Store.User dave = standIn.account("Dave", "dave@example.org", "secret4");
        // The requests are created in the order Bob, Carol, Dave, which is the order their cards
        // are expected to appear in.
        Store.Cuddle fromBob = cuddle(bob, alice), fromCarol = cuddle(carol, alice), fromDave = cuddle(dave, alice);
        MainActivity main = MainScreenTest.home(standIn, alice);
        // The chart stored by an earlier visit ends on today's day number a month back.
        CuddleHistory stored = new CuddleHistory();
        stored.setTimestamp(Screens.sameDayEarlierMonth());
        stored.setCount(2);
        // The chart is cached before the fragment opens, so the fragment finds it when it loads.
        new CuddleChartCache(main).saveChartItems(List.of(stored));
        CuddleFragment fragment = Screens.open(standIn, main, new CuddleFragment());
        // Type 6 is the end spacer. Waiting for it means the whole list has been built.
        standIn.await("the end spacer", () -> fragment.adapter.hasItemOfType(6));
        // The chart item (type 8) must hold eight entries, and the stored timestamp must be one of
        // them.
        assertTrue("the stored day kept beside the server's week", fragment.cuddleItems.stream().anyMatch(i -> i.type == 8
                && i.history.size() == 8 && i.history.stream().anyMatch(h -> stored.getTimestamp().equals(h.getTimestamp()))));

        List<Integer> types = new ArrayList<>();
        for (CuddleItem item : fragment.cuddleItems) types.add(item.type);
        // The expected order is type 4, then the three request cards of type 1 (Bob, Carol, Dave),
        // then type 5.
        assertEquals(List.of(4, 1, 1, 1, 5), types.subList(0, 5));
        assertTrue("personal and global stats rows: " + types, types.contains(2) && types.contains(3));
        CuddleItem first = fragment.cuddleItems.get(1);
        assertEquals("Bob", first.name);
        assertTrue(first.info, first.info.startsWith("Bob cuddled you on "));

        RecyclerView list = fragment.getView().findViewById(R.id.frg_cuddle_recycler);
        // Tapping Bob's card must mark his cuddle as seen and back, and must create a cuddle from
        // Alice to Bob.
        Screens.row(standIn, list, 1).itemView.performClick();
        standIn.await("Bob cuddled back", () -> fromBob.seen && fromBob.back && cuddled(alice, bob));
        standIn.await("the card removed", () -> fragment.cuddleItems.stream().filter(i -> i.type == 1).count() == 2);
        assertTrue(!fromCarol.seen);

        ((CuddleAdapter.CardHolder) Screens.row(standIn, list, 2)).seenButton.performClick();
        // With Bob's card gone, row 1 is Carol's card and row 2 is Dave's. Marking as seen needs
        // the confirmation dialog to be accepted.
        standIn.awaitDialog(main.getString(R.string.code_cuddle_seen_confirmation_title)).getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("Dave's cuddle seen", () -> fromDave.seen);
        // Dave's cuddle is only seen: its back flag stays false and no reverse cuddle is created.
        assertTrue("seen is no cuddle back", !fromDave.back && !cuddled(alice, dave));
        standIn.await("the card removed", () -> fragment.cuddleItems.stream().filter(i -> i.type == 1).count() == 1);

        ((CuddleAdapter.BackButtonHolder) Screens.row(standIn, list, 0)).backButton.performClick();
        // Row 0 holds the back-all button, and only Carol's request is left to cuddle back.
        standIn.await("Carol cuddled back", () -> fromCarol.seen && fromCarol.back && cuddled(alice, carol));
        // Once no requests remain, the list starts with the type 5 item.
        standIn.await("the requests removed", () -> fragment.cuddleItems.get(0).type == 5);
    }
}
