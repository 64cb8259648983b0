/*
 * Exercises the moderation screens against the Store served through StandInRule. Each test puts
 * reports, jokes and comments directly into the store and opens the drawer's Moderation entry to
 * reach the category list. From there, taps lead into further ProviderListFragment instances, told
 * apart by their provider argument: categories, overview, details, confirm and removed. The tests
 * check both the shown cards and the store fields that the app's requests change. The helpers at
 * the end find items in a fragment's adapter by predicate, scroll to them and wait for their
 * holders, so every check runs only after the asynchronous load has delivered the matching row.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.comment.SingleJokeFragment;
import app.comment.SingleJokePagerFragment;
import app.feed.holder.ActionMessageViewHolder;
import app.feed.holder.ReportCardViewHolder;
import app.feed.holder.ReportViewHolder;
import app.ui.providers.ProviderListFragment;
import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.StandInRule;
import listitems.ActionMessageItem;
import listitems.ButtonsItem;
import listitems.CategoryItem;
import listitems.ConfirmCardItem;
import listitems.JokeCardItem;
import listitems.ListItem;
import listitems.ReportCardItem;
import listitems.UserCardItem;
import profile.ProfileFragment;
import standin.Store;

/** The moderation lists (issue 10): MainActivity's "Moderation" entry, the presenters and the cards they show. */
@RunWith(RobolectricTestRunner.class)
public class ModerationListsTest {
    @Rule public final StandInRule standIn = new StandInRule();
    /**
     * Incremented once per test, so each test's two accounts get distinct names and emails, for
     * example ModBob1 and then ModBob2.
     */
    private static int accounts;
    private Store store;
    private Store.User me, bob;
    private MainActivity main;

    @Before
    public void moderatorAndAuthor() {
        store = standIn.store();
        store.reports.clear(); // each test arranges the reports it lists
        int n = ++accounts;
        // bob files every report and writes every joke; me is the logged-in user and is made a
        // moderator on the next lines.
        bob = standIn.account("ModBob" + n, "modbob" + n + "@example.org", "secret5");
        me = standIn.loggedIn("ModMona" + n, "modmona" + n + "@example.org", "secret4");
        me.mod = true;
        standIn.launch(standIn.launcherIntent());
        // The launcher intent starts first, and the activity it starts next is launched as main.
        main = standIn.launch(standIn.nextStarted());
    }

    @Test
    public void categoriesOpenTheReportsOfAKind_aTapRatesAReport() {
        Store.Report report = report("joke", joke().id, "Not funny");
        ProviderListFragment categories = openModeration();
        // The category list has five CategoryItem rows; the confirm, reported jokes, reported
        // users and removed entries are among them.
        assertEquals(5, count(categories, i -> i instanceof CategoryItem));
        // The single report arranged above is counted as "1 open" on its category.
        assertTrue(StandInRule.visibleTexts(row(categories, categoryNamed("Reported jokes")).itemView).contains("1 open"));

        row(categories, categoryNamed("Reported jokes")).itemView.performClick();
        ProviderListFragment reports = shownList(categories);
        assertEquals("overview", reports.getArguments().getString("provider"));
        // The category tap opens the overview provider with cat_id "joke", the same value as
        // report.type.
        assertEquals("joke", reports.getArguments().getString("cat_id"));
        Predicate<ListItem> card = reportCard(report);
        ReportCardViewHolder holder = (ReportCardViewHolder) row(reports, card);
        assertEquals("Not funny", holder.content.getText().toString());
        List<String> drawn = new ArrayList<>();
        // This Canvas subclass records every drawText call, so the test learns which text the
        // avatar view paints without rendering pixels.
        holder.itemView.findViewById(R.id.image).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // The reporter's first two letters are drawn, e.g. "Mo" for ModBob1.
        assertEquals("the reporter's letter avatar is drawn", List.of(bob.name.substring(0, 2)), drawn);

        holder.accept.performClick();
        // Waiting on report.approvals shows that the rating reached the store; the card text is
        // awaited separately because the UI updates only after the response.
        standIn.await("the rating on the server", () -> report.approvals == 1);
        // row is called again because rebinding after the update may replace the holder.
        standIn.await("the new count on the card", () -> "1 approvals".equals(((ReportCardViewHolder) row(reports, card)).approvals.getText().toString()));
        assertTrue("a rated card can be rated again", ((ReportCardViewHolder) row(reports, card)).accept.isEnabled());

        ((ReportCardViewHolder) row(reports, card)).openObject.performClick();
        ProviderListFragment details = shownList(reports);
        assertEquals("details", details.getArguments().getString("provider"));
        // The details provider lists the reported joke as a JokeCardItem.
        row(details, i -> i instanceof JokeCardItem);
    }

    @Test
    public void confirmCardDecidesTheReport_sendsTheCommentAndLoadsTheNextCandidate() {
        Store.Joke joke = joke();
        // Three rated reports are arranged so that another candidate is still left after the first
        // one is decided.
        Store.Report first = rated(report("joke", joke.id, "Offensive"));
        rated(report("joke", joke().id, "Copied"));
        rated(report("joke", joke().id, "Copied again"));
        ProviderListFragment confirm = openConfirm();
        ReportViewHolder card = (ReportViewHolder) row(confirm, i -> i instanceof ConfirmCardItem);
        ConfirmCardItem item = (ConfirmCardItem) item(confirm, i -> i instanceof ConfirmCardItem);
        // The draft spinner offers two entries; selecting position 1 must reach the item's
        // selected draft before accept is pressed.
        assertEquals(2, card.category.getAdapter().getCount());
        card.category.setSelection(1);
        standIn.await("the chosen draft", () -> item.getSelectedDraft() == 1);
        card.comment.setText("Removed, thanks.");
        card.accept.performClick();

        standIn.await("the decision on the server", () -> first.decided);
        assertTrue("accepting removes the joke", joke.deleted);
        // noticeToBob returns the newest notice for the reporter, so this title and the typed
        // comment come from this decision.
        assertEquals("Your report was accepted", noticeToBob().title);
        assertEquals("Removed, thanks.", noticeToBob().text);
        // The decided item must be gone by identity, and exactly one new ConfirmCardItem must take
        // its place.
        standIn.await("the next candidate", () -> confirm.adapter.items.stream().noneMatch(i -> i == item)
                && count(confirm, i -> i instanceof ConfirmCardItem) == 1);
        // The pos argument advances to "1" once one candidate has been used.
        assertEquals("1", confirm.getArguments().getString("pos"));
        assertEquals(0, count(confirm, reportCard(first)));
    }

    @Test
    public void skipLoadsTheNextCandidateWithoutDeciding_rejectDeclines() {
        Store.Report first = rated(report("joke", joke().id, "Spam"));
        Store.Report second = rated(report("joke", joke().id, "Spam too"));
        ProviderListFragment confirm = openConfirm();
        row(confirm, reportCard(first));
        ((ReportViewHolder) row(confirm, i -> i instanceof ConfirmCardItem)).skip.performClick();
        row(confirm, reportCard(second));
        assertEquals("1", confirm.getArguments().getString("pos"));
        assertFalse(first.decided);

        ((ReportViewHolder) row(confirm, i -> i instanceof ConfirmCardItem)).reject.performClick();
        standIn.await("the decision on the server", () -> second.decided);
        assertEquals("Your report was declined", noticeToBob().title);
        // Rejecting declines the report but leaves the reported joke in place.
        assertFalse(store.jokes.get(second.objectId).deleted);
    }

    @Test
    public void failedRatingOrConfirmationFreesTheCardAndShowsTheServersMessage() {
        Store.Report report = rated(report("joke", joke().id, "Rude"));
        ProviderListFragment confirm = openConfirm();
        Predicate<ListItem> card = reportCard(report);
        row(confirm, card);
        // The report is removed from the store after its card is shown, so both the rating and the
        // confirm request get the server's error.
        store.reports.remove(report.id);

        ((ReportCardViewHolder) row(confirm, card)).accept.performClick();
        standIn.await("the error toast", () -> "No such report.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed rating the accept button is enabled again, so the card can be rated
        // once more.
        assertTrue(((ReportCardViewHolder) row(confirm, card)).accept.isEnabled());

        // Clearing the toast first keeps the next await from matching the toast left by the first
        // failure.
        ShadowToast.reset();
        ConfirmCardItem confirmItem = (ConfirmCardItem) item(confirm, i -> i instanceof ConfirmCardItem);
        ((ReportViewHolder) row(confirm, i -> i instanceof ConfirmCardItem)).accept.performClick();
        standIn.await("the error toast", () -> "No such report.".equals(ShadowToast.getTextOfLatestToast()));
        // The failed confirm leaves the item unchecked and still in the list, so it can be sent
        // again.
        assertFalse("the card can be sent again", confirmItem.isChecked());
        assertTrue(confirm.adapter.items.contains(confirmItem));
    }

    @Test
    public void eachCardShowsItsObject_tapsOpenTheObjectOrTheProfile() {
        Store.Joke joke = joke();
        Store.Report jokeReport = rated(report("joke", joke.id, "Stolen"));
        Store.Comment comment = new Store.Comment();
        comment.id = store.id();
        comment.jokeId = joke.id;
        comment.authorId = me.id;
        comment.text = "A reported comment";
        store.comments.put(comment.id, comment);
        Store.Report commentReport = rated(report("comment", comment.id, "Insult"));

        // Each check opens a fresh confirm list because the previous tap navigated away from it.
        RecyclerView.ViewHolder jokeCard = row(openConfirm(), i -> i instanceof JokeCardItem);
        // The joke card shows the joke text, the count "1" and the author's name.
        assertTrue(StandInRule.visibleTexts(jokeCard.itemView).containsAll(List.of(joke.text, "1", bob.name)));
        jokeCard.itemView.performClick();
        assertJokeShown(joke.id);
        ((ReportCardViewHolder) row(openConfirm(), reportCard(jokeReport))).openAuthor.performClick();
        assertProfileShown(bob);

        // The joke report is marked decided directly in the store, so the next confirm list turns
        // to the comment report.
        jokeReport.decided = true;
        RecyclerView.ViewHolder commentCard = row(openConfirm(), i -> i instanceof ButtonsItem);
        assertTrue(StandInRule.visibleTexts(commentCard.itemView).containsAll(List.of(comment.text, me.name)));
        // The user area of the comment card opens the comment author's profile; a tap elsewhere on
        // the card opens the joke the comment belongs to.
        commentCard.itemView.findViewById(R.id.user_container).performClick();
        assertProfileShown(me);
        row(openConfirm(), i -> i instanceof ButtonsItem).itemView.performClick();
        assertJokeShown(joke.id);
        ((ReportCardViewHolder) row(openConfirm(), reportCard(commentReport))).openObject.performClick();
        assertJokeShown(joke.id);

        commentReport.decided = true;
        // Both earlier reports are now decided, so this user report for bob is the one the next
        // list shows.
        rated(report("user", bob.id, "Fake account"));
        RecyclerView.ViewHolder userCard = row(openConfirm(), i -> i instanceof UserCardItem);
        assertTrue(StandInRule.visibleTexts(userCard.itemView).contains(bob.name));
        userCard.itemView.performClick();
        assertProfileShown(bob);
    }

    @Test
    public void reportsListAppendsTheNextPageAtItsEnd() {
        // Twenty-five user reports are more than the first page holds.
        for (int i = 0; i < 25; i++) report("user", bob.id, "Spam " + i);
        ProviderListFragment categories = openModeration();
        row(categories, categoryNamed("Reported users")).itemView.performClick();
        ProviderListFragment reports = shownList(categories);
        // Scrolling to index 19, the 20th row, reaches the end of the first page and triggers the
        // next load.
        row(reports, i -> reports.adapter.items.indexOf(i) == 19);
        standIn.await("the second page", () -> reports.adapter.getItemCount() == 25);
        // Twenty-five distinct ids show that the second page was appended with no repeated items.
        assertEquals(25, reports.adapter.items.stream().map(i -> ((ReportCardItem) i).getReport().getId()).distinct().count());
    }

    @Test
    public void removedListsTheDecidedReportsOnly() {
        Store.Report decided = report("comment", "77", "Old");
        // Only the decided report may appear in the removed list; the open one must not.
        decided.decided = true;
        Store.Report open = report("comment", "78", "New");
        ProviderListFragment categories = openModeration();
        row(categories, categoryNamed("Removed")).itemView.performClick();
        ProviderListFragment removed = shownList(categories);
        assertEquals("removed", removed.getArguments().getString("provider"));
        row(removed, reportCard(decided));
        assertEquals(0, count(removed, reportCard(open)));
    }

    @Test
    public void serverErrorShowsARetryRow_retryLoadsTheList() {
        // Without the moderator flag the server refuses the categories request with "Only
        // moderators may do this.", which is shown as an error row.
        me.mod = false;
        ProviderListFragment categories = openModeration();
        ActionMessageViewHolder error = (ActionMessageViewHolder) row(categories, i -> i instanceof ActionMessageItem);
        assertEquals("Error", error.title.getText().toString());
        assertTrue(error.message.getText().toString().contains("Only moderators may do this."));
        assertEquals(View.VISIBLE, error.action.getVisibility());
        // The refresh indicator must stop even when the load fails.
        assertFalse(categories.refreshLayout.isRefreshing());

        me.mod = true;
        // After the flag is restored, the retry action reloads the list: five categories and no
        // error row.
        error.action.performClick();
        row(categories, categoryNamed("Removed"));
        assertEquals(0, count(categories, i -> i instanceof ActionMessageItem));
        assertEquals(5, categories.adapter.getItemCount());
    }

    private ProviderListFragment openModeration() {
        RecyclerView drawerRows = main.drawer.getRecyclerView();
        // Scrolling to the last drawer row lays out the Moderation entry, since childWithText only
        // sees attached child views.
        drawerRows.scrollToPosition(drawerRows.getAdapter().getItemCount() - 1);
        View[] entry = new View[1];
        // The assignment inside the condition stores the found view for use after await returns.
        standIn.await("the drawer's Moderation entry", () -> (entry[0] = childWithText(drawerRows, "Moderation")) != null);
        entry[0].performClick();
        // With null as previous, any ProviderListFragment that has a view counts as shown.
        ProviderListFragment list = shownList(null);
        assertEquals("categories", list.getArguments().getString("provider"));
        return list;
    }

    private ProviderListFragment openConfirm() {
        ProviderListFragment categories = openModeration();
        row(categories, categoryNamed("Confirm reports")).itemView.performClick();
        ProviderListFragment confirm = shownList(categories);
        assertEquals("confirm", confirm.getArguments().getString("provider"));
        return confirm;
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private ProviderListFragment shownList(ProviderListFragment previous) {
        // A list counts as shown only when it differs from previous and has a view, so a caller
        // never reads the list it has just tapped.
        standIn.await("a moderation list", () -> current() instanceof ProviderListFragment && current() != previous && current().getView() != null);
        return (ProviderListFragment) current();
    }

    private void assertJokeShown(String jokeId) {
        // The pager hosts SingleJokeFragment children; the joke counts as shown when any child
        // carries its id.
        standIn.await("the page of joke " + jokeId, () -> current() instanceof SingleJokePagerFragment && current().getChildFragmentManager().getFragments()
                .stream().anyMatch(p -> p instanceof SingleJokeFragment && jokeId.equals(((SingleJokeFragment) p).getJokeId())));
    }

    private void assertProfileShown(Store.User user) {
        standIn.await("the profile of " + user.name, () -> current() instanceof ProfileFragment
                && user.id.equals(((de.quatanor.jokes.model.User) current().getArguments().getParcelable("user")).getId()));
    }

    /** The shown holder of the first item that matches, once loaded. */
    private RecyclerView.ViewHolder row(ProviderListFragment list, Predicate<ListItem> which) {
        // Must be called after the fragment's view exists, as shownList ensures.
        RecyclerView rows = list.getView().findViewById(R.id.container);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        standIn.await("a matching row", () -> {
            // The search repeats inside await because items arrive asynchronously; -1 means not
            // loaded yet.
            int i = indexOf(list, which);
            if (i < 0) return false;
            // Scrolling first makes the RecyclerView bind a holder for that position; until layout
            // happens, findViewHolderForAdapterPosition returns null and the wait goes on.
            rows.scrollToPosition(i);
            holder[0] = rows.findViewHolderForAdapterPosition(i);
            return holder[0] != null;
        });
        return holder[0];
    }

    private static ListItem item(ProviderListFragment list, Predicate<ListItem> which) {
        // Callers use this only after row has found a match; a -1 index would make get throw.
        return list.adapter.items.get(indexOf(list, which));
    }

    private static int indexOf(ProviderListFragment list, Predicate<ListItem> which) {
        // The first match wins, so when several items match, the earliest one in the list is
        // returned.
        for (int i = 0; i < list.adapter.items.size(); i++) if (which.test(list.adapter.items.get(i))) return i;
        return -1;
    }

    private static int count(ProviderListFragment list, Predicate<ListItem> which) {
        return (int) list.adapter.items.stream().filter(which).count();
    }

    private static Predicate<ListItem> categoryNamed(String caption) {
        return i -> i instanceof CategoryItem && caption.equals(((CategoryItem) i).getCategory().getCaption());
    }

    private static Predicate<ListItem> reportCard(Store.Report report) {
        // Matches a model card to a store report by comparing their ids.
        return i -> i instanceof ReportCardItem && report.id.equals(((ReportCardItem) i).getReport().getId());
    }

    private static View childWithText(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (StandInRule.visibleTexts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        return null;
    }

    private Store.Joke joke() {
        Store.Joke joke = new Store.Joke();
        // store.id gives each joke and report its own id, which later appears as a report's
        // objectId.
        joke.id = store.id();
        joke.catId = "1";
        joke.authorId = bob.id;
        // The text includes the id, so every joke shows a distinct text on its card.
        joke.text = "Joke " + joke.id;
        store.jokes.put(joke.id, joke);
        return joke;
    }

    private Store.Report report(String type, String objectId, String text) {
        Store.Report report = new Store.Report();
        report.id = store.id();
        report.type = type;
        report.objectId = objectId;
        // Every report is filed by bob, so all decision notices go to bob.
        report.reporterId = bob.id;
        report.text = text;
        store.reports.put(report.id, report);
        return report;
    }

    private Store.Notification noticeToBob() {
        // reduce keeps the last matching notice; get throws if bob has none.
        return store.notifications.values().stream().filter(x -> x.userId.equals(bob.id)).reduce((a, b) -> b).get();
    }

    private static Store.Report rated(Store.Report report) {
        // One approval, set directly in the store before a list is opened; only the tests that use
        // confirm cards call it.
        report.approvals = 1;
        return report;
    }
}
