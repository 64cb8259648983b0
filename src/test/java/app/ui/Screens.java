package app.ui;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.StandInRule;
import de.quatanor.loader.LoaderActivity;

/** Test steps shared by the screen tests: the app started logged in, a screen opened, its list's rows. */
final class Screens {
    private Screens() {}

    /** Starts the app from its launcher as the logged-in user does and returns the MainActivity it reaches. */
    static MainActivity start(StandInRule standIn) {
        standIn.launch(standIn.launcherIntent());
        MainActivity main = standIn.launch(standIn.nextStarted());
        standIn.await("the home screen", () -> content(main) instanceof HomeFragment);
        return main;
    }

    /** Opens a fragment as the app's own taps do (MainActivity.replaceFragment) and waits for its view. */
    static <T extends Fragment> T open(StandInRule standIn, MainActivity main, T fragment) {
        main.replaceFragment(fragment, "test");
        standIn.await("the fragment's view", () -> content(main) == fragment && fragment.getView() != null);
        return fragment;
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The bound row at a position (scrolled to first). */
    static RecyclerView.ViewHolder row(StandInRule standIn, RecyclerView list, int position) {
        list.scrollToPosition(position);
        standIn.await("row " + position, () -> list.findViewHolderForLayoutPosition(position) != null);
        return list.findViewHolderForLayoutPosition(position);
    }
}
