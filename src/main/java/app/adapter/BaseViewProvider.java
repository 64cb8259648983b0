/*
 * Click base for view providers whose onClick returns nothing, unlike the boolean click provider.
 * Both view lookups default to null.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;
import app.resources.ItemRecyclerAdapter;

import java.util.List;

import javax.annotation.Nullable;

public abstract class BaseViewProvider<Item extends AdapterItem> implements ViewProvider<Item> {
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
    public abstract void onClick(View view, int position, ItemRecyclerAdapter<Item> fastAdapter, Item item);
}
