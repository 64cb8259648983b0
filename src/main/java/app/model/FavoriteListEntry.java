package app.model;

import de.quatanor.R;

import lombok.Getter;

/**
 * A favourite list shown as a card, with the actions for a tap on the card, on its owner and on
 * its menu button. Any of them may be null.
 */
@Getter
public class FavoriteListEntry extends FavoriteList implements FeedItem {
    public FavoriteListAction clickListener;
    public FavoriteListAction userClickListener;
    public FavoriteListAction menuListener;

    public interface FavoriteListAction {
        void onAction(FavoriteListEntry list, int position);
    }

    public FavoriteListEntry(FavoriteList list, FavoriteListAction clickListener, FavoriteListAction userClickListener, FavoriteListAction menuListener) {
        super(list.id, list.caption, list.description, list.updated, list.itemCount, list.type, list.access, list.readOnly, list.user);
        this.clickListener = clickListener;
        this.userClickListener = userClickListener;
        this.menuListener = menuListener;
    }

    @Override
    public int getViewType() {
        return R.layout.lists_item;
    }
}
