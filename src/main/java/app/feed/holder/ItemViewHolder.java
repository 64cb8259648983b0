/*
 * Base holder for feed items. FeedAdapter calls bind with the item at the holder's position each
 * time the holder is reused.
 */
package app.feed.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import listitems.ListItem;

public abstract class ItemViewHolder<T extends ListItem> extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item);
}
