/*
 * Item click callback that receives the view, source, item and index.
 */
package app.adapter;

import android.view.View;

import app.resources.AdapterItem;
import app.resources.ItemSource;

public interface ItemClickListener<Item extends AdapterItem> {
    boolean onClick(View view, ItemSource<Item> adapter, Item item, int index);
}
