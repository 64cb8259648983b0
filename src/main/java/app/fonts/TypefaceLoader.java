/*
 * Declares a single hook that produces a Typeface from an Android Context.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Typeface;

public interface TypefaceLoader {

    Typeface load(Context context);
}
