/*
 * Handles a tap on a joke entry by showing one of two bottom sheets. When readOnly is false, the
 * sheet offers a delete item that removes the entry through the da_remove_fav_list_item page and
 * then passes the item and position to the EntryCallback. When readOnly is true, the sheet only
 * shows a message and has nothing to select. The flag is read on every tap, so changing the public
 * field takes effect on the next action. Request failures become a snackbar on the host Activity.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import com.google.android.material.snackbar.Snackbar;
import com.kennyc.bottomsheet.BottomSheet;

import de.quatanor.R;

import app.api.ApiClient2;
import app.model.JokeItem;
import app.sheet.SheetItem;
import app.sheet.SheetListener;

public class EntryOptionsMenu implements JokeItem.JokeAction {

    public Context context;
    /**
     * Chooses in onAction between the delete sheet and the message-only sheet.
     */
    public boolean readOnly;
    public EntryCallback callback;

    public EntryOptionsMenu(Context context, boolean readOnly, EntryCallback callback) {
        this.context = context;
        this.readOnly = readOnly;
        this.callback = callback;
    }

    @Override
    public void onAction(JokeItem item, int position) {
        if (!readOnly) {
            showDeleteMenu(item, position);
        } else {
            showNoOptionsMenu(item);
        }
    }

    public final void showErrorSnackbar(Throwable error) {
        if (context instanceof Activity) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                    String.format(context.getString(R.string.code_lists_operation_failed), error.getMessage()),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * This sheet has no menu items and no listener, so the user can only dismiss it.
     */
    public final void showNoOptionsMenu(JokeItem item) {
        new BottomSheet.Builder(context)
                .setTitle(String.format("Entry #%1$s", item.getId()))
                .setMessage(R.string.code_lists_no_options_available)
                .show();
    }

    /**
     * The item and position captured here are the ones sent to the server and to the callback,
     * even if the adapter has changed by the time the request finishes.
     */
    public final void showDeleteMenu(JokeItem item, int position) {
        new BottomSheet.Builder(context)
                .setTitle(String.format("Entry #%1$s", item.getId()))
                .addMenuItem(new SheetItem(context, 1, context.getString(R.string.code_lists_delete_item_action), R.drawable.ic_delete))
                .setListener(new SheetListener() {
                    @Override
                    public void onSelect(BottomSheet dialog, MenuItem menuItem, Object object) {
                        // Id 1 is the single delete item added above; other ids do nothing.
                        if (menuItem.getItemId() == 1) {
                            // The callback is reached only through the success listener, so the
                            // entry stays in the list if removal fails.
                            new ApiClient2.ClientBuilder(EntryOptionsMenu.this.context)
                                    .setIncludeDefaults(true)
                                    .addPage("da_remove_fav_list_item")
                                    .addIfNotNull("item", item.getId())
                                    .setListener(() -> this.onDelete(item, position))
                                    .setErrorListener(this::showError)
                                    .executeAsync();
                        }
                    }

                    @Override
                    public void onShow(BottomSheet dialog, Object object) {

                    }

                    // This position parameter shadows the one passed to showDeleteMenu; onDelete
                    // in onSelect uses the captured outer value.
                    @Override
                    public void onDismiss(BottomSheet dialog, Object object, int position) {

                    }

                    private void onDelete(JokeItem item, int position) {
                        // A null callback is allowed, and deletion then happens on the server
                        // only.
                        if (callback != null) {
                            callback.onEntryAction(item, position);
                        }
                    }

                    private void showError(Throwable error) {
                        EntryOptionsMenu.this.showErrorSnackbar(error);
                    }
                })
                .show();
    }
}
