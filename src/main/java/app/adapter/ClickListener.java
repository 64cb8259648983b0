/*
 * Callback for a click on an item. The view may be null, and a boolean result is returned.
 */
package app.adapter;

import android.view.View;

import app.resources.AdapterItem;
import app.resources.ItemSource;

import javax.annotation.Nullable;

public interface ClickListener<Item extends AdapterItem> {
    boolean onClick(@Nullable View v, ItemSource<Item> adapter, Item item, int position);
}
