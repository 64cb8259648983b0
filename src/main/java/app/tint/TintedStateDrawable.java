package app.tint;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * StateListDrawable, that tints it's drawables on switch to the specified colors.
 *
 * @see StateListDrawable
 */
@SuppressLint("InlinedApi")
public class TintedStateDrawable extends StateListDrawable {

    /**
     * Applied through a SRC_IN color filter, which replaces the drawable's colors but keeps its
     * alpha shape.
     */
    public int normalColor, selectedColor;

    /**
     * Constructor for TintedStateDrawable.
     *
     * @param drawable The base state drawable to use
     * @param normalColor The color to use for the 'normal' state drawable
     * @param selectedColor The color to use for the 'selected' state drawable
     */
    public TintedStateDrawable(Drawable drawable, int normalColor, int selectedColor) {
        // We need to mutate the drawable to make sure we don't mess with the other instances
        // of the drawable in case our state list drawable is especially stateful!
        drawable = drawable.mutate();

        // Order matters. StateListDrawable uses the first matching entry, and the empty state set
        // matches anything, so the selected entry must come first.
        addState(new int[] { android.R.attr.state_selected }, drawable);
        addState(new int[] { }, drawable);

        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    /**
     * Constructor for TintedStateDrawable.
     *
     * @param normalDrawable The base state drawable to use for the 'normal' state
     * @param selectedDrawable The base state drawable to use for the 'selected' state
     * @param normalColor The color to use for the 'normal' state drawable
     * @param selectedColor The color to use for the 'selected' state drawable
     */
    public TintedStateDrawable(Drawable normalDrawable, Drawable selectedDrawable, int normalColor, int selectedColor) {
        // We need to mutate the drawable to make sure we don't mess with the other instances
        // of the drawable in case our state list drawable is especially stateful!
        normalDrawable = normalDrawable.mutate();
        selectedDrawable = selectedDrawable.mutate();

        // Selected entry first, for the same reason as in the single-drawable constructor.
        addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        addState(new int[] { }, normalDrawable);

        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    /**
     * Always stateful, so onStateChange runs on every state change even when both states share one
     * drawable.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] states) {
        boolean selected = false;
        for (int state : states)
            if (state == android.R.attr.state_selected)
                selected = true;

        if (selected) {
            super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        } else {
            super.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        return super.onStateChange(states);
    }
}
