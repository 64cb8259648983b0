package fastadapter.report;

import app.api.JsonPayload;
import app.model.PostDetail;
import app.report.BasePresenter;
import app.ui2.DeepLinkRouter;

import listitems.JokeCardItem;

public class ReportLinkProvider extends ReportProvider<JokeCardItem> {

  public ReportLinkProvider(BasePresenter host) {
    super(host);
  }


  /**
   * The primary action routes by the joke's action and payload, while the secondary one opens the
   * author's profile.
   */
  private void routePrimary(int position, PostDetail item) {
    DeepLinkRouter.route(getHost(), item.getAction(), item.getPayload());
  }

  private void routeSecondary(int position, PostDetail item) {
    DeepLinkRouter.openProfile(getHost(), item.getAuthor().getId());
  }

  /**
   * The whole payload is parsed: action and payload from the top level, the joke from its "data"
   * object. Parse failures surface as IllegalArgumentException.
   */
  @Override
  public JokeCardItem create(JsonPayload payload) {
    try {
      return new JokeCardItem(PostDetail.parseDetail(payload.toString()),
          this::routePrimary, this::routeSecondary);
    } catch (Exception x) {
      throw new IllegalArgumentException(x);
    }
  }
}
