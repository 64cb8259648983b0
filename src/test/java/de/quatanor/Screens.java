package de.quatanor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Test support for the screens' tests: what a window shows and the list row or text view that shows a text. */
public final class Screens {
    private Screens() {
    }

    public static boolean shows(Activity activity, String text) {
        return StandInRule.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The shown list row (a RecyclerView's child) that shows the text, or null. */
    public static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    public static View row(View root, String text) {
        return find(root, v -> v.getParent() instanceof RecyclerView && StandInRule.visibleTexts(v).contains(text));
    }

    /** The shown TextView with this text, or null. */
    public static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return match.test(view) ? view : null;
    }
}
