/*
 * Section header entry for the sponsoring grid. It holds a title and a text color, and its view
 * type is the category row layout resource.
 */
package app.sponsoring;

import de.quatanor.R;

public class CategoryItem extends AdapterItem {

    public String title;
    public int color;

    public CategoryItem(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getViewType() {
        return R.layout.sponsoring_category;
    }
}
