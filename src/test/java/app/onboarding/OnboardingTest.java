/*
 * Logs in, waits for HomeFragment and searches the toolbar menu for the item whose title equals
 * the onboarding label, then fires that item through MenuBuilder. It expects an OnboardingFragment
 * tagged HomeOB showing the gallery slide title, a hidden action bar and the
 * user_onboarding_home_shown flag set. Finally it closes the drawer and presses back, and expects
 * HomeFragment again with the action bar showing.
 */
package app.onboarding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Preferences;
import app.ui.HomeFragment;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;

/** Onboarding (issue 9): the home screen's hint item shows the slides without the action bar; back returns with it. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void homeHintShowsTheSlides_backReturnsWithTheActionBar() {
        MainActivity main = MainScreenTest.home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        standIn.await("the home screen", () -> MainScreenTest.content(main) instanceof HomeFragment);
        String label = main.getString(R.string.code_onboarding_menu_label);
        // A one-element array lets the lambda passed to await store the found item, since captured
        // locals must be effectively final.
        MenuItem[] hint = new MenuItem[1];
        standIn.await("the hint item", () -> {
            // The menu may be filled after the fragment appears, so the whole search repeats
            // inside await until a title matches.
            for (int i = 0; i < main.toolbar.getMenu().size(); i++) {
                if (label.contentEquals(main.toolbar.getMenu().getItem(i).getTitle())) hint[0] = main.toolbar.getMenu().getItem(i);
            }
            return hint[0] != null;
        });
        ((MenuBuilder) main.toolbar.getMenu()).performItemAction(hint[0], 0); // the home menu's items all have id 0
        standIn.await("the slides", () -> main.getSupportFragmentManager().findFragmentByTag("HomeOB") instanceof OnboardingFragment
                && StandInRule.visibleTexts(main.findViewById(R.id.main_content)).contains(main.getString(R.string.code_onboarding_home_gallery_title)));
        assertFalse(main.getSupportActionBar().isShowing());
        // The flag is checked right after the slides appear, so it must be written when they are
        // shown, not when they are left.
        assertTrue(Preferences.getBoolean("user_onboarding_home_shown", false));

        main.drawer.getDrawerLayout().closeDrawer(GravityCompat.START, false); // a first start opens it
        main.onBackPressed();
        standIn.await("home again", () -> MainScreenTest.content(main) instanceof HomeFragment && main.getSupportActionBar().isShowing());
    }
}
