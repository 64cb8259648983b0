package app.core;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Renders the list tags {@code <ul>}, {@code <ol>} and {@code <li>} that {@link Html#fromHtml} passes
 * on: each item on its own line, indented by its depth, with a bullet or its number.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /** One entry per open list: 0 for {@code <ul>}, else the next number of an {@code <ol>}. */
    private final Deque<int[]> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        switch (tag.toLowerCase(Locale.US)) {
            case "ul":
            case "ol":
                if (opening) {
                    lists.push(new int[]{tag.equalsIgnoreCase("ol") ? 1 : 0});
                } else if (!lists.isEmpty()) {
                    lists.pop();
                }
                newLine(output);
                break;
            case "li":
                newLine(output);
                if (opening) {
                    for (int i = 1; i < lists.size(); i++) {
                        output.append("    ");
                    }
                    int[] list = lists.peek();
                    if (list != null && list[0] > 0) {
                        output.append(String.valueOf(list[0]++)).append(". ");
                    } else {
                        output.append("\u2022 ");
                    }
                }
                break;
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
