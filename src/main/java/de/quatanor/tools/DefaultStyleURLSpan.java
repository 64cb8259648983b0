package de.quatanor.tools;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link span that is not a link: it keeps its text (getURL) for LinkSpannableBuilder but draws it
 * in the given text colour without underline, and a click does nothing. Used for malformed commands.
 */
public class DefaultStyleURLSpan extends URLSpan
{
    private final int color;

    public DefaultStyleURLSpan(String url, int color)
    {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget)
    {
    }
}
