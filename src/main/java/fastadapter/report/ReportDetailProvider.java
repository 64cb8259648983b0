package fastadapter.report;

import app.api.JsonPayload;
import app.model.Post;
import app.report.BasePresenter;
import app.ui2.DeepLinkRouter;

import listitems.ButtonsItem;

public class ReportDetailProvider extends ReportProvider<ButtonsItem> {

  public ReportDetailProvider(BasePresenter host) {
    super(host);
  }


  /**
   * The primary action routes by both id and URL, while the secondary one opens the URL alone.
   */
  private void routePrimary(int position, Post item) {
    DeepLinkRouter.route(getHost(), item.getId(), item.getUrl());
  }

  private void routeSecondary(int position, Post item) {
    DeepLinkRouter.open(getHost(), item.getUrl());
  }

  /**
   * Parse failures surface as IllegalArgumentException wrapping the cause. Nothing is printed
   * here.
   */
  @Override
  public ButtonsItem create(JsonPayload payload) {
    try {
      return new ButtonsItem(Post.fromJson(payload.toString()), this::routePrimary, this::routeSecondary );
    } catch (Exception x) {
      throw new IllegalArgumentException(x);
    }
  }
}
