package fastadapter.core;

import app.resources.IItem;
import app.resources.ItemAdapter;

/**
 * Tests an item of an adapter at the given positions.
 */
public interface ItemFilter<Item extends IItem> {
    boolean filter(ItemAdapter<Item> adapter, int position, Item item, int itemPosition);
}
