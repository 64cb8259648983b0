package app.ui;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.StandInRule;

/** Test steps shared by the screen tests: a screen opened, its list's rows. */
final class Screens {
    private Screens() {}

    /** Opens a fragment as the app's own taps do (MainActivity.replaceFragment) and waits for its view. */
    static <T extends Fragment> T open(StandInRule standIn, MainActivity main, T fragment) {
        main.replaceFragment(fragment, "test");
        standIn.await("the fragment's view", () -> MainScreenTest.content(main) == fragment && fragment.getView() != null);
        return fragment;
    }

    /** The bound row at a position (scrolled to first). */
    static RecyclerView.ViewHolder row(StandInRule standIn, RecyclerView list, int position) {
        list.scrollToPosition(position);
        standIn.await("row " + position, () -> list.findViewHolderForLayoutPosition(position) != null);
        return list.findViewHolderForLayoutPosition(position);
    }
}
