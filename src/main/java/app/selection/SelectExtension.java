package app.selection;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.collection.SetTypeToken;
import app.resources.Extension;
import app.resources.ItemAdapter;
import app.resources.ItemViewHolder;
import app.resources.SelectableItem;
import app.resources.SelectionListener;

import fastadapter.core.ItemFilter;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A generic Extension which adds select functionality to the items of the {@link ItemAdapter} implementation
 *
 * @param <Item> The Type of the Items which are added to the {@link ItemAdapter}
 */
public class SelectExtension<Item extends SelectableItem> implements Extension<Item> {

    /**
     * Set through setFastAdapter; every selection method uses it, so it must be set before any of
     * them runs.
     */
    public ItemAdapter<Item> adapter;

    /**
     * Configuration
     */
    public boolean batchMode = false;
    /**
     * When false, selecting an item first clears every other selection, so at most one item stays
     * selected.
     */
    public boolean multiSelect = false;
    public boolean selectOnLongPress = false;
    /**
     * When false, toggleSelection ignores taps on an item that is already selected.
     */
    public boolean allowDeselect = true;
    /**
     * Both click and long press need this flag; selectOnLongPress only picks which of the two
     * gestures toggles.
     */
    public boolean selectOnClick = false;

    /**
     * Optional; when null, selection changes are not reported.
     */
    public SelectionListener<Item> selectionListener;

    /**
     * Set whether to allow deselecting items or not.
     *
     * @param allowDeselect boolean property
     */
    public SelectExtension<Item> setAllowDeselect(boolean allowDeselect) {
        this.allowDeselect = allowDeselect;
        return this;
    }

    /**
     * Set to multi-select items.
     *
     * @param multi boolean property
     */
    public SelectExtension<Item> setMultiSelect(boolean multi) {
        this.multiSelect = multi;
        return this;
    }

    /**
     * Set to select the items on long touch.
     *
     * @param selectOnLongPress boolean property
     */
    public SelectExtension<Item> setSelectOnLongPress(boolean selectOnLongPress) {
        this.selectOnLongPress = selectOnLongPress;
        return this;
    }

    /**
     * Set to select the items on touch (click).
     *
     * @param selectOnClick boolean property
     */
    public SelectExtension<Item> setSelectOnClick(boolean selectOnClick) {
        this.selectOnClick = selectOnClick;
        return this;
    }

    @Override
    public Extension<Item> setFastAdapter(ItemAdapter<Item> adapter) {
        this.adapter = adapter;
        return this;
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onFilter(CharSequence constraint) {
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
    }

    @Override
    public void onItemsChanged(List<Item> items, boolean anyChanged) {
    }

    @Override
    public void saveInstanceState(@Nullable Bundle savedInstanceState, String prefix) {
        // A null bundle is ignored and nothing is saved.
        if (savedInstanceState == null)
            return;
        // Set selections
        Set<Item> selections = adapter.getSelectedItems();
        // One identifier per selected item; the prefix keeps keys for different adapters in the
        // same bundle apart.
        long[] ids = new long[selections.size()];
        int counter = 0;
        for (Item item : selections)
            ids[counter++] = item.getIdentifier();
        savedInstanceState.putLongArray("bundle_selections" + prefix, ids);
    }

    @Override
    public void restoreInstanceState(@Nullable Bundle savedInstanceState, String prefix) {
        if (savedInstanceState == null)
            return;
        // Restore selections
        final long[] selectionsWrapper = savedInstanceState.getLongArray("bundle_selections" + prefix);
        if (selectionsWrapper != null) {
            for (long id : selectionsWrapper) {
                // Restored ids fire no click listener and skip items that are not selectable; ids
                // with no matching item select nothing.
                selectById(id, false, true);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int position, ItemAdapter<Item> adapter, Item item) {
        return false;
    }

    @Override
    public boolean onClick(View view, int position, ItemAdapter<Item> adapter, Item item) {
        // Provide support click for selections.
        if (!selectOnLongPress && selectOnClick) {
            toggleSelection(view, item, position);
        }
        // Always returns false, whether or not the selection was toggled.
        return false;
    }

    @Override
    public boolean onLongClick(View view, int position, ItemAdapter<Item> adapter, Item item) {
        // Provide support long click for selections.
        if (selectOnLongPress && selectOnClick) {
            toggleSelection(view, item, position);
        }
        return false;
    }

    /**
     * Deselects all the items on the adapter through the list.
     */
    public void deselectAll() {
        // deselectItem passes no position, so no item is refreshed on its own; one
        // notifyDataSetChanged covers the whole list.
        adapter.filter(new ItemFilter<Item>() {
            @Override
            public boolean filter(ItemViewHolder<Item> holder, int itemPosition, Item item, int adapterPosition) {
                if (item.isSelected())
                    deselectItem(item);
                return false;
            }
        }, false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Deselect an item with the given position (global)
     *
     * @param position the position of the item to deselect
     */
    public void deselect(int position) {
        deselectPosition(position, null);
    }

    /**
     * Deselects the item at the given global position, if there is one.
     *
     * @param position position on the {@link ItemAdapter} implementation.
     * @param learner Iterator, optional
     */
    public void deselectPosition(int position, @Nullable Iterator<Integer> learner) {
        // A position with no item does nothing.
        Item item = adapter.getItem(position);
        if (item == null)
            return;
        deselectItemAt(item, position, learner);
    }

    /**
     * Deselect Item
     *
     * @param item Item on the {@link ItemAdapter} implementation.
     */
    public void deselectItem(Item item) {
        deselectItemAt(item, -1, null);
    }

    /**
     * Deselect Item at position
     *
     * @param item Item on the {@link ItemAdapter} implementation.
     * @param position position on the {@link ItemAdapter} implementation.
     * @param learner Iterator, optional.
     */
    public void deselectItemAt(Item item, int position, @Nullable Iterator<Integer> learner) {
        item.setSelected(false);
        // When given, the learner must have just returned this entry from next(), since remove()
        // drops that entry from the caller's collection.
        if (learner != null)
            learner.remove();
        // A negative position skips the per-item refresh, leaving the caller to refresh the list
        // itself, as deselectAll does.
        if (position >= 0)
            adapter.notifyItemChanged(position);
        if (selectionListener != null)
            selectionListener.onSelectionChanged(item, false);
    }

    /**
     * Deselect Items in set.
     *
     * @param deselectItems Set of items on the {@link ItemAdapter} implementation.
     */
    public void deselectItems(final Set<Item> deselectItems) {
        adapter.filter(new ItemFilter<Item>() {
            @Override
            public boolean filter(ItemViewHolder<Item> holder, int itemPosition, Item item, int adapterPosition) {
                // Each matching item is refreshed at its own adapter position.
                if (deselectItems.contains(item))
                    deselectItemAt(item, adapterPosition, null);
                return false;
            }
        }, false);
    }

    /**
     * Returns the set of selected items.
     *
     * @return a Set with all selected items
     */
    public Set<Item> getSelectedItems() {
        // The filter returns false for every item and records the selected ones as it goes.
        final Set<Item> selections = new SetTypeToken<>();
        adapter.filter(new ItemFilter<Item>() {
            @Override
            public boolean filter(ItemViewHolder<Item> holder, int itemPosition, Item item, int adapterPosition) {
                if (item.isSelected())
                    selections.add(item);
                return false;
            }
        }, false);
        return selections;
    }

    /**
     * Returns the set of selected global position items.
     *
     * @return a Set with all selected positions.
     */
    public Set<Integer> getSelectedPositions() {
        final Set<Integer> selections = new SetTypeToken<>();
        int size = adapter.getItemCount();
        for (int counter = 0; counter < size; counter++) {
            // Expects a non-null item at every index below getItemCount.
            if (adapter.getItem(counter).isSelected())
                selections.add(counter);
        }
        return selections;
    }

    /**
     * Flips one item's selection. With a view and no batch mode, the item and view are set
     * directly and no position refresh is sent; otherwise the change goes through select or
     * deselect by position.
     */
    public final void toggleSelection(@Nullable View view, Item item, int position) {
        if (!item.isSelectable())
            return;
        // A selected item stays selected when deselecting is not allowed.
        if (item.isSelected() && !allowDeselect)
            return;

        // Read before anything is cleared: in the else branch deselectAll also clears this item,
        // and the choice below must still use its earlier state.
        boolean selected = item.isSelected();
        if (!batchMode && view != null) {
            // Handle on regular fashion (clicks)
            if (!multiSelect) {
                // Mode single single selections
                // Get list of selections and filter the current item if selected
                Set<Item> selects = getSelectedItems();
                // The tapped item is left out so it gets no deselect event before being toggled.
                selects.remove(item);
                deselectItems(selects);
            }
            item.setSelected(!selected);
            view.setSelected(!selected);

            if (selectionListener != null) {
                selectionListener.onSelectionChanged(item, !selected);
            }
        } else {
            // Handle on select mode
            // Assume single selections
            if (!multiSelect)
                deselectAll();
            // In single-select mode deselectAll has already cleared this item, so deselect
            // refreshes it and reports it a second time.
            if (selected)
                deselect(position);
            else
                select(position);
        }
    }

    /**
     * Selects an item position on the list
     *
     * @param position the global position
     */
    public void select(int position) {
        selectWithEvent(position, false);
    }

    /**
     * Select item position.
     *
     * @param position the global position
     * @param fireEvent invoke onClick listeners, or not.
     */
    public void selectWithEvent(int position, boolean fireEvent) {
        selectPosition(position, fireEvent, false);
    }

    /**
     * Select item position.
     *
     * @param position the global position
     * @param fireEvent invoke onClick listeners, or not.
     * @param considerSelectable force to select only selectable items.
     */
    public void selectPosition(int position, boolean fireEvent, boolean considerSelectable) {
        // The global position is resolved to its item and holder; a position that cannot be
        // resolved is ignored.
        ItemAdapter.RelativeInfo<Item> relativeInfo = adapter.getRelativeInfo(position);
        if (relativeInfo == null)
            return;
        Item item = relativeInfo.item;
        if (item == null)
            return;
        selectItem(relativeInfo.holder, item, position, fireEvent, considerSelectable);
    }

    /**
     * Select Item
     *
     * @param item the item reference
     * @param position the global position
     * @param fireEvent invoke onClick listeners, or not.
     * @param considerSelectable force to select only selectable items.
     */
    public void selectItem(ItemViewHolder<Item> holder, Item item, int position, boolean fireEvent, boolean considerSelectable) {
        // With considerSelectable false, items marked not selectable are still selected.
        if (considerSelectable && !item.isSelectable())
            return;

        item.setSelected(true);
        // An item that is already selected is still set, refreshed and reported again.
        adapter.notifyItemChanged(position);

        if (selectionListener != null)
            selectionListener.onSelectionChanged(item, true);
        // The click listener gets a null view, since this selection did not come from a touch.
        if (adapter.getOnClickListener() != null && fireEvent)
            adapter.getOnClickListener().onClick(null, holder, item, position);
    }

    /**
     * Select by ID.
     *
     * @param id selectable identifier
     * @param fireEvent invoke onClick listeners, or not.
     * @param considerSelectable force to select only selectable items.
     */
    public void selectById(final long id, final boolean fireEvent, final boolean considerSelectable) {
        // Only items whose identifier equals id are selected, each at its adapter position.
        adapter.filter(new ItemFilter<Item>() {
            @Override
            public boolean filter(ItemViewHolder<Item> holder, int itemPosition, Item item, int adapterPosition) {
                if (item.getIdentifier() == id) {
                    selectItem(holder, item, adapterPosition, fireEvent, considerSelectable);
                    return true;
                }
                return false;
            }
        }, true);
    }
}
