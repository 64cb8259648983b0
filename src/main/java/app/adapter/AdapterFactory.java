/*
 * Contract for producing a RecyclerView holder for a view type and for handing each holder back
 * through a hook that takes the owning adapter.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;
import app.resources.ItemRecyclerAdapter;

public interface AdapterFactory<Item extends AdapterItem> {
    /**
     * Returns the holder the caller should keep, so an implementation may return the given one or
     * another.
     */
    RecyclerView.ViewHolder onPostBind(ItemRecyclerAdapter<Item> fastAdapter, RecyclerView.ViewHolder viewHolder);

    //create the viewHolder for the given view type
    RecyclerView.ViewHolder create(ItemRecyclerAdapter<Item> fastAdapter, ViewGroup parent, int viewType);
}
