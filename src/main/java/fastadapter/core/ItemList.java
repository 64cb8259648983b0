/*
 * Keeps the items of one section of a FastAdapter in a java.util.List and sends the matching
 * notify call to the owning adapter after each change, when an adapter is set. Most mutators take
 * an adapter-wide position plus globalPosition, the offset where this section starts. The list
 * index is position minus globalPosition, while notifications use the adapter-wide position. get
 * is the exception: it takes a plain list index.
 */
package fastadapter.core;

import app.resources.DiffCallback;
import app.resources.IItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Item list backed by a java.util.List that notifies its adapter of changes.
 */
public class ItemList<Item extends IItem> extends AbstractAdapterHolder<Item> {
    public List<Item> items;

    public ItemList() {
        this(new ArrayList<>());
    }

    /**
     * constructor to define the list which should be used (e.g. another implementation of the list)
     *
     * @param items the list to be used
     */
    public ItemList(List<Item> items) {
        this.items = items;
    }

    @Override
    public int getPosition(long identifier) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).getId() == identifier) return i;
        }
        return -1;
    }

    @Override
    public void remove(int position, int globalPosition) {
        // Example: with globalPosition 5 and position 7, list index 2 is removed and the adapter
        // is told about position 7.
        items.remove(position - globalPosition);

        if (getAdapter() != null) {
            getAdapter().notifyItemRemoved(position);
        }
    }

    @Override
    public void clear(int globalPosition) {
        int size = items.size();
        items.clear();
        if (getAdapter() != null) {
            getAdapter().notifyItemRangeRemoved(globalPosition, size);
        }
    }

    @Override
    public void setItems(List<Item> items, boolean fireEvent) {
        // The new ArrayList copies the input, so later changes to the caller's list don't reach
        // this one.
        this.items = new ArrayList<>(items);
        if (getAdapter() != null && fireEvent) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setNewList(List<Item> items, int globalPosition, @Nullable DiffCallback<Item> diffCallback) {
        // Both sizes are read before the copy, because clearing the old contents would lose
        // oldSize; if the same list is passed, the two sizes are equal.
        int newItemsSize = items.size();
        int oldSize = this.items.size();

        // If the caller passes this very list, clearing it would also empty the source, so the
        // copy is skipped.
        if (items != this.items) {
            if (!this.items.isEmpty()) {
                this.items.clear();
            }
            this.items.addAll(items);
        }

        if (getAdapter() == null) {
            return; // if we have no adapter there is no need to further process here ;-)
        }

        if (diffCallback == null) {
            diffCallback = DiffCallback.DEFAULT;
        }
        // The callback gets both sizes and the offset and emits the adapter notifications itself;
        // DiffCallback.DEFAULT is used when none is given.
        diffCallback.dispatch(getAdapter(), newItemsSize, oldSize, globalPosition);
    }

    @Override
    public void add(int position, List<Item> items, int globalPosition) {
        this.items.addAll(position - globalPosition, items);
        if (getAdapter() != null) {
            getAdapter().notifyItemRangeInserted(position, items.size());
        }
    }

    @Override
    public void addAll(List<Item> items, int globalPosition) {
        int insertPosition = this.items.size();
        this.items.addAll(items);
        if (getAdapter() != null) {
            // Appended items start at the old list size, so adapter-wide they start at
            // globalPosition plus that size; with offset 3 and 4 existing items, insertion is
            // reported at 7.
            getAdapter().notifyItemRangeInserted(globalPosition + insertPosition,
                    items.size());
        }
    }

    @Override
    public List<Item> getItems() {
        return items;
    }

    @Override
    public void removeRange(int position, int itemCount, int globalPosition) {
        // Clamps the count to the items left from the start index to the end; with 10 items,
        // offset 2 and position 9, the start index is 7 and at most 3 are removed.
        itemCount = Math.min(itemCount, items.size() - position + globalPosition);

        for (int i = 0; i < itemCount; i++) {
            // Removing at the same index repeatedly takes consecutive elements, because each
            // removal shifts the rest down.
            items.remove(position - globalPosition);
        }

        if (getAdapter() != null) {
            getAdapter().notifyItemRangeRemoved(position, itemCount);
        }
    }

    @Override
    public Item get(int position) {
        // Here position is a plain list index, with no offset subtracted.
        return items.get(position);
    }

    @Override
    public void set(int position, Item item, int globalPosition) {
        items.set(position - globalPosition, item);
        if (getAdapter() != null) {
            getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public int size() {
        return items.size();
    }
}
