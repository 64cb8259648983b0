package app.ui;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.StandInRule;

/** Test steps shared by the screen tests: a screen opened, its list's rows, a chart time. */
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

    /**
     * Noon of today's day number in an earlier month (the one before, or the one before that when it is too short),
     * as the server writes chart times: the stand-in's charts end with today.
     */
    static String sameDayEarlierMonth() {
        Calendar day = Calendar.getInstance();
        int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        do day.add(Calendar.MONTH, -1); while (day.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
    }
}
