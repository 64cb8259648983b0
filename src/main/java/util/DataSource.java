/*
 * Data access contract that queries items by a filter and passes item additions and text to
 * callbacks.
 */
package util;

import java.util.List;

import items.Item;

public interface DataSource {

    List<Item> queryItems(ItemQuery filter);

    void addItem(ItemCallback callback, Item item);

    void showText(ItemCallback callback, String text);
}
