/*
 * Lets the user pick one of their lists for a single item, or create a new list first. The
 * constructor builds a list dialog backed by an ItemAdapter, plus a progress dialog, but fetches
 * nothing; loadLists or reload has to be called. Lists come in through FavoriteListsLoader and are
 * filtered in onListsLoaded, which then shows the dialog. Tapping an entry sends an add request
 * through ApiClient2, and its success or error callback closes everything. The progress dialog
 * stays up while either request is pending.
 */
package app.lists;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.api.ApiClient2;
import app.favorites.FavoriteListsLoader;
import app.ui.feed.ItemAdapter;

import app.model.FavoriteList;
import app.model.FavoriteListEntry;
import app.model.FeedItem;
import app.model.ItemType;

import java.util.ArrayList;
import java.util.List;

public class AddToListDialog {

    public MaterialDialog listDialog;

    public MaterialDialog progressDialog;

    public ItemAdapter listAdapter;

    public Context context;

    public ItemType itemType;

    public String itemId;

    public ItemType targetType;

    /**
     * type is the kind of the item being added, and targetType is the list kind it may go into;
     * only lists of targetType are offered.
     */
    public AddToListDialog(Context context, ItemType type, String itemId, ItemType targetType) {
        this.context = context;
        this.itemType = type;
        this.itemId = itemId;
        this.targetType = targetType;
        setupDialogs();
    }

    private void onCancel(DialogInterface dialogInterface) {
        dismissDialog();
    }

    private void onAdd(MaterialDialog dialog, DialogAction dialogAction) {
        showCreateDialog();
    }

    public final void onListsLoaded(List<FeedItem> items) {
        List<FeedItem> feedItems = new ArrayList<>();
        for (FeedItem item : items) {
            if (item instanceof FavoriteList) {
                FavoriteList list = (FavoriteList) item;
                // Only lists of the wanted type that the user may change are offered. Any FeedItem
                // that is not a FavoriteList is added unfiltered.
                if (list.getType() == targetType && !list.isReadOnly()) {
                    feedItems.add(item);
                }
            } else {
                feedItems.add(item);
            }
        }
        listAdapter.addItems(feedItems);
        setProgress(false);
        // This callback also runs after reload while the dialog is already open, so show is called
        // only when it is hidden.
        if (!listDialog.isShowing()) {
            listDialog.show();
        }
    }

    private void onItemClicked(FavoriteListEntry entry, int position) {
        addToList(entry);
    }

    /**
     * Safe to call more than once: dialogs that already exist are kept and only the adapter's rows
     * are cleared. The list dialog's neutral button leads to list creation.
     */
    public final void setupDialogs() {
        if (listAdapter == null) {
            listAdapter = new ItemAdapter();
        } else {
            listAdapter.clearItems();
        }
        if (listDialog == null) {
            listDialog = new MaterialDialog.Builder(context)
                    .title(R.string.code_lists_add_dialog_title)
                    .content(R.string.code_lists_add_dialog_message)
                    .cancelable(true)
                    .cancelListener(dialog -> onCancel(dialog))
                    .adapter(listAdapter, new LinearLayoutManager(context))
                    .neutralText(R.string.code_lists_add_dialog_add_new)
                    .onNeutral((dialog, action) -> onAdd(dialog, action))
                    .build();
        }
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 1)
                    .progressIndeterminateStyle(true)
                    .build();
        }
    }

    public final void reload() {
        // Clearing before loading keeps rows from being duplicated when a newly created list
        // triggers a refetch. Without an adapter, only the dialogs are built and nothing is
        // loaded.
        if (listAdapter != null) {
            listAdapter.clearItems();
            loadLists();
        } else {
            setupDialogs();
        }
    }

    public final void setProgress(boolean progress) {
        // Both branches check for null, so this is a no-op before setupDialogs has built the
        // progress dialog.
        if (progress && progressDialog != null) {
            progressDialog.show();
        } else {
            if (!progress && progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Used for both a failed list load and a failed add; in either case the progress dialog is
     * hidden, the error message is shown in its own dialog, and the picker is closed.
     */
    public final void onAddError(Throwable throwable) {
        setProgress(false);
        new MaterialDialog.Builder(context)
                .title(R.string.code_error)
                .content(R.string.code_lists_add_error_message, throwable.getMessage())
                .positiveText(R.string.code_ok)
                .cancelable(true)
                .show();
        dismissDialog();
    }

    public final void onAddSuccess() {
        dismissDialog();
        // The confirmation snackbar is only possible when the context is MainActivity; for any
        // other context the dialog just closes.
        if (context instanceof MainActivity) {
            ((MainActivity) context).showSnackbarResource(R.string.code_lists_add_dialog_success_message, 4);
        }
    }

    public final void dismissDialog() {
        setProgress(false);
        if (listDialog != null) {
            listDialog.cancel();
        }
    }

    public final void showCreateDialog() {
        // A support fragment manager is needed to show EditListDialog, so for any other context
        // the neutral button does nothing.
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        // targetType is used as the type of the new list. reload runs once the list has been
        // created.
        EditListDialog.newCreate(() -> reload(), targetType).show(
                ((FragmentActivity) context).getSupportFragmentManager(),
                "AddList");
    }

    public final void addToList(FavoriteList list) {
        // Sends the chosen list's id, the item type's value and the item id; addIfNotNull leaves
        // out any parameter whose value is null.
        setProgress(true);
        new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_add_fav_list_item")
                .addIfNotNull("list", list.getId())
                .addIfNotNull("type", itemType.getValue())
                .addIfNotNull("item", itemId)
                .setErrorListener(throwable -> onAddError(throwable))
                .setListener(() -> onAddSuccess())
                .executeAsync();
    }

    public void loadLists() {
        // The loader gets an empty string as its data argument and a no-op for its second
        // callback. Both load errors and the result come back through the handlers shown.
        setProgress(true);
        new FavoriteListsLoader(context,
                "",
                (entry, position) -> onItemClicked(entry, position),
                () -> {
                },
                throwable -> onAddError(throwable),
                result -> onListsLoaded(result)).start();
    }
}
