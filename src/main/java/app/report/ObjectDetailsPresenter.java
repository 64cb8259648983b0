/*
 * Loads the details of one object named by the "object_type" and "object_id" arguments. Each entry
 * of the "details" array is rendered by one of four providers chosen by action kind. No position
 * parameter is sent with the request.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;

import app.feed.holder.FeedAdapter;

import java.util.HashMap;
import java.util.Map;

import app.model.ActionItem;

import fastadapter.report.RateReportProvider;
import fastadapter.report.ReportDetailProvider;
import fastadapter.report.ReportLinkProvider;
import fastadapter.report.ReportProvider;
import fastadapter.report.ReportSummaryProvider;

import app.api.ApiClient2;
import app.api.JsonPayload;

public class ObjectDetailsPresenter extends BasePresenter {
    public ReportLinkProvider jokeRenderer;
    public ReportDetailProvider commentRenderer;
    public ReportSummaryProvider userRenderer;
    public RateReportProvider reportRenderer;

    /**
     * Each provider is given this presenter and is built once, then reused by every map
     * createRenderers returns.
     */
    public ObjectDetailsPresenter(Context context, Bundle extras, FeedAdapter adapter, LoadingListener loadingListener) {
        super(context, extras, adapter, loadingListener);
        jokeRenderer = new ReportLinkProvider(this);
        commentRenderer = new ReportDetailProvider(this);
        userRenderer = new ReportSummaryProvider(this);
        reportRenderer = new RateReportProvider(this);
    }

    /**
     * Runs as the success callback of the request built in startLoading.
     */
    private void handleDetailsResponse(JsonPayload response) {
        try {
            // Entries come from "details". Any exception, including one thrown inside a provider's
            // create, becomes an error item.
            parseItems(response.getJSONArray("details"));
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void startLoading() {
        super.startLoading();
        // These lookups have no default, so Bundle.getString yields null for an absent key and
        // addIfNotNull receives it as is.
        new ApiClient2.ClientBuilder(getContext())
                .setIncludeDefaults(true)
                .addPage("damod_get_object_details")
                .addIfNotNull("type", getArguments().getString("object_type"))
                .addIfNotNull("id", getArguments().getString("object_id"))
                .setErrorListener(this::showError)
                .fetchResultAsync(this::handleDetailsResponse);
    }

    @Override
    public Map<String, ReportProvider> createRenderers() {
        // Entries of any type outside these four kinds produce no item.
        Map<String, ReportProvider> res = new HashMap<>();
        res.put(ActionItem.ActionKind.JOKE.getValue(), jokeRenderer);
        res.put(ActionItem.ActionKind.COMMENT.getValue(), commentRenderer);
        res.put(ActionItem.ActionKind.USER.getValue(), userRenderer);
        res.put(ActionItem.ActionKind.REPORT.getValue(), reportRenderer);
        return res;
    }
}
