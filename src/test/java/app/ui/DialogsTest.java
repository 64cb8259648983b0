package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.materialdrawer.model.ContainerDrawerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import app.cache.PointsChartCache;
import app.core.Preferences;
import app.model2.PointsHistory;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import de.quatanor.loader.LoginActivity;
import standin.Store;

/** The dialogs of issue 7: report (as the profile opens it), guest upgrade, licences, points chart. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * This returns the reports in the store that were filed by the given user.
     */
    private List<Store.Report> mine(Store.User reporter) {
        return standIn.store().reports.values().stream().filter(r -> r.reporterId.equals(reporter.id)).collect(Collectors.toList());
    }

    @Test
    public void userReportNeedsText_thenSendsTheChosenReason() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("Bob", "bob@example.org", "secret2");
        MainActivity main = MainScreenTest.home(standIn, alice);

        ReportDialogFragment dialog = new ReportDialogFragment();
        dialog.setReportService(main.getApi());
        // Report type 2 is stored as "user", with the target id as its objectId.
        dialog.setReportType(2);
        dialog.setTargetId(bob.id);
        dialog.show(main.getSupportFragmentManager(), "RU" + bob.id);
        // The title is set after show(); the assertion below expects it to be kept.
        dialog.setTitle("Report Bob");
        // The reasons list is expected to load four entries.
        standIn.await("the reasons", () -> dialog.getView() != null
                && ((Spinner) dialog.getView().findViewById(R.id.rd_cat)).getCount() == 4);
        assertEquals("a title set after show() is kept", "Report Bob", ((TextView) dialog.getView().findViewById(R.id.rd_title)).getText().toString());
        Spinner reasons = dialog.getView().findViewById(R.id.rd_cat);
        assertEquals("Spam", reasons.getItemAtPosition(0).toString());
        // Spinner position 1 is expected to map to reason id "2". The selection reaches the dialog
        // asynchronously, hence the wait.
        reasons.setSelection(1);
        standIn.await("the reason chosen", () -> "2".equals(dialog.selectedReasonId));

        // Sending with empty text must show the empty-text helper and store nothing.
        dialog.getView().findViewById(R.id.rd_send).performClick();
        TextInputLayout reason = dialog.getView().findViewById(R.id.reason_container);
        assertEquals(main.getString(R.string.code_report_dialog_hint_empty), String.valueOf(reason.getHelperText()));
        assertTrue("nothing sent", mine(alice).isEmpty());

        ((TextView) dialog.getView().findViewById(R.id.reason)).setText("Rude in the chat");
        synchronized (standIn.store()) { // Bob's account gone meanwhile: the server refuses the report
            standIn.store().users.remove(bob.id);
        }
        dialog.getView().findViewById(R.id.rd_send).performClick();
        // After the failure dialog, send must be enabled again and nothing stored.
        standIn.awaitDialog(main.getString(R.string.code_report_dialog_failed_title)).dismiss();
        assertTrue("send can be tapped again", dialog.getView().findViewById(R.id.rd_send).isEnabled());
        assertTrue("nothing stored", mine(alice).isEmpty());
        synchronized (standIn.store()) {
            // With Bob restored, the third send must succeed.
            standIn.store().users.put(bob.id, bob);
        }
        dialog.getView().findViewById(R.id.rd_send).performClick();
        standIn.await("the report on the server", () -> !mine(alice).isEmpty());
        Store.Report report = mine(alice).get(0);
        assertEquals("user", report.type);
        assertEquals(bob.id, report.objectId);
        assertEquals("2", report.reasonId);
        assertEquals("Rude in the chat", report.text);
        // The dialog is expected to close only after the report has been stored.
        standIn.await("the dialog closed", () -> !dialog.isAdded());
    }

    @Test
    public void guestWhoReportsGetsTheUpgradeDialog_itsActionOpensTheLogin() {
        // This creates a guest account with an empty name and no credentials.
        Store.User guest = standIn.store().register("", null, null, true);
        // The guest's token is stored Base64-encoded under "api_token", and "system_first_start"
        // is cleared, before the home screen opens.
        Preferences.putString("api_token", Base64.encodeToString(guest.token.getBytes(), Base64.DEFAULT));
        Preferences.putBoolean("system_first_start", false);
        MainActivity main = MainScreenTest.home(standIn, guest);
        ReportDialogFragment report = new ReportDialogFragment();
        report.setReportService(main.getApi());
        report.setReportType(1);
        report.show(main.getSupportFragmentManager(), "RJ1");
        // For a guest, the report dialog must close and a GuestUpgradeFragment must appear under
        // the tag "GUD".
        standIn.await("the upgrade dialog", () -> main.getSupportFragmentManager().findFragmentByTag("GUD") instanceof GuestUpgradeFragment
                && main.getSupportFragmentManager().findFragmentByTag("GUD").getView() != null);
        assertTrue("the report dialog closed", !report.isAdded());

        // The upgrade action must start LoginActivity and finish the main activity.
        main.getSupportFragmentManager().findFragmentByTag("GUD").getView().findViewById(R.id.dialog_upgrade_action).performClick();
        assertEquals(LoginActivity.class.getName(), standIn.nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void licencesListTheBuildsLibrariesDecoded() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        MainActivity main = MainScreenTest.home(standIn, alice);
        LicensesFragment licences = new LicensesFragment();
        licences.show(main.getSupportFragmentManager(), "licenses");
        standIn.await("the licences", () -> licences.getView() != null);
        // The licences view is the list itself, so row 0 is its first entry.
        LicensesFragment.LicenseViewHolder first = (LicensesFragment.LicenseViewHolder) Screens.row(standIn, (RecyclerView) licences.getView(), 0);
        assertTrue(first.title.getText().toString().startsWith("AndroidX"));
        assertTrue(first.text.getText().toString().startsWith("Licensed under the Apache License"));
    }

    @Test
    public void pointsChartInTheDrawer_tapShowsTheFullChart() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.Joke joke = MainScreenTest.joke(standIn.store(), alice.id, "A joke from three days ago.");
        // The joke is dated three days back (86400000 ms per day times 3) and given 40 likes.
        joke.time = System.currentTimeMillis() - 86400000L * 3;
        for (int i = 0; i < 40; i++) joke.likes.add("fan" + i);
        MainActivity main = MainScreenTest.home(standIn, alice);
        // Drawer item 24827 is the container that holds the points chart.
        standIn.await("the chart in the drawer", () -> main.drawer.getDrawerItem(24827L) != null);

        View chart = ((ContainerDrawerItem) main.drawer.getDrawerItem(24827L)).getView();
        chart.performClick();
        standIn.await("the full chart", () -> standIn.dialog() instanceof BottomSheetDialog && standIn.dialog().isShowing());
        TextView info = standIn.dialog().findViewById(R.id.dialog_points_chart_info);
        // The chart's info line is expected to start with "↧ 0 | ↥ 50 |".
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("↧ 0 | ↥ 50 |"));
    }

    @Test
    public void pointsChartKeepsTheStoredDayOfAnEarlierMonth() {
        standIn.loggedIn("Alice", "alice@example.org", "secret1");
        standIn.launch(standIn.launcherIntent());
        // The intent the launcher starts is kept and launched only after the cache is written, so
        // the main screen reads the stored chart when it starts.
        Intent toMain = standIn.nextStarted();
        // The chart stored by an earlier session ends on today's day number a month back.
        new PointsChartCache(RuntimeEnvironment.getApplication()).saveChartItems(List.of(new PointsHistory(Screens.sameDayEarlierMonth(), 90)));
        MainActivity main = standIn.launch(toMain);
        standIn.await("the chart in the drawer", () -> main.drawer.getDrawerItem(24827L) != null);

        ((ContainerDrawerItem) main.drawer.getDrawerItem(24827L)).getView().performClick();
        standIn.await("the full chart", () -> standIn.dialog() instanceof BottomSheetDialog && standIn.dialog().isShowing());
        TextView info = standIn.dialog().findViewById(R.id.dialog_points_chart_info);
        // The expected "↥ 90" matches the 90 points of the stored day, so that day must have
        // survived the merge.
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("↧ 0 | ↥ 90 |"));
    }
}
