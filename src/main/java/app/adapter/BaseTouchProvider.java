/*
 * Touch-handling base for view providers. Both view lookups default to null, and subclasses
 * implement onTouch with the motion event alongside the position, adapter and item.
 */
package app.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;
import app.resources.ItemRecyclerAdapter;

import java.util.List;

import javax.annotation.Nullable;

public abstract class BaseTouchProvider<Item extends AdapterItem> implements ViewProvider<Item> {
    @Override
    @Nullable
    public View getView(RecyclerView.ViewHolder viewHolder) {
        return null;
    }

    @Override
    @Nullable
    public List<View> getViews(RecyclerView.ViewHolder viweHolder) {
        return null;
    }
    /**
     * The boolean is the handler's result for this motion event.
     */
    public abstract boolean onTouch(View view, MotionEvent event, int position, ItemRecyclerAdapter<Item> fastAdapter, Item item);
}
