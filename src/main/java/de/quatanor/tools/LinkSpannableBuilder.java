/*
 * A SpannableStringBuilder that rewrites regex matches in its own text into linked labels.
 * addLinks finds a match, asks the SpanFactory for a URLSpan, replaces the matched text with the
 * span's getURL() and covers that replacement with the span using spanFlags. addLinks and append
 * return the builder, so calls can be chained.
 */
package de.quatanor.tools;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkSpannableBuilder extends SpannableStringBuilder {
    public LinkSpannableBuilder() {
        super("");
    }

    public LinkSpannableBuilder(CharSequence text) {
        super(text);
    }

    public interface SpanFactory {
        URLSpan createSpan(String link);
    }

    public int spanFlags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    @Override
    public LinkSpannableBuilder append(CharSequence text) {
        super.append(text);
        return this;
    }

    public LinkSpannableBuilder addLinks(String regexp, SpanFactory spanFactory) {
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(toString());
        int startPoint = 0;
        int startPosition;
        while (matcher.find(startPoint)) {
            // a leading space or line break is not part of the link
            if (matcher.start() == 0)
                startPosition = matcher.start();
            else if (toString().charAt(matcher.start()) == ' ' || toString().charAt(matcher.start()) == '\n')
                startPosition = matcher.start() + 1;
            else startPosition = matcher.start();

            final int endPosition = matcher.end();
            final String match = toString().substring(startPosition, endPosition);
            URLSpan span = spanFactory.createSpan(match);
            // Scanning resumes after the inserted label rather than after the old match, because
            // the text length has changed. For example, a match at 3 replaced by an 8-character
            // label resumes at 11, so the label is not matched again. The matcher is rebuilt from
            // the new text on each loop for the same reason.
            startPoint = startPosition + span.getURL().length();
            replace(startPosition, endPosition, span.getURL());

            applySpan(span, startPosition, startPoint);
            matcher = pattern.matcher(toString());
        }
        return this;
    }

    public void setSpanFlags(int flags) {
        this.spanFlags = flags;
    }

    public final void applySpan(Object span, int start, int end) {
        setSpan(span, start, end, spanFlags);
    }
}
