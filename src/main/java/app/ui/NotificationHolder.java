package app.ui;

import android.view.View;

/**
 * Forwards card taps and long presses to the adapter, whose base hooks throw unless overridden. It
 * is created for type 1.
 */
public class NotificationHolder extends NotificationListAdapter.NotificationViewHolder {

    private NotificationListAdapter mAdapter;

    public NotificationHolder(NotificationListAdapter adapter, View itemView) {
        adapter.super(itemView);
        this.mAdapter = adapter;
    }

    /**
     * Called when this notification is clicked.
     */
    @Override
    public void onCardClick(CategoryData item) {
        mAdapter.onNotificationClick(item);
    }

    /**
     * Called when this notification is long clicked
     */
    @Override
    public void onCardLongClick(CategoryData item) {
        mAdapter.onNotificationLongClick(item);
    }

}
