/*
 * Wires listeners onto the views of a RecyclerView row. bindListeners asks each provider for its
 * main view and its child views and passes every non-null one to bindListener. bindListener picks
 * one kind of handling from the provider's class: click, long click, touch, or a direct bindView
 * call. Each listener reads the FastAdapter stored as a tag on the row's itemView when the event
 * fires. It then resolves the row's current position and item, and only after that forwards the
 * event to the provider.
 */
package fastadapter.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseClickProvider;
import app.adapter.BaseItemBinder;
import app.adapter.BaseTouchProvider;
import app.adapter.BaseViewProvider;
import app.adapter.ViewProvider;
import app.resources.FastAdapter;
import app.resources.IItem;
import app.resources.ResourceIds;

import java.util.List;

import javax.annotation.Nullable;

public class FastAdapterClickHelper {
    public static <Item extends IItem> void bindListener(final ViewProvider<Item> viewProvider, final RecyclerView.ViewHolder viewHolder, View view) {
        // The instanceof checks run in this order and the first match wins, so a provider of
        // several kinds gets only the earliest listener.
        if (viewProvider instanceof BaseViewProvider) {
            view.setOnClickListener(v -> {
                // The adapter, position and item are looked up at event time, not at bind time, so
                // a recycled or moved holder reports the item it shows now.
                Object adapterObj = viewHolder.itemView.getTag(ResourceIds.fastadapter_item_adapter);
                if (adapterObj instanceof FastAdapter) {
                    FastAdapter fastAdapter = (FastAdapter) adapterObj;
                    int pos = fastAdapter.getPosition(viewHolder);
                    // NO_POSITION means the holder currently has no adapter position, so the event
                    // is dropped.
                    if (pos != RecyclerView.NO_POSITION) {
                        IItem item = fastAdapter.getItem(pos);
                        if (item != null) {
                            ((BaseViewProvider) viewProvider).onClick(v, pos, fastAdapter, item);
                        }
                    }
                }
            });
        } else if (viewProvider instanceof BaseClickProvider) {
            view.setOnLongClickListener(v -> {
                Object adapterObj = viewHolder.itemView.getTag(ResourceIds.fastadapter_item_adapter);
                if (adapterObj instanceof FastAdapter) {
                    FastAdapter fastAdapter = (FastAdapter) adapterObj;
                    int pos = fastAdapter.getPosition(viewHolder);
                    if (pos != RecyclerView.NO_POSITION) {
                        IItem item = fastAdapter.getItem(pos);
                        if (item != null) {
                            return ((BaseClickProvider) viewProvider).onLongClick(v, pos, fastAdapter, item);
                        }
                    }
                }
                // When the adapter, position or item can't be resolved, false leaves the long
                // click unconsumed.
                return false;
            });
        } else if (viewProvider instanceof BaseTouchProvider) {
            view.setOnTouchListener((v, event) -> {
                Object adapterObj = viewHolder.itemView.getTag(ResourceIds.fastadapter_item_adapter);
                if (adapterObj instanceof FastAdapter) {
                    FastAdapter fastAdapter = (FastAdapter) adapterObj;
                    int pos = fastAdapter.getPosition(viewHolder);
                    if (pos != RecyclerView.NO_POSITION) {
                        IItem item = fastAdapter.getItem(pos);
                        if (item != null) {
                            return ((BaseTouchProvider) viewProvider).onTouch(v, event, pos, fastAdapter, item);
                        }
                    }
                }
                // Touch events are likewise left unconsumed when the item can't be resolved, so
                // other handlers still see them.
                return false;
            });
        } else if (viewProvider instanceof BaseItemBinder) {
            ((BaseItemBinder) viewProvider).bindView(view, viewHolder);
        }
    }

    /**
     * binds all the click listeners for existing providers
     *
     * @param viewHolder the viewHolder for this listener
     */
    public static <Item extends IItem> void bindListeners(RecyclerView.ViewHolder viewHolder, @Nullable List<ViewProvider<Item>> viewProviders) {
        // A null list binds nothing; an empty one simply loops zero times.
        if (viewProviders == null) {
            return;
        }

        for (ViewProvider<Item> viewProvider : viewProviders) {
            View view = viewProvider.getView(viewHolder);
            if (view != null) {
                bindListener(viewProvider, viewHolder, view);
            }

            //bind to child views
            List<? extends View> views = viewProvider.getViews(viewHolder);
            // A provider may return both a main view and child views, and each of them gets its
            // own listener.
            if (views != null) {
                for (View vi : views) {
                    bindListener(viewProvider, viewHolder, vi);
                }
            }
        }
    }
}
