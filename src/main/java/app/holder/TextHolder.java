package app.holder;

import androidx.annotation.StringRes;

/**
 * A holder class to allow multiple representations of a string, including an @StringRes
 */
public class TextHolder extends com.mikepenz.materialize.holder.StringHolder {
    /**
     * Takes a string resource id. The other constructor takes literal text.
     */
    public TextHolder(@StringRes int stringRes) {
        super(stringRes);
    }

    public TextHolder(CharSequence text) {
        super(text);
    }
}
