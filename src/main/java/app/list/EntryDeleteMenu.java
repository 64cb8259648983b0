/*
 * Shows a bottom sheet for a comment entry with a single delete item. Choosing it sends an
 * asynchronous request to the da_remove_fav_list_item page with the entry id. Only when that
 * request succeeds are the comment and its position handed to the EntryCallback, so the caller can
 * drop the entry from its list. A failed request is shown as a snackbar on the Activity's content
 * view.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import com.google.android.material.snackbar.Snackbar;
import com.kennyc.bottomsheet.BottomSheet;

import de.quatanor.R;

import app.api.ApiClient2;
import app.model.CommentItem;
import app.sheet.SheetItem;
import app.sheet.SheetListener;

public class EntryDeleteMenu implements CommentItem.CommentAction {

    public Context entryContext;
    public EntryCallback callback;

    public EntryDeleteMenu(Context context, EntryCallback callback) {
        this.entryContext = context;
        this.callback = callback;
    }

    @Override
    public void onAction(CommentItem comment, int position) {
        // The title and the request both use comment.getId(), so the sheet names the same entry
        // that is removed.
        new BottomSheet.Builder(entryContext)
                .setTitle(String.format("Entry #%1$s", comment.getId()))
                .addMenuItem(new SheetItem(entryContext, 1, entryContext.getString(R.string.code_lists_delete_item_action), R.drawable.ic_delete))
                .setListener(new SheetListener() {
                    @Override
                    public void onSelect(BottomSheet dialog, MenuItem item, Object object) {
                        // Id 1 matches the only SheetItem added above; any other id is ignored.
                        if (item.getItemId() == 1) {
                            // The server call starts only after the user picks the item, and the
                            // callback runs from the success listener, so the list is left
                            // unchanged when the request fails.
                            new ApiClient2.ClientBuilder(EntryDeleteMenu.this.entryContext)
                                    .setIncludeDefaults(true)
                                    .addPage("da_remove_fav_list_item")
                                    .addIfNotNull("item", comment.getId())
                                    .setListener(() -> this.onDelete(comment, position))
                                    .setErrorListener(this::reportError)
                                    .executeAsync();
                        }
                    }

                    @Override
                    public void onShow(BottomSheet dialog, Object object) {

                    }

                    @Override
                    public void onDismiss(BottomSheet dialog, Object object, int position) {

                    }

                    private void onDelete(CommentItem comment, int position) {
                        // A null callback still lets the server deletion happen, but nothing is
                        // told about it.
                        if (callback != null) {
                            callback.onEntryAction(comment, position);
                        }
                    }

                    private void reportError(Throwable error) {
                        EntryDeleteMenu.this.showErrorSnackbar(error);
                    }
                })
                .show();
    }

    /**
     * Fills the operation-failed string with the error message; when the context is not an
     * Activity there is no view to attach to, so no message is shown.
     */
    public final void showErrorSnackbar(Throwable error) {
        if (entryContext instanceof Activity) {
            Snackbar.make(((Activity) entryContext).findViewById(android.R.id.content),
                    String.format(entryContext.getString(R.string.code_lists_operation_failed), error.getMessage()),
                    Snackbar.LENGTH_SHORT).show();
        }
    }
}
