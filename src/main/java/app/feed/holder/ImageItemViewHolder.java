/*
 * Holder for a category row. bind shows the caption and subtitle, loads the icon with Picasso or
 * clears it, and sets or clears the click listener, so a recycled row keeps nothing from its
 * previous category.
 */
package app.feed.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.quatanor.R;

import listitems.CategoryItem;

public class ImageItemViewHolder extends ItemViewHolder<CategoryItem> {
    public View root;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;

    public ImageItemViewHolder(View itemView) {
        super(itemView);

        // The whole row is the click target.
        this.root = itemView;
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
    }
    private void onRootClicked(CategoryItem item, View view) {
        // Reports the current adapter position and the category.
        item.getListener().onClick(getAdapterPosition(), item.getCategory());
    }
    @Override
    public void bind(CategoryItem item) {
        title.setText(item.getCategory().getCaption());
        subtitle.setText(item.getCategory().getSubtitle());
        if (item.getCategory().getIcon() == null) {
            // Any pending load for this view is cancelled first, so an earlier category's image
            // cannot arrive after the view has been cleared.
            Picasso.get().cancelRequest(icon);
            icon.setImageDrawable(null);
        } else {
            Picasso.get().load(item.getCategory().getIcon()).into(icon);
        }
        // The listener is cleared when absent, because a recycled row would otherwise still call
        // the previous item's listener.
        if (item.getListener() == null) {
            root.setOnClickListener(null);
        } else {
            root.setOnClickListener(view -> ImageItemViewHolder.this.onRootClicked(item, view));
        }
    }
}
