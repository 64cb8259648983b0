/*
 * Loads a paged list of reports from "items", filtered by the "cat_id" and "type" arguments and
 * rendered by four providers chosen by action kind. Each request sends pos from an ItemCountHolder
 * built over the adapter's item count, and isPaginated reports true. refresh resets that holder
 * before the base refresh clears the list and loads again.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;

import app.feed.holder.FeedAdapter;

import java.util.HashMap;
import java.util.Map;

import app.model.ActionItem;

import app.ui2.ItemCountHolder;

import fastadapter.report.RateReportProvider;
import fastadapter.report.ReportDetailProvider;
import fastadapter.report.ReportLinkProvider;
import fastadapter.report.ReportProvider;
import fastadapter.report.ReportSummaryProvider;

import app.api.ApiClient2;
import app.api.JsonPayload;

public class ReportsOverviewPresenter extends BasePresenter{
    public ItemCountHolder paginator;
    public ReportLinkProvider jokeRenderer;
    public ReportDetailProvider commentRenderer;
    public ReportSummaryProvider userRenderer;
    public RateReportProvider reportRenderer;

    public ReportsOverviewPresenter(Context context, Bundle extras, FeedAdapter adapter, LoadingListener loadingListener) {
        super(context, extras, adapter, loadingListener);
        // Receives a method reference to the adapter's count rather than a fixed number.
        paginator = new ItemCountHolder(adapter::getItemCount);
        jokeRenderer = new ReportLinkProvider(this);
        commentRenderer = new ReportDetailProvider(this);
        userRenderer = new ReportSummaryProvider(this);
        reportRenderer = new RateReportProvider(this);
    }

    private void handleItemsResponse(JsonPayload response) {
        try {
            parseItems(response.getJSONArray("items"));
        } catch (Exception e) {
            // Any exception, including one thrown by a provider, is printed and shown as a retry
            // item.
            e.printStackTrace();
            showError(e);
        }
    }

    @Override
    public void startLoading() {
        super.startLoading();
        new ApiClient2.ClientBuilder(getContext())
                .setIncludeDefaults(true)
                .addPage(getActionName())
                .addIfNotNull("id", getArguments().getString("cat_id"))
                .addIfNotNull("type", getArguments().getString("type"))
                .addInt("pos", paginator.getItemCount())
                .setErrorListener(this::showError)
                .fetchResultAsync(this::handleItemsResponse);
    }

    @Override
    public Map<String, ReportProvider> createRenderers() {
        Map<String, ReportProvider> res = new HashMap<>();
        res.put(ActionItem.ActionKind.JOKE.getValue(), jokeRenderer);
        res.put(ActionItem.ActionKind.COMMENT.getValue(), commentRenderer);
        res.put(ActionItem.ActionKind.USER.getValue(), userRenderer);
        res.put(ActionItem.ActionKind.REPORT.getValue(), reportRenderer);
        return res;
    }

    /**
     * Public and non-final, so a subclass can send the same request to another page name.
     */
    public String getActionName() {
        return "damod_get_reports_overview";
    }

    @Override
    public void refresh() {
        // Cleared before super.refresh, whose startLoading reads the paginator for pos.
        paginator.clear();
        super.refresh();
    }

    @Override
    public boolean isPaginated() {
        return true;
    }
}
