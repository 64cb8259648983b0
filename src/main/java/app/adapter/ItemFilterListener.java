/*
 * Receives filter results: a reset, or the constraint with its filtered items, and either may be
 * null.
 */
package app.adapter;

import app.resources.AdapterItem;

import java.util.List;

import javax.annotation.Nullable;

public interface ItemFilterListener<Item extends AdapterItem> {
    void reset();
    void publishResults(@Nullable CharSequence constraint, @Nullable List<Item> filteredItems);
}
