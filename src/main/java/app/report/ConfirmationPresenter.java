/*
 * Loads a confirmation candidate for the "cat_id" and "pos" arguments, both defaulting to "". The
 * "details" array goes through parseItems using four providers keyed by action kind. The whole
 * response is then rendered once more by CategoryReportProvider, which is not in the type map, so
 * it never handles a detail entry.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;

import app.feed.holder.FeedAdapter;

import java.util.HashMap;
import java.util.Map;

import app.model.ActionItem;

import fastadapter.report.CategoryReportProvider;
import fastadapter.report.RateReportProvider;
import fastadapter.report.ReportDetailProvider;
import fastadapter.report.ReportLinkProvider;
import fastadapter.report.ReportProvider;
import fastadapter.report.ReportSummaryProvider;

import app.api.ApiClient2;
import app.api.JsonPayload;

public class ConfirmationPresenter extends BasePresenter {
    public ReportLinkProvider jokeRenderer;
    public ReportDetailProvider commentRenderer;
    public ReportSummaryProvider userRenderer;
    public RateReportProvider reportRenderer;
    public CategoryReportProvider candidateRenderer;

    public ConfirmationPresenter(Context context, Bundle extras, FeedAdapter adapter, LoadingListener loadingListener) {
        super(context, extras, adapter, loadingListener);
        jokeRenderer = new ReportLinkProvider(this);
        commentRenderer = new ReportDetailProvider(this);
        userRenderer = new ReportSummaryProvider(this);
        reportRenderer = new RateReportProvider(this);
        candidateRenderer = new CategoryReportProvider(this);
    }

    /**
     * The candidate item is still appended when "details" is empty, because parseItems then only
     * clears the loading flag and returns.
     */
    private void handleConfirmationResponse(JsonPayload response) {
        try {
            parseItems(response.getJSONArray("details"));
            // Appended after the detail entries. If create throws, the details stay in the list
            // and an error item follows them.
            getAdapter().addItem(candidateRenderer.create(response));
        } catch (Exception e) {
            // Catches any Exception, so a failing provider also produces the retry item.
            showError(e);
        }
    }

    @Override
    public void startLoading() {
        super.startLoading();
        // pos is sent as a string taken from the arguments, not from the adapter's item count.
        new ApiClient2.ClientBuilder(getContext())
                .setIncludeDefaults(true)
                .addPage("damod_get_confirmation_candidate")
                .addIfNotNull("id", getArguments().getString("cat_id",""))
                .addIfNotNull("pos", getArguments().getString("pos", ""))
                .setErrorListener(this::showError)
                .fetchResultAsync(this::handleConfirmationResponse);
    }

    @Override
    public Map<String, ReportProvider> createRenderers() {
        // Joke, comment, user and report kinds each map to their own provider, created once in the
        // constructor and reused for every map.
        Map<String, ReportProvider> res = new HashMap<>();
        res.put(ActionItem.ActionKind.JOKE.getValue(), jokeRenderer);
        res.put(ActionItem.ActionKind.COMMENT.getValue(), commentRenderer);
        res.put(ActionItem.ActionKind.USER.getValue(), userRenderer);
        res.put(ActionItem.ActionKind.REPORT.getValue(), reportRenderer);
        return res;
    }
}
