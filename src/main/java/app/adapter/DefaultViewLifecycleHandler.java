package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AdapterItem;
import app.resources.ItemRecyclerAdapter;
import app.resources.ResourceIds;

import java.util.List;

/**
 * Forwards each view event to the item first and then to the holder if it is a BindAwareHolder; a
 * holder without an item is ignored.
 */
public class DefaultViewLifecycleHandler implements ViewLifecycleListener {
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder, int position) {
        // Detach uses the item stored on the holder, while attach looks the item up by position.
        AdapterItem item = ItemRecyclerAdapter.getHolderItem(holder);
        if (item != null) {
            //first call the item itself
            item.detachFromWindow(holder);
            //second call the view holder if it implements the interface
            if (holder instanceof ItemRecyclerAdapter.BindAwareHolder) {
                ((ItemRecyclerAdapter.BindAwareHolder) holder).onDetach(item);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder, int position) {
        //get the item at the current position
        AdapterItem item = ItemRecyclerAdapter.getHolderItemAt(holder, position);
        if (item != null) {
            try {
                //first call the item itself
                item.attachToWindow(holder);

                //second call the view holder if it implements the interface
                if (holder instanceof ItemRecyclerAdapter.BindAwareHolder) {
                    ((ItemRecyclerAdapter.BindAwareHolder) holder).onAttach(item);
                }
            } catch (AbstractMethodError e) {
                //an item or holder without these callbacks is ignored
                e.toString();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        //the adapter is stored in the tag of the item view
        Object fa = holder.itemView.getTag(ResourceIds.fastadapter_item_adapter);
        if (fa instanceof ItemRecyclerAdapter) {
            //Get the item for this position from the adapter
            AdapterItem item = ((ItemRecyclerAdapter) fa).getItem(position);

            //now we bind the item to the viewHolder
            if (item != null) {
                //first call the item itself
                item.bindView(holder, payloads);

                //second call the view holder if it implements the interface
                if (holder instanceof ItemRecyclerAdapter.BindAwareHolder) {
                    ((ItemRecyclerAdapter.BindAwareHolder) holder).onBind(item, payloads);
                }

                //and set the item to the tag of the viewHolder to have a reference
                holder.itemView.setTag(ResourceIds.fastadapter_item, item);
            }
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder, int position) {
        //get the attached item
        AdapterItem item = (AdapterItem) holder.itemView.getTag(ResourceIds.fastadapter_item);
        if (item != null) {
            //now call the methods to inform the item and the view holder if it implements the interface
            boolean recycle = item.failedToRecycle(holder);

            if (holder instanceof ItemRecyclerAdapter.BindAwareHolder) {
                // Short-circuits: if the item already returned true, the holder's
                // onFailedToRecycle is not called.
                recycle = recycle || ((ItemRecyclerAdapter.BindAwareHolder) holder).onFailedToRecycle(item);
            }

            return recycle;
        }
        return false;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder, int position) {
        //get the attached item
        AdapterItem item = ItemRecyclerAdapter.getHolderItem(holder);
        if (item != null) {
            //first call the item itself
            item.unbindView(holder);
            //second call the view holder if it implements the interface
            if (holder instanceof ItemRecyclerAdapter.BindAwareHolder) {
                ((ItemRecyclerAdapter.BindAwareHolder) holder).onUnbind(item);
            }

            //remove the references we saved to the previous item
            holder.itemView.setTag(ResourceIds.fastadapter_item, null);
            // Tags are cleared only when an item was found; afterwards onBindViewHolder skips this
            // holder until the adapter tag is set again.
            holder.itemView.setTag(ResourceIds.fastadapter_item_adapter, null);
        }
    }
}
