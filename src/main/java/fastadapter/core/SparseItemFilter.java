/*
 * Holds at most one item per item type in a SparseArray keyed by getType. add keeps the first item
 * seen for a type and returns false for any later one. get returns the stored item for a type.
 */
package fastadapter.core;

import android.util.SparseArray;

import app.resources.IItem;
import app.resources.ISparseItemList;

/**
 * Keeps the first item added for each item type.
 */
public class SparseItemFilter<Item extends IItem> implements ISparseItemList<Item> {
    public final SparseArray<Item> items = new SparseArray<>();

    @Override
    public boolean add(Item localItem) {
        if (items.indexOfKey(localItem.getType()) < 0) {
            items.put(localItem.getType(), localItem);
            return true;
        }
        return false;
    }

    @Override
    public Item get(int type) {
        return items.get(type);
    }
}
