/*
 * Gives the view of a holder that a handler works on, either as a single view or as a list. Both
 * may be null.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;

import java.util.List;

import javax.annotation.Nullable;

public interface ViewProvider<Item extends AdapterItem> {
    @Nullable View getView(RecyclerView.ViewHolder viewHolder);
    @Nullable List<? extends View> getViews(RecyclerView.ViewHolder viewHolder);
}
