/*
 * Item touch callback that gets the raw motion event together with the source, item and position.
 */
package app.adapter;

import android.view.MotionEvent;
import android.view.View;

import app.resources.AdapterItem;
import app.resources.ItemSource;

public interface ItemTouchListener<Item extends AdapterItem> {
    boolean onTouch(View view, MotionEvent motionEvent, ItemSource<Item> adapter, Item item, int position);
}
