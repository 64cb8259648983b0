/*
 * Loads report categories for the "cat_id" argument and renders each entry of the response's
 * "events" array through one shared OverviewReportProvider.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;

import app.feed.holder.FeedAdapter;
import app.model.Notification;

import fastadapter.report.OverviewReportProvider;
import fastadapter.report.ReportProvider;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient2;
import app.api.JsonPayload;

import org.json.JSONException;

public class CategoryListPresenter extends BasePresenter {

    public OverviewReportProvider categoryRenderer;

    public CategoryListPresenter(Context context, Bundle extras, FeedAdapter adapter, LoadingListener loadingListener) {
        super(context, extras, adapter, loadingListener);
        categoryRenderer = new OverviewReportProvider(this);
    }

    /**
     * Only JSONException is caught here, so an exception of another type thrown by a provider
     * inside parseItems does not become an error item.
     */
    private void handleCategoryResponse(JsonPayload response) {
        try {
            parseItems(response.getJSONArray("events"));
        } catch (JSONException e) {
            e.printStackTrace();
            showError(e);
        }
    }

    @Override
    public void startLoading() {
        super.startLoading();
        // The "" default keeps the id value non-null even when cat_id is absent from the
        // arguments.
        new ApiClient2.ClientBuilder(getContext())
                .setIncludeDefaults(true)
                .addPage("damod_get_report_categories")
                .addIfNotNull("id", getArguments().getString("cat_id",""))
                .setErrorListener(this::showError)
                .fetchResultAsync(this::handleCategoryResponse);
    }

    @Override
    public Map<String, ReportProvider> createRenderers() {
        // Keys are the getValue strings of NotificationType, and parseItems skips entries whose
        // type is outside that enum.
        Map<String, ReportProvider> res = new HashMap<>();
        // Every notification type is rendered by the same provider.
        for(Notification.NotificationType value: Notification.NotificationType.values()) {
            res.put(value.getValue(), categoryRenderer);
        }
        return res;
    }
}
