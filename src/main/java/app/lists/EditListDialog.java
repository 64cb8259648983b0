/*
 * A DialogFragment form that creates a list or edits the title and description of an existing one.
 * The static factories set the mode, the listener and the list fields directly on the instance.
 * onCreateView inflates the form, builds a progress dialog that cannot be cancelled, and fills in
 * the fields when a list is present. The save button reads both fields into submit. In CREATE mode
 * submit posts a create request through ApiClient2; in EDIT mode it updates the list object and
 * runs FavoriteListUpdateTask. Completion hides the progress, notifies the listener and dismisses
 * the dialog.
 */
package app.lists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import de.quatanor.R;

import com.afollestad.materialdialogs.MaterialDialog;

import app.api.ApiClient2;
import app.api.SuccessCallback;
import app.favorites.FavoriteListUpdateTask;

import app.model.FavoriteList;
import app.model.ItemType;

public class EditListDialog extends DialogFragment {

    public SuccessCallback createdListener;

    public ResultListener resultListener;

    public Mode mode;

    public ItemType listType;

    public FavoriteList list;

    public MaterialDialog progressDialog;

    /**
     * Edit mode needs the list to change; resultListener later receives that same instance.
     */
    public static EditListDialog newEdit(ResultListener listener, FavoriteList list) {
        EditListDialog dialog = new EditListDialog();
        dialog.mode = Mode.EDIT;
        dialog.resultListener = listener;
        dialog.list = list;
        return dialog;
    }

    /**
     * createdListener runs after a successful create.
     */
    public static EditListDialog newCreate(SuccessCallback createdListener, ItemType type) {
        EditListDialog dialog = new EditListDialog();
        dialog.mode = Mode.CREATE;
        dialog.createdListener = createdListener;
        dialog.listType = type;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_edit_list, container, false);
        progressDialog = new MaterialDialog.Builder(inflater.getContext())
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .build();
        TextView title = root.findViewById(R.id.title);
        // The heading is the only visible difference between the two modes; the form layout is the
        // same.
        title.setText(mode == Mode.CREATE ? R.string.code_list_dialog_title_create :
                R.string.code_list_dialog_title_edit);
        setCancelable(true);
        View ok = root.findViewById(R.id.ok);
        ok.setOnClickListener(view -> onSaveClicked(inflater, root, view));
        // Fields are prefilled only in edit mode, because newCreate leaves list null.
        if (list != null) {
            TextInputEditText titleInputEditText = root.findViewById(R.id.list_title);
            titleInputEditText.setText(list.getCaption());
            TextInputEditText descriptionInputEditText = root.findViewById(R.id.list_description);
            descriptionInputEditText.setText(list.getDescription());
        }
        return root;
    }

    private void onSaveClicked(LayoutInflater inflater, View root, View view) {
        View titleInput = root.findViewById(R.id.list_title);
        View descriptionInput = root.findViewById(R.id.list_description);
        submit(inflater.getContext(), textOf(titleInput), textOf(descriptionInput));
    }

    private void onEdited() {
        if (resultListener != null) {
            resultListener.onResult(list);
        }
        setProgress(false);
        // The request can finish after the fragment has been removed, so dismiss is called only
        // while it is still added.
        if (isAdded()) dismiss();
    }

    private void onCreated() {
        if (createdListener != null) {
            createdListener.onSuccess();
        }
        setProgress(false);
        if (isAdded()) dismiss();
    }

    public final void submit(Context context, String title, String description) {
        switch (mode) {
            case CREATE: {
                // New lists are always created with private access. addString sends name and
                // description even when they are empty strings.
                setProgress(true);
                new ApiClient2.ClientBuilder(context)
                        .setIncludeDefaults(true)
                        .addPage("da_create_fav_list")
                        .addIfNotNull("type", listType.getValue())
                        .addString("name", title)
                        .addString("description", description)
                        .addIfNotNull("access", FavoriteList.Access.PRIVATE.getValue())
                        .setListener(() -> onCreated())
                        .setErrorListener(error -> showError(error))
                        .executeAsync();
                break;
            }
            case EDIT: {
                // With no list, edit mode does nothing: no progress is shown and no request is
                // made.
                if (list != null) {
                    setProgress(true);
                    // The caption and description are written to the list object before the update
                    // runs, so onEdited hands the listener the same, already changed instance.
                    list.setCaption(title);
                    list.setDescription(description);
                    new FavoriteListUpdateTask(context,
                            list,
                            () -> onEdited(),
                            error -> showError(error)).start();
                }
                break;
            }
        }

    }

    /**
     * Relies on progressDialog, which exists only after onCreateView has run.
     */
    public final void setProgress(boolean progress) {
        if (progress) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    public final void showError(Throwable throwable) {
        setProgress(false);
        // Without a context the fragment is detached, so only the progress is hidden and no error
        // dialog is shown.
        if (getContext() == null) {
            return;
        }
        new MaterialDialog.Builder(getContext())
                .title(R.string.code_error)
                .content(R.string.code_list_dialog_error_message, throwable.getMessage())
                .positiveText(R.string.code_ok)
                .autoDismiss(true)
                .show();
    }

    /**
     * Returns an empty string for a null view, a view that is not an EditText, or null text, so
     * submit always gets non-null strings. TextInputEditText passes because it is an EditText.
     */
    public static String textOf(View view) {
        if (view == null) {
            return "";
        }
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            return editText.getText() == null ? "" : editText.getText().toString();
        }
        return "";
    }

    public interface ResultListener {
        void onResult(FavoriteList list);
    }

    public enum Mode {
        CREATE,
        EDIT
    }

}
