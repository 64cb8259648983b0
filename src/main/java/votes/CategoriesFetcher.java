/*
 * Downloads the category list on a background thread and delivers it to the main thread. run()
 * calls requestCategories(), which builds an ApiClient2 request for the da_get_cats page with
 * defaults included. It then turns each returned JsonPayload into a Category through
 * parseCategory(). Success, or any exception, is posted through a main-looper Handler to the
 * result or error callback, and either callback may be null to skip that notification. Every
 * category built by one fetcher carries the same uniqueId as its timestamp.
 */
package votes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonPayload;
import app.api.ListResponse;
import app.api.ResultCallback;

import app.model2.Category;

public class CategoriesFetcher extends Thread {
    public Context context;
    public ResultCallback<List<Category>> callback;
    public ErrorListener errorCallback;

    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Random value drawn once per fetcher; parseCategory stamps it on every Category, so one batch
     * shares a single tag.
     */
    public long uniqueId = UUID.randomUUID().getMostSignificantBits();

    public CategoriesFetcher(Context context, ResultCallback<List<Category>> callback,
                             ErrorListener errorCallback) {
        this.context = context;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    private void notifySuccess(ArrayList<Category> categories) {
        callback.onResult(categories);
    }

    private void notifyError(Exception e) {
        errorCallback.onError(e);
    }

    public final ListResponse requestCategories() throws ListResponse.ParseFailure, IOException {
        return new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_get_cats")
                .fetchList();
    }

    public final Category parseCategory(JsonPayload data) {
        Category category = new Category();
        category.setTimestamp(uniqueId);

        // ID of the category.
        // Default value is "-1".
        category.setCatId(data.optString("cat_id", "-1"));

        // Caption that describes the category.
        // Default value is "#ERR".
        category.setCaption(data.optSecureString("name", "#ERR"));

        // The category icon.
        category.setIcon(data.optSecureString("icon", null));

        // Category's count of items.
        // Default value is "#ERR".
        category.setCount(data.optString("counter", "#ERR"));

        // Is the category's icon remote.
        category.setRemoteIcon(data.optBoolean("remote_icon", false));

        // Will the category items be read-only.
        category.setReadOnly(data.optBoolean("read_only", false));

        // Flag read from mode_all, false when the key is absent.
        category.setAll(data.optBoolean("mode_all", false));

        // A type of 2 marks the category as a header.
        category.setHeader(data.optInt("type", 1) == 2);

        // Is the category pinned.
        category.setPinned(data.optBoolean("pinned", false));
        return category;
    }

    @Override
    public void run() {
        try {
            ListResponse response = requestCategories();
            // A response that arrives but reports failure is turned into an exception, so it
            // reaches the error callback the same way as network or parse errors.
            if (!response.isSuccess()) {
                throw new RemoteException("Unable to fetch categories.");
            }

            // The list is built fully on this thread before posting, so the main thread only ever
            // receives a finished list.
            final ArrayList<Category> list = new ArrayList<>();
            for (JsonPayload payload : response.getItems()) {
                list.add(parseCategory(payload));
            }

            if (callback != null) {
                handler.post(() -> notifySuccess(list));
            }
        } catch (final Exception e) {
            // Every exception ends up here, including the RemoteException thrown above; it is
            // dropped without notice if no error callback is set.
            if (errorCallback != null) {
                handler.post(() -> notifyError(e));
            }
        }
    }
}
