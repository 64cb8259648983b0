package backgrounds;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.core.RoundedDrawables;
import de.quatanor.R;

/**
 * Backgrounds of the outer buttons of {@code VoteButtonsView}: the button at the row's start gets
 * rounded left corners, the one at its end rounded right corners. Normal order is comments,
 * dislikes, likes; reversed order is likes, dislikes, comments.
 */
public final class VoteButtonBackgrounds {

    private static final float RADIUS_DP = 18f;

    private VoteButtonBackgrounds() {
    }

    public static Drawable likesBackground(Context context) {
        return end(context, R.color.green_500);
    }

    public static Drawable likesBackgroundReversed(Context context) {
        return start(context, R.color.green_500);
    }

    public static Drawable dislikesBackground(Context context) {
        return start(context, R.color.red_500);
    }

    public static Drawable dislikesBackgroundReversed(Context context) {
        return end(context, R.color.red_500);
    }

    public static Drawable commentsBackground(Context context) {
        return start(context, R.color.grey_600);
    }

    public static Drawable commentsBackgroundReversed(Context context) {
        return end(context, R.color.grey_600);
    }

    private static Drawable start(Context context, int colorRes) {
        float r = radius(context);
        return RoundedDrawables.createRoundedRect(r, 0, r, 0, ContextCompat.getColor(context, colorRes));
    }

    private static Drawable end(Context context, int colorRes) {
        float r = radius(context);
        return RoundedDrawables.createRoundedRect(0, r, 0, r, ContextCompat.getColor(context, colorRes));
    }

    private static float radius(Context context) {
        return RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }
}
