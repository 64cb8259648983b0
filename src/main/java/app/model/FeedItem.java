package app.model;

/**
 * A row of the favourites feed (app.ui.feed.ItemAdapter). getViewType returns the row's layout id,
 * which also selects its holder.
 */
public interface FeedItem {
    int getViewType();
}
