package fastadapter.core;

import app.resources.FastAdapter;
import app.resources.IItem;
import app.resources.IItemList;

/**
 * Item list that holds a reference to the FastAdapter it belongs to.
 */
public abstract class AbstractAdapterHolder<Item extends IItem> implements IItemList<Item>  {
    /**
     * Null until setAdapter is called. While it is null, ItemList changes the data but sends no
     * notifications.
     */
    public FastAdapter<Item> mAdapter;

    /**
     * May return null, so callers check it before notifying.
     */
    public FastAdapter<Item> getAdapter() {
        return mAdapter;
    }

    /**
     * sets the FastAdapter to this itemList
     *
     * @param adapter the FastAdapter which is responsible for this itemList
     */
    public void setAdapter(FastAdapter<Item> adapter) {
        mAdapter = adapter;
    }
}
