/*
 * Drives the log manager screen on a Robolectric-run MainActivity. It writes two .log files and
 * one .txt file into the external cache directory and puts LogManagerFragment in place of the main
 * content. It then taps a row to share it, taps a row's delete button and toggles the logging
 * check box. Each step is checked against the started intent, the files on disk, the adapter count
 * or the stored preference.
 */
package app.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.core.Preferences;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;

/** The log manager (issue 9): lists the *.log files of the external cache, shares, deletes, switches file logging. */
@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void listsTheLogFiles_sharesDeletesAndSwitchesLogging() throws Exception {
        MainActivity main = MainScreenTest.home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        File dir = main.getExternalCacheDir();
        File first = new File(dir, "first.log"), second = new File(dir, "second.log");
        // All three files get the same content, so the .txt file differs from the others only by
        // its extension, which the listing check below relies on.
        for (File file : List.of(first, second, new File(dir, "notes.txt"))) Files.write(file.toPath(), "line\n".getBytes());

        main.replaceFragment(new LogManagerFragment(), "LogManager");
        // The list fills asynchronously, so the test waits until both names are visible before it
        // reads any row.
        standIn.await("the log files", () -> StandInRule.visibleTexts(main.findViewById(R.id.main_content)).containsAll(List.of("first.log", "second.log")));
        View screen = main.findViewById(R.id.main_content);
        assertFalse(StandInRule.visibleTexts(screen).contains("notes.txt"));
        RecyclerView rows = screen.findViewById(R.id.container);

        rows.getChildAt(0).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI under the app's provider authority, not a raw file
        // path.
        assertEquals("de.quatanor.provider", uri.getAuthority());

        // The test does not fix the row order, so the name on row 0 is read before deleting. For
        // example, if row 0 shows second.log, then second.log is the file that must disappear.
        String shown = StandInRule.visibleTexts(rows.getChildAt(0)).contains("first.log") ? "first.log" : "second.log";
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        standIn.await("the row removed", () -> !StandInRule.visibleTexts(rows).contains(shown));
        assertFalse(new File(dir, shown).exists());
        // Two .log files minus the deleted one leaves one row; notes.txt is never counted.
        assertEquals(1, rows.getAdapter().getItemCount());

        ((CheckBox) screen.findViewById(R.id.logging)).performClick();
        // The default passed here is false, so a key that was never written fails the check.
        assertTrue(Preferences.getBoolean("log_to_file", false));
    }
}
