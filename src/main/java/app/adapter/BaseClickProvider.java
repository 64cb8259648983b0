/*
 * Click-handling base for view providers. Both view lookups return null by default, so subclasses
 * override only the one they use and implement onClick.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;
import app.resources.ItemRecyclerAdapter;

import java.util.List;

import javax.annotation.Nullable;

public abstract class BaseClickProvider<Item extends AdapterItem> implements ViewProvider<Item> {
    @Override
    @Nullable
    public View getView(RecyclerView.ViewHolder viewHolder) {
        return null;
    }

    @Override
    @Nullable
    public List<View> getViews(RecyclerView.ViewHolder viewHolder) {
        return null;
    }
    /**
     * Gets the clicked view, its position, the adapter and the item, and returns a boolean result.
     */
    public abstract boolean onClick(View view, int position, ItemRecyclerAdapter<Item> fastAdapter, Item item);
}
