/*
 * Builds user cards from JSON parsed by UserDetail.parseDetail and rethrows any parse error as
 * IllegalArgumentException. Clicking a card routes through DeepLinkRouter with the user's action
 * and payload.
 */
package fastadapter.report;

import app.api.JsonPayload;
import app.model.UserDetail;
import app.report.BasePresenter;
import app.ui2.DeepLinkRouter;

import listitems.UserCardItem;

public class ReportSummaryProvider extends ReportProvider<UserCardItem> {

  public ReportSummaryProvider(BasePresenter host) {
    super(host);
  }

  /**
   * Routes using the user's action and payload fields.
   */
  private void routeUser(int position, UserDetail item) {
    DeepLinkRouter.route(getHost(), item.getAction(), item.getPayload());
  }

  @Override
  public UserCardItem create(JsonPayload payload) {
    try {
      return new UserCardItem(UserDetail.parseDetail(payload.toString()), this::routeUser);
    } catch (Exception x) {
      throw new IllegalArgumentException(x);
    }
  }
}
