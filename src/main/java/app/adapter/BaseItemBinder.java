/*
 * Binding base for view providers. Both view lookups default to null, and subclasses implement
 * bindView.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;

import java.util.List;

import javax.annotation.Nullable;

public abstract class BaseItemBinder<Item extends AdapterItem> implements ViewProvider<Item> {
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
     * Receives no item argument, so any item data must be reached through the holder.
     */
    public abstract void bindView(View view, RecyclerView.ViewHolder viewHolder);
}
