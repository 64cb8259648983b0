/*
 * Builds the per-list bottom sheet for a favorite list card and carries out the chosen action.
 * Read-only lists get only a copy-link item. Owned lists also get delete, edit and an access
 * toggle whose label and icon follow the current access. Each sheet's selection goes to a
 * ListMenuCallback that holds the list and its adapter position. The actions either change the
 * server through ApiClient2 and then report to the update or delete callback, open EditListDialog,
 * or copy an "@list:" link to the clipboard. Server failures and the copy result show as snackbars
 * when the context is an Activity.
 */
package app.list;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.kennyc.bottomsheet.BottomSheet;

import app.lists.EditListDialog;

import de.quatanor.R;

import app.api.ApiClient2;
import app.model.FavoriteList;
import app.model.FavoriteListEntry;
import app.sheet.SheetItem;
import app.sheet.SheetListener;

public class ListCardMenu implements FavoriteListEntry.FavoriteListAction {

    public final Context context;
    /**
     * Neither callback is null-checked before use, so both must be non-null whenever edit, access
     * or delete actions can run.
     */
    public final UpdateCallback updateCallback;
    public final DeleteCallback deleteCallback;

    public interface UpdateCallback {
        void onUpdate(FavoriteListEntry list, int position);
    }

    public interface DeleteCallback {
        void onDelete(FavoriteListEntry list, int position);
    }

    /**
     * The delete callback comes before the update callback here, the reverse of the field order.
     */
    public ListCardMenu(Context context, DeleteCallback deleteCallback, UpdateCallback callback) {
        this.context = context;
        this.deleteCallback = deleteCallback;
        this.updateCallback = callback;
    }

    @Override
    public void onAction(FavoriteListEntry list, int position) {
        // Read-only lists can only have their link copied; any other list gets the full owner
        // menu.
        if (list.isReadOnly()) {
            showCopyLinkMenu(list, position);
        } else {
            showOwnerMenu(list, position);
        }
    }

    /**
     * Item ids 1 delete, 2 edit, 3 access and 4 copy link are what ListMenuCallback switches on;
     * the order of the addMenuItem calls only sets the display order.
     */
    public final void showOwnerMenu(FavoriteListEntry list, int position) {
        new BottomSheet.Builder(context)
                .addMenuItem(new SheetItem(context, 1, context.getString(R.string.code_list_card_menu_delete), R.drawable.ic_delete))
                .addMenuItem(new SheetItem(context, 2, context.getString(R.string.code_list_card_menu_edit), R.drawable.ic_pencil))
                .addMenuItem(new SheetItem(context, 4, context.getString(R.string.code_list_card_menu_copy_link), R.drawable.ic_copy))
                .addMenuItem(new SheetItem(context, 3, list.getAccess() == FavoriteList.Access.PRIVATE ?
                        context.getString(R.string.code_list_card_menu_make_public) : context.getString(R.string.code_list_card_menu_make_private), list.getAccess() == FavoriteList.Access.PRIVATE ?
                        R.drawable.ic_earth : R.drawable.ic_lock))
                .setCancelable(true)
                .setTitle(String.format(context.getString(R.string.code_list_card_menu_title), list.getId()))
                .setListener(new ListCardMenu.ListMenuCallback(list, position))
                .show();
    }

    /**
     * Reuses id 4 so that the same ListMenuCallback copy-link branch handles this sheet.
     */
    public final void showCopyLinkMenu(FavoriteListEntry list, int position) {
        new BottomSheet.Builder(context)
                .setCancelable(true)
                .setTitle(String.format(context.getString(R.string.code_list_card_menu_title), list.getId()))
                .addMenuItem(new SheetItem(context, 4, context.getString(R.string.code_list_card_menu_copy_link), R.drawable.ic_copy))
                .setListener(new ListCardMenu.ListMenuCallback(list, position))
                .show();
    }

    /**
     * Holds the list and position from when the sheet was built, so every action refers to that
     * card.
     */
    public class ListMenuCallback implements SheetListener {

        public final FavoriteListEntry list;
        public final int position;

        public ListMenuCallback(FavoriteListEntry list, int position) {
            this.list = list;
            this.position = position;
        }

        @Override
        public void onSelect(BottomSheet dialog, MenuItem item, Object object) {
            // Ids not listed fall through with no action.
            switch (item.getItemId()) {
                case 1:
                    showDeleteDialog(list, position);
                    break;
                case 2:
                    // Editing needs a FragmentActivity's fragment manager; with any other context
                    // this choice does nothing.
                    if (context instanceof FragmentActivity) {
                        // onListUpdated casts the dialog's FavoriteList result to
                        // FavoriteListEntry, so the dialog must return that subtype.
                        EditListDialog.newEdit((list) -> this.onListUpdated(list), list)
                                .show(((FragmentActivity) context).getSupportFragmentManager(), "EditList");
                    }
                    break;
                case 3:
                    setAccess(list, position);
                    break;
                case 4:
                    copyLink(list);
                    break;
            }
        }

        @Override
        public void onShow(BottomSheet dialog, Object object) {

        }

        @Override
        public void onDismiss(BottomSheet dialog, Object object, int position) {

        }

        private void onListUpdated(FavoriteList list) {
            // The position kept by this callback is passed, not one taken from the dialog.
            updateCallback.onUpdate((FavoriteListEntry) list, position);
        }
    }

    public final void showError(Throwable error) {
        if (context instanceof Activity) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                    String.format(context.getString(R.string.code_lists_operation_failed), error.getMessage()),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    public final void showMessage(String message) {
        if (context instanceof Activity) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only after the server accepts the change, so the local access and the card update
     * happen together.
     */
    private void applyAccess(FavoriteListEntry list, FavoriteList.Access access, int position) {
        list.setAccess(access);
        updateCallback.onUpdate(list, position);
    }

    public final void copyLink(FavoriteListEntry list) {
        // For a list with id 42 this copies "@list:42".
        String url = "@list:" + list.getId();
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", url);
            clipboard.setPrimaryClip(clip);

            showMessage("Copied!");
        } catch (Exception error) {
            showError(error);
        }
    }

    public final void setAccess(FavoriteListEntry list, int position) {
        // Toggles the access: PRIVATE becomes PUBLIC and any other value becomes PRIVATE, and the
        // same value is both sent to the server and applied locally on success.
        FavoriteList.Access access = list.getAccess() == FavoriteList.Access.PRIVATE ? FavoriteList.Access.PUBLIC : FavoriteList.Access.PRIVATE;
        new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_set_fav_list_access")
                .addIfNotNull("list", list.getId())
                .addIfNotNull("modifier", access.getValue())
                .setListener(() -> this.applyAccess(list, access, position))
                .setErrorListener(this::showError)
                .executeAsync();
    }

    /**
     * Only the positive button starts deletion; cancelling or pressing the negative button leaves
     * the list alone.
     */
    public final void showDeleteDialog(FavoriteListEntry list, int position) {
        new MaterialDialog.Builder(context)
                .title(R.string.code_lists_confirm_delete_title)
                .content(R.string.code_lists_confirm_delete_message, list.getCaption())
                .positiveText(R.string.code_ok)
                .negativeText(R.string.code_cancel)
                .cancelable(true)
                .onPositive((dialog, action) -> this.confirmDelete(list, position, dialog, action))
                .show();
    }

    /**
     * The list is only reported as deleted from the success listener, after the server confirms
     * the da_remove_fav_list request.
     */
    private void confirmDelete(FavoriteListEntry list, int position, MaterialDialog dialog, DialogAction action) {
        new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_remove_fav_list")
                .addIfNotNull("list", list.getId())
                .setListener(() -> this.onDeleted(list, position))
                .setErrorListener(this::showError)
                .executeAsync();
    }

    private void onDeleted(FavoriteListEntry list, int position) {
        deleteCallback.onDelete(list, position);
    }
}
