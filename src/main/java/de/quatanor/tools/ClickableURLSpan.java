/*
 * A URLSpan whose getURL returns the public url field and whose clicks go to an optional
 * ClickListener with the label and clicked view, in place of URLSpan's own click handling.
 */
package de.quatanor.tools;

import android.os.Parcelable;
import android.text.style.URLSpan;
import android.view.View;

public class ClickableURLSpan extends URLSpan
{
    public static Parcelable.Creator CREATOR;
    public String url;
    public String label;
    public ClickListener listener;

    @Override
    public String getURL()
    {
        return url;
    }

    public ClickableURLSpan(String url, ClickListener listener)
    {
        super(url);
        this.listener = listener;
        this.label = url;
        this.url = url;
    }

    @Override
    public void onClick(View widget)
    {
        if (listener != null)
        {
            // Passes label, not url, so reassigning url changes what getURL returns but not what
            // the listener receives.
            listener.onLinkClick(label, widget);
        }
    }

    public interface ClickListener
    {
        public void onLinkClick(String url, View view);
    }
}
