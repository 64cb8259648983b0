/*
 * Builds report cards from JSON. The primary action follows the report's deep link and the
 * secondary one opens the author's profile. Each card gets an accept listener that sends 1 and a
 * reject listener that sends 0. A rating marks the card selected and redraws it, then posts to the
 * server. On success the counts in the reply replace the card's approvals and rejections and the
 * card is unselected; on failure it is unselected and the error appears as a toast.
 */
package fastadapter.report;

import android.widget.Toast;

import app.api.ApiClient2;
import app.api.JsonPayload;
import app.model.Report;
import app.report.BasePresenter;
import app.ui2.DeepLinkRouter;

import listitems.ReportCardItem;

public class RateReportProvider extends ReportProvider<ReportCardItem> {

  public RateListener acceptListener;
  public RateListener rejectListener;

  public RateReportProvider(BasePresenter host) {
    super(host);
    // Both listeners are created once and shared by every card this provider builds.
    this.acceptListener = new RateListener(1);
    this.rejectListener = new RateListener(0);
  }

  private void routePrimary(int position, ReportCardItem item) {
    DeepLinkRouter.route(getHost(), item.getReport().getAction(), item.getReport().getPayload());
  }

  private void routeSecondary(int position, ReportCardItem item) {
    DeepLinkRouter.openProfile(getHost(), item.getReport().getAuthor().getId());
  }

  @Override
  public ReportCardItem create(JsonPayload payload) {
    try {
      return new ReportCardItem(Report.fromJson(payload.toString()),
          this::routePrimary, this::routeSecondary,
          acceptListener, rejectListener
      );
    } catch (Exception x) {
      throw new IllegalArgumentException(x);
    }
  }

  public class RateListener implements ReportCardItem.ReportListener {

    public int accept;

    public RateListener(int accept) {
      this.accept = accept;
    }

    @Override
    public void onClick(int position, ReportCardItem item) {
      // Selection marks a pending request, so taps during it are ignored; unlike on the category
      // cards, the flag clears again after success.
      if (item.isSelected()) return;
      item.setSelected(true);
      refreshItem(item);
      new ApiClient2.ClientBuilder(getHost().getContext())
          .setIncludeDefaults(true)
          .addPage("damod_rate_report")
          .addIfNotNull("id", item.getReport().getId())
          .addInt("accept", accept)
          .setErrorListener(throwable -> onFailure(item, throwable))
          .fetchResultAsync(result -> onSuccess(item, result));
    }

    private void onFailure(ReportCardItem item, Throwable throwable) {
      revert(item, throwable);
    }

    private void onSuccess(ReportCardItem item, JsonPayload payload) {
      // The current count is the fallback, so a reply missing "accept" or "reject" leaves that
      // value as it was.
      item.getReport().setApprovals(payload.optString("accept", item.getReport().getApprovals()));
      item.getReport().setRejections(payload.optString("reject", item.getReport().getRejections()));
      item.setSelected(false);
      refreshItem(item);
    }

    public final void revert(ReportCardItem item, Throwable throwable) {
      item.setSelected(false);
      refreshItem(item);
      Toast.makeText(getHost().getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public final void refreshItem(ReportCardItem item) {
      getHost().getAdapter().refreshItem(item);
    }
  }
}
