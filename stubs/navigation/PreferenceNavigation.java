// Stand-in for xpece support-preference's PreferenceScreenNavigationStrategy.ReplaceFragment (not served;
// obfuscated f8.e_2.a_2): opens a preference sub-screen by replacing the preference fragment with one built
// for that screen's key, and makes a fragment built for a key show that sub-screen.
package navigation;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public class PreferenceNavigation {

    public interface Callbacks {
        PreferenceFragmentCompat onBuildPreferenceFragment(String rootKey);
    }

    private final Callbacks callbacks;

    public PreferenceNavigation(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void onPreferenceStartScreen(FragmentManager fragmentManager, PreferenceFragmentCompat fragment,
                                        PreferenceScreen screen) {
        String key = screen.getKey();
        fragmentManager.beginTransaction()
                .replace(fragment.getId(), callbacks.onBuildPreferenceFragment(key), key)
                .addToBackStack(key)
                .commit();
    }

    public static class RootScreen {

        /** Call after adding the preferences: with a key, the fragment shows that sub-screen. */
        public static void applyRootKey(PreferenceFragmentCompat fragment, String rootKey) {
            if (rootKey != null) {
                PreferenceScreen screen = fragment.findPreference(rootKey);
                fragment.setPreferenceScreen(screen);
            }
        }
    }
}
