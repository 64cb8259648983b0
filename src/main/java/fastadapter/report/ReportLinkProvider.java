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
   * The primary action routes by id and URL, while the secondary one opens the URL alone.
   */
  private void routePrimary(int position, PostDetail item) {
    DeepLinkRouter.route(getHost(), item.getId(), item.getUrl());
  }

  private void routeSecondary(int position, PostDetail item) {
    DeepLinkRouter.open(getHost(), item.getUrl());
  }

  /**
   * Only the payload's "data" object is parsed, not the whole payload. Parse failures surface as
   * IllegalArgumentException.
   */
  @Override
  public JokeCardItem create(JsonPayload payload) {
    try {
      return new JokeCardItem(PostDetail.parseDetail(payload.getObject("data").toString()),
          this::routePrimary, this::routeSecondary);
    } catch (Exception x) {
      throw new IllegalArgumentException(x);
    }
  }
}
