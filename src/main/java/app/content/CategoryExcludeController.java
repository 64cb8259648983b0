/*
 * Lets the user pick categories to hide and stores their ids as a string set under the
 * "user_excluded_categories" preference. load() shows a spinner dialog and starts a CategoryLoader
 * thread, which fetches the list and keeps only selectable entries. The loader posts done, then
 * result or error, to the main looper, so the spinner is dismissed before the picker or error
 * toast appears. The picker is pre-checked from the stored set. Apply saves the checked ids and
 * reset deletes the key, and both then post the controller's DoneCallback.
 */
package app.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonPayload;
import app.api.ListResponse;
import app.api.ResultCallback;
import app.core.Preferences;

import de.quatanor.R;

import androidx.collection.ArraySet;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.json.JSONException;

/**
 * Shows a multi-choice dialog of available categories and
 * lets the user persist a list of excluded category catIds
 * into Preferences("user_excluded_categories").
 */
public class CategoryExcludeController {
    public Context context;
    public MaterialDialog dialog;
    public Handler handler;
    /**
     * May be null, in which case notifyDone does nothing.
     */
    public DoneCallback doneCallback;

    public CategoryExcludeController(Context context, DoneCallback doneCallback) {
        // Bound to the main looper, so callbacks run on the UI thread whichever thread calls
        // notifyDone.
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.doneCallback = doneCallback;
    }

    /**
     * Posts rather than calls, so the callback runs after the current dialog callback has
     * returned.
     */
    public final void notifyDone() {
        if (doneCallback != null) {
            handler.post(doneCallback::onDone);
        }
    }

    /**
     * titles and catIds are filled in the same order, so dialog index i always maps to
     * catIds.get(i). An empty collection opens a dialog with no items.
     */
    public final void showExcludeDialog(Collection<CategoryItem> categories) {
        ArrayList<String> titles = new ArrayList<>();   // category names (UI)
        ArrayList<String> catIds = new ArrayList<>();   // matching cat_ids

        // current excluded ids from prefs
        Set<String> currentExcluded = Preferences.getStringSet("user_excluded_categories", new ArraySet<>());
        ArrayList<Integer> preChecked = new ArrayList<>();

        // A stored id that no longer appears in the list is simply not shown and not pre-checked.
        for (CategoryItem item : categories) {
            titles.add(item.getName());
            catIds.add(item.getCatId());
            if (currentExcluded.contains(item.getCatId())) {
                // index of the item to pre-check
                preChecked.add(titles.size() - 1);
            }
        }

        // Alias of this, used by the lambdas below.
        CategoryExcludeController controller = this;
        // Neutral button resets the stored set. The multi-choice callback turns the checked
        // indices into saved ids.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(context).title(R.string.code_preview_exclude_title).content(R.string.code_preview_exclude_message).items(titles).positiveText(R.string.code_preview_exclude_apply).cancelable(true).neutralText(R.string.code_preview_exclude_reset).onNeutral((dialog, action) -> controller.resetExcluded(dialog, action)).itemsCallbackMultiChoice(preChecked.toArray(new Integer[0]), (dialog, selected, fromUser) -> controller.saveExcluded(catIds, dialog, selected, fromUser)
        );

        builder.show();
    }

    /**
     * Deletes the key instead of storing an empty set. The next showExcludeDialog then gets the
     * empty default, so nothing is pre-checked.
     */
    private void resetExcluded(MaterialDialog dialog, DialogAction action) {
        Preferences.remove("user_excluded_categories");
        notifyDone();
    }

    /**
     * Maps each checked index through catIds and stops adding once 20 ids are held. For example,
     * with 25 boxes checked only the first 20 in selectedIndices order are stored. Returns true so
     * the dialog accepts the selection.
     */
    private boolean saveExcluded(ArrayList<String> catIds, MaterialDialog dialog, Integer[] selectedIndices, CharSequence[] text) {
        final Set<String> toSave = new ArraySet<>();
        for (int idx : selectedIndices) {
            if (toSave.size() < 20) {
                toSave.add(catIds.get(idx));
            }
        }
        Preferences.putStringSet("user_excluded_categories", toSave);
        notifyDone();
        return true;
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the indeterminate progress dialog once; later load calls reuse the same instance.
     */
    public final void ensureDialog() {
        if (dialog == null) {
            dialog = new MaterialDialog.Builder(context).progress(true, 1).progressIndeterminateStyle(true).build();
        }
    }

    /**
     * The spinner is shown before the thread starts, so the loader's done callback, which
     * dismisses it, always finds a dialog.
     */
    public void load() {
        ensureDialog();
        dialog.show();

        CategoryExcludeController controller = this;
        // Wires the loader's done callback to dismissDialog, not to the controller's DoneCallback.
        // That one fires only after reset or save.
        CategoryLoader load = new CategoryLoader(context, collection -> showExcludeDialog(collection), throwable -> controller.showError(throwable), () -> controller.dismissDialog());
        load.start();
    }

    /**
     * Shows the exception's message as a long toast.
     */
    public final void showError(Throwable throwable) {
        Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_LONG).show();
    }

    public static class CategoryItem {
        public String catId;
        public String name;

        public CategoryItem(String catId, String name) {
            this.catId = catId;
            this.name = name;
        }

        public String getCatId() {
            return catId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Fired by the controller after reset or save, and by the loader once loading ends either way.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Runs the request off the UI thread. Every callback is posted to a main-looper handler, and
     * null callbacks are skipped.
     */
    public static class CategoryLoader extends Thread {
        public Context context;
        public Handler handler;
        public ErrorListener errorCallback;
        public ResultCallback<Collection<CategoryItem>> resultCallback;
        public CategoryExcludeController.DoneCallback doneCallback;

        public CategoryLoader(
                final Context context,
                ResultCallback<Collection<CategoryItem>> resultCallback,
                ErrorListener errorCallback,
                CategoryExcludeController.DoneCallback doneCallback
        ) {
            this.handler = new Handler(Looper.getMainLooper());
            this.context = context;
            this.resultCallback = resultCallback;
            this.errorCallback = errorCallback;
            this.doneCallback = doneCallback;
        }

        /**
         * Runs on the main thread; only reached through deliverError, which has already checked
         * errorCallback for null.
         */
        private void reportError(Throwable throwable) {
            errorCallback.onError(throwable);
        }

        private void deliverResult(Collection categories) {
            resultCallback.onResult(categories);
        }

        /**
         * Blocking network call, so it must run on this thread rather than the UI thread. Its
         * exceptions end up in run's catch.
         */
        public final ListResponse requestCategories() throws ListResponse.ParseFailure, IOException {
            return new ApiClient2.ClientBuilder(context).setIncludeDefaults(true).addPage("da_get_cats").fetchList();
        }

        /**
         * Keeps items with type 1 that do not have mode_all set. {type:1} passes, {type:1,
         * mode_all:true} fails, and a missing type defaults to 0 and fails.
         */
        public final boolean isSelectable(JsonPayload item) {
            return item.optInt("type", 0) == 1 && !item.optBoolean("mode_all", false);
        }

        /**
         * getString throws if cat_id is missing. That aborts the whole list and sends the load
         * down the error path.
         */
        public final CategoryItem parseCategory(final JsonPayload item) throws JSONException {
            return new CategoryItem(item.getString("cat_id"), item.getSecureString("name"));
        }

        public final void notifyDone() {
            if (doneCallback != null) {
                handler.post(doneCallback::onDone);
            }
        }

        /**
         * Done is posted before the error, and the handler runs posts in order, so the spinner
         * closes before the toast.
         */
        public final void deliverError(Throwable throwable) {
            notifyDone();
            if (errorCallback != null) {
                handler.post(() -> reportError(throwable));
            }
        }

        /**
         * Same ordering as deliverError: the spinner is dismissed before showExcludeDialog runs.
         */
        public final void deliverResults(Collection<CategoryItem> result) {
            notifyDone();
            if (resultCallback != null) {
                handler.post(() -> deliverResult(result));
            }
        }

        @Override
        public void run() {
            try {
                final ListResponse response = requestCategories();
                if (response.isSuccess()) {
                    final ArrayList<CategoryItem> result = new ArrayList<>();
                    for (JsonPayload item : response.getItems()) {
                        if (isSelectable(item)) {
                            result.add(parseCategory(item));
                        }
                    }
                    deliverResults(result);
                } else {
                    // A failed response becomes an exception carrying the server's error_message,
                    // or "Remote error." if absent, so it shares the catch path below.
                    throw new RemoteException(response.getHeader().optSecureString("error_message", "Remote error."));
                }
            } catch (Exception e) {
                e.printStackTrace();
                deliverError(e);
            }
        }
    }
}
