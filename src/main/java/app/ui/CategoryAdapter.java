/*
 * Supplies CategoryItem entries to a list widget with a drop-down, drawing every row, closed or
 * dropped down, from the add_joke_category_item layout as an icon plus a name. The constructor
 * gives the same list to ArrayAdapter and keeps it in categories, so add and getCategories work on
 * the list the adapter draws from. Rows reuse convertView through a CategoryHolder stored as its
 * tag.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.R;

import java.util.ArrayList;

import app.core.CategoryIcons;

public class CategoryAdapter extends ArrayAdapter<CategoryItem> {
    public ArrayList<CategoryItem> categories;

    public CategoryAdapter(Context context, ArrayList<CategoryItem> list) {
        super(context, 0, list);
        categories = list;
    }

    @Override
    public void add(CategoryItem categoryItem) {
        // Appends directly to the shared list, then calls notifyDataSetChanged so attached views
        // redraw with the new entry.
        categories.add(categoryItem);
        notifyDataSetChanged();
    }

    public ArrayList<CategoryItem> getCategories() {
        return categories;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and binding as the closed view.
        return this.getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryItem item = getItem(position);
        // A missing item returns convertView unchanged, which is null when no recycled view was
        // passed in.
        if (item == null) {
            return convertView;
        }
        CategoryHolder holder;
        if (convertView == null) {
            // The adapter's context must be an Activity, or this cast throws ClassCastException.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.add_joke_category_item, parent, false);
            holder = new CategoryHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.aji_icon);
            holder.label = (TextView) convertView.findViewById(R.id.aji_name);
            convertView.setTag(holder);
        } else {
            holder = (CategoryHolder) convertView.getTag();
        }
        // The icon comes from CategoryIcons, looked up by the item's icon id string.
        holder.icon.setImageDrawable(CategoryIcons.getCategoryIcon(item.getIconId(), getContext()));
        holder.label.setText(item.getName());
        return convertView;
    }

    public static class CategoryHolder {
        public ImageView icon;
        public TextView label;

        public CategoryHolder() {
        }
    }
}
