/*
 * Receives loaded item batches and per-position item replacements.
 */
package app.comment;

import java.util.Collection;

public interface ItemListener<ITEM> {
	void onItemsLoaded(Collection<ITEM> items);

	void onItemChanged(int position, ITEM newItem);
}
