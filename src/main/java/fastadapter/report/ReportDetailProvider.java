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
   * The primary action routes by the post's action and payload, while the secondary one opens the
   * author's profile.
   */
  private void routePrimary(int position, Post item) {
    DeepLinkRouter.route(getHost(), item.getAction(), item.getPayload());
  }

  private void routeSecondary(int position, Post item) {
    DeepLinkRouter.openProfile(getHost(), item.getAuthor().getId());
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
