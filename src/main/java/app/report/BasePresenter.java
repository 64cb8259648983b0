/*
 * Shared flow for report lists that fill a FeedAdapter from JSON. A subclass's startLoading calls
 * super to raise the loading flag, then sends a request whose result reaches parseItems and whose
 * failures reach showError. parseItems looks up each entry's type in the createRenderers map and
 * appends the items the providers create. showError appends a retry item whose action is retryAt,
 * which starts a new load.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.quatanor.MainActivity;
import de.quatanor.R;

import app.feed.holder.FeedAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import app.api.JsonResponse;
import app.api.JsonPayload;

import listitems.ActionMessageItem;
import listitems.ListItem;

import app.model.Option;

import fastadapter.report.ReportProvider;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.ResourceHelper;

/**
 * Base for list presenters. startLoading requests data; parseItems maps each entry's "type"
 * through createRenderers to a provider; failures become a retryable error item. These paths set
 * the loading flag back to false.
 */
public abstract class BasePresenter {
    public FeedAdapter adapter;
    public Context context;
    public Bundle arguments;
    public BasePresenter.LoadingListener loadingListener;


    public BasePresenter(Context context, Bundle extras, FeedAdapter adapter, LoadingListener loadingListener) {
        this.context = context;
        this.adapter = adapter;
        this.arguments = extras;
        this.loadingListener = loadingListener;
    }

    /**
     * Action of the item built in showError. It removes the adapter entry at the given position,
     * then starts a new load.
     */
    private void retryAt(int position, Option action) {
        adapter.removeAt(position);
        this.startLoading();
    }

    /**
     * parseItems calls this and then reports false again, so a non-empty batch signals false
     * twice.
     */
    public void addItems(Collection<ListItem> items) {
        adapter.addAll(items);
        loadingListener.onLoadingChanged(false);
    }

    /**
     * Only raises the loading flag; subclasses call it first and then send their own request.
     */
    public void startLoading() {
        loadingListener.onLoadingChanged(true);
    }

    public FeedAdapter getAdapter() {
        return adapter;
    }

    public Bundle getArguments() {
        return this.arguments;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * parseItems calls this once per entry, and the keys are matched against each entry's "type"
     * string.
     */
    public abstract Map<String, ReportProvider> createRenderers();

    /**
     * Does nothing unless the context is a MainActivity.
     */
    public void showFragment(Fragment fragment) {
        if(context instanceof MainActivity) {
            ((MainActivity) context).replaceFragment(fragment, "provider_nav");
        }
    }
    public boolean isPaginated() {
        return false;
    }

    /**
     * Example: three entries typed mapped, unmapped and mapped yield two items in response order.
     * A non-empty array with no mapped type still calls addItems with an empty list.
     */
    public void parseItems(JSONArray objects) throws JSONException {
        // An empty array returns here without touching the adapter, after ending the loading state.
        if(objects.length() < 1) {
            loadingListener.onLoadingChanged(false);
            return;
        }
        ArrayList<ListItem> items = new ArrayList<>(objects.length());
        for(int i = 0; i<objects.length(); ++i) {
            JsonPayload item = new JsonPayload(objects.getJSONObject(i).toString());
            // Entries without a provider for their type are skipped.
            ReportProvider provider = createRenderers().get(item.getString("type"));
            if(provider != null) {
                items.add(provider.create(item));
            }
        }
        addItems(items);
        loadingListener.onLoadingChanged(false);
    }

    /**
     * A ResponseException shows its message, cause and raw body; any other throwable shows only
     * getMessage, which may be null.
     */
    public void showError(Throwable throwable) {
        ActionMessageItem item = new ActionMessageItem(
                new Option(ResourceHelper.getString(R.string.code_error),
                        throwable instanceof JsonResponse.ResponseException ?
                                String.format("Message:\n%1$s\n\nCause:\n%2$s\n\nRaw response:\n%3$s",throwable.getMessage(), throwable.getCause(), ((JsonResponse.ResponseException)throwable).getRawBody())
                                :throwable.getMessage(),
                        ResourceHelper.getString(R.string.code_retry),
                        R.drawable.ic_magnify),
                        this::retryAt);
        adapter.addItem(item);
        loadingListener.onLoadingChanged(false);
    }


    public interface LoadingListener {
        void onLoadingChanged(boolean isLoading);
    }

    /**
     * Clears first so the new load does not append to the old entries.
     */
    public void refresh() {
            adapter.clear();
            startLoading();
    }
}
