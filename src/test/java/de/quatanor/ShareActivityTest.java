package de.quatanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.comment.SingleJokePagerFragment;
import app.ui.AddJokeFragment;
import de.quatanor.loader.LoaderActivity;
import standin.Store;

/** Sharing into the app (issue 6): text becomes a new joke, a joke link opens the joke. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * Builds an explicit intent because StandInRule.launch finds the activity class from the
     * component name; an action alone names no class.
     */
    private Intent share(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
    }

    @Test
    public void sharedTextOpensANewJokeWithIt_onlyWhileTheAppRuns() {
        String text = "Two fish in a tank. One says: who drives?";
        // No MainActivity runs yet, so the share activity finishes at once and starts nothing,
        // which the null from getNextStartedActivity confirms.
        ShareActivity notRunning = standIn.launch(share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text));
        assertTrue(notRunning.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        MainActivity main = MainScreenTest.home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        standIn.launch(share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text));
        // The started intent goes to the running MainActivity through onNewIntent, as the system
        // delivers it to an activity already on top.
        main.onNewIntent(standIn.nextStarted());
        standIn.await("the new joke screen with the text", () -> MainScreenTest.content(main) instanceof AddJokeFragment
                && StandInRule.visibleTexts(MainScreenTest.content(main).getView()).contains(text));
    }

    @Test
    public void jokeLinkOpensTheJoke() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.Joke joke = MainScreenTest.joke(standIn.store(), alice.id, "The shared joke.");

        standIn.launch(share(Intent.ACTION_VIEW).setData(Uri.parse("https://jokes.example/joke/" + joke.id)));
        standIn.next(LoaderActivity.class);
        Intent toMain = standIn.nextStarted();
        // The loader passes the joke on as this goto extra, and launching its intent must show the
        // joke's text.
        assertEquals("MAIN_VIEW_JOKE", toMain.getStringExtra("quatanor_goto"));
        MainActivity main = standIn.launch(toMain);
        standIn.await("the joke", () -> MainScreenTest.content(main) instanceof SingleJokePagerFragment
                && StandInRule.visibleTexts(MainScreenTest.content(main).getView()).contains(joke.text));
    }
}
