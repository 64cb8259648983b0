/*
 * Row holder for the action-buttons row that passes each delete-all press to onDeleteAll of the
 * adapter it was built with.
 */
package app.ui;

import android.view.View;

public class ActionButtonsHolder extends NotificationListAdapter.ActionButtonsViewHolder {

    private NotificationListAdapter adapter;

    public ActionButtonsHolder(NotificationListAdapter adapter, View view) {
        adapter.super(view);
        this.adapter = adapter;
    }

    @Override
    public void onDeleteAllClicked() {
        adapter.onDeleteAll();
    }

}
