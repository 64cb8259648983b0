/*
 * Renders each mention suggestion as a single-line list item that shows its primary text in black
 * on white, whatever the theme. A recycled view is reused when one is passed in. Only TextView
 * rows are styled, and any other view is returned unchanged.
 */
package app.suggestion;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import com.linkedin.android.spyglass.suggestions.impl.BasicSuggestionsListBuilder;

public class SuggestionViewRenderer extends BasicSuggestionsListBuilder {

    @Override
    public View getView(Suggestible suggestion, View convertView, ViewGroup parent, Context context,
                                     LayoutInflater inflater, Resources res) {
        // The platform simple_list_item_1 layout has a TextView as its root, so a freshly inflated
        // row always takes the styling branch below.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        if (convertView instanceof TextView) {
            TextView tv = (TextView) convertView;
            tv.setText(suggestion.getSuggestiblePrimaryText());
            tv.setTextColor(Color.BLACK); // Force black text color
            tv.setBackgroundColor(Color.WHITE); // Force white background
        }
        return convertView;
    }
}
