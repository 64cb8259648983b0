/*
 * Robolectric tests of the sponsoring screen. Each test logs Alice in, opens the screen from the
 * drawer and waits until the adapter holds the status header and the product tiles. The first test
 * runs the billing flow twice: once with no test purchase, where it must end as cancelled, and
 * once with a purchased one that the server refuses, where Alice's state must stay "0". The second
 * test taps the rank buttons in the header, then rebinds the header directly to check that binding
 * never fires the selection listener. BillingClient.testPurchase is static state shared by all
 * tests, so it is reset after each one.
 */
package app.sponsoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Sponsoring (issue 9): status and products load; a purchase the server refuses stays unpaid; an unpaid rank is refused. */
@RunWith(RobolectricTestRunner.class)
public class SponsoringTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * Both fields are set by open(), so each test calls open() before using them.
     */
    private MainActivity main;
    private Store.User alice;

    @After
    public void noPurchaseLeft() {
        // The field is static, so a purchase set in one test would otherwise leak into the next
        // test's billing flow.
        BillingClient.testPurchase = null;
    }

    private RecyclerView open() {
        alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        // The first test later expects some visible text to contain "10".
        MainScreenTest.joke(standIn.store(), alice.id, "A joke worth ten points.");
        main = MainScreenTest.home(standIn, alice);
        // Selecting drawer identifier 13 opens the sponsoring screen, which the following wait
        // checks by type.
        main.drawer.setSelection(13L, true);
        // This waits for both the fragment and its view, because the next line casts that view to
        // a RecyclerView.
        standIn.await("the sponsoring screen", () -> MainScreenTest.content(main) instanceof SponsoringFragment
                && MainScreenTest.content(main).getView() != null);
        RecyclerView rows = (RecyclerView) MainScreenTest.content(main).getView();
        java.util.List<AdapterItem> items = ((SponsoringAdapter) rows.getAdapter()).items;
        // This waits for the complete list: 11 items, with the status item first and exactly three
        // category headers. A list that has only partly loaded keeps the wait going instead of
        // failing the assertions later.
        standIn.await("the status and the single, monthly and yearly tiles", () -> items.size() == 11 && items.get(0) instanceof StatusItem
                && items.stream().filter(i -> i instanceof CategoryItem).count() == 3);
        return rows;
    }

    /**
     * This reads texts from the whole decor view, so snackbar messages count as well as the list
     * rows.
     */
    private java.util.List<String> snackbarOrScreen() {
        return StandInRule.visibleTexts(main.getWindow().getDecorView());
    }

    /**
     * The tap goes to the first product whose SKU starts with "donation_single". If no such tile
     * exists, the method throws an AssertionError.
     */
    private void tapFirstSingleDonation(RecyclerView rows) {
        java.util.List<AdapterItem> items = ((SponsoringAdapter) rows.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof SponsoringItem && ((SponsoringItem) items.get(i)).getSkuDetails().getSku().startsWith("donation_single")) {
                rows.scrollToPosition(i);
                // The always-true wait gives pending work a turn after scrolling. Without it, the
                // view holder at that position could still be missing.
                standIn.await("the tile", () -> true);
                rows.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no single donation tile");
    }

    @Test
    public void productsLoad_cancelledFlowAndRefusedPurchaseCreditNothing() {
        RecyclerView rows = open();
        assertTrue(snackbarOrScreen().contains(main.getString(R.string.code_sponsoring_category_single)));
        assertTrue(snackbarOrScreen().contains(main.getString(R.string.code_sponsoring_quantity_single)));
        assertTrue(snackbarOrScreen().stream().anyMatch(t -> t.contains("10")));

        // With no test purchase set, this tap is expected to end with the cancelled message.
        tapFirstSingleDonation(rows);
        standIn.await("the cancelled message", () -> snackbarOrScreen().contains(main.getString(R.string.code_sponsoring_cancelled)));

        // The purchase is marked as purchased. Its refused verification must show a dialog whose
        // text contains the order id "GPA.1234-5678" but not the token "purchase-token-1".
        BillingClient.testPurchase = new Purchase("GPA.1234-5678", "donation_single_1", "purchase-token-1", Purchase.PurchaseState.PURCHASED, false);
        tapFirstSingleDonation(rows);
        MaterialDialog failed = standIn.awaitDialog(main.getString(R.string.code_sponsoring_verify_failed_title));
        String message = failed.getContentView().getText().toString();
        assertTrue(message, message.contains("GPA.1234-5678"));
        assertFalse(message, message.contains("purchase-token-1"));
        assertEquals("0", alice.state);
    }

    @Test
    public void unpaidRankIsRefused_defaultRankIsAccepted() {
        RecyclerView rows = open();
        // Child 0 is the status header. The plus-sponsor rank is expected to be refused for Alice,
        // and the default rank then succeeds.
        rows.getChildAt(0).findViewById(R.id.rank_plus_sponsor).performClick();
        standIn.await("the refusal", () -> snackbarOrScreen().contains("Operation failed."));
        rows.getChildAt(0).findViewById(R.id.rank_default).performClick();
        standIn.await("the success", () -> snackbarOrScreen().contains(main.getString(R.string.code_sponsoring_rank_update_success)));

        // A status refresh rebinds the header with the server's rank: that is no choice of the user's.
        int[] selections = {0};
        // The one-element array lets the lambdas count calls. Binding twice with different ranks
        // must leave the count at 0.
        StatusViewHolder header = (StatusViewHolder) rows.getChildViewHolder(rows.getChildAt(0));
        header.bind(new StatusItem("5", "", StatusItem.Rank.SPONSOR, (position, item, rank) -> selections[0]++));
        header.bind(new StatusItem("9", "", StatusItem.Rank.PLUS_SPONSOR, (position, item, rank) -> selections[0]++));
        assertEquals(0, selections[0]);
    }
}
