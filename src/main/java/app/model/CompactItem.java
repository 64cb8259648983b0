package app.model;

import de.quatanor.R;

/**
 * A favourite list in the short form (caption and access only), with just the open action.
 */
public class CompactItem extends FavoriteListEntry {

    public CompactItem(FavoriteList list, FavoriteListAction clickListener) {
        super(list, clickListener, null, null);
    }

    @Override
    public int getViewType() {
        return R.layout.lists_compact;
    }
}
