/*
 * Default factory that asks the adapter for a prototype item of the view type to build each
 * holder, and attaches the adapter's event hooks to a holder in onPostBind.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;
import app.resources.ItemRecyclerAdapter;

import fastadapter.core.FastAdapterClickHelper;

public class DefaultAdapterFactory<Item extends AdapterItem> implements AdapterFactory<Item> {
    @Override
    public RecyclerView.ViewHolder onPostBind(ItemRecyclerAdapter<Item> fastAdapter, RecyclerView.ViewHolder viewHolder) {
        // The holder is returned unchanged after the hooks are attached.
        FastAdapterClickHelper.attachEventHooks(viewHolder, fastAdapter.getEventHooks());
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder create(ItemRecyclerAdapter<Item> fastAdapter, ViewGroup parent, int viewType) {
        // The adapter maps the view type back to an item instance, and that item builds the holder
        // inside the parent.
        Item item = fastAdapter.getTypeInstance(viewType);
        return item.getViewHolder(parent);
    }
}
