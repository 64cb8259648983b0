/*
 * Builds category items from notification JSON. A click opens a new list fragment whose arguments
 * depend on the notification type: every handled type gets a provider name and cat_id, and removed
 * and report notifications also get the type value. Any other type opens nothing.
 */
package fastadapter.report;

import android.os.Bundle;

import app.api.JsonPayload;
import app.model.Notification;
import app.report.BasePresenter;
import app.ui.providers.ProviderListFragment;

import listitems.CategoryItem;

public class OverviewReportProvider extends ReportProvider<CategoryItem> {

  public OverviewReportProvider(BasePresenter host) {
    super(host);
  }

  @Override
  public CategoryItem create(JsonPayload payload) {
    try {
      return new CategoryItem(Notification.fromJson(payload.toString()), this::handleClick);
    } catch (Exception x) {
      x.printStackTrace();
      throw new IllegalArgumentException(x);
    }
  }

  public final void handleClick(int position, Notification item) {
    Bundle args = new Bundle();
    switch (item.getType()) {
      case TYPE_SUB:
        args.putString("provider", "categories");
        args.putString("cat_id", item.getId());
        break;
      case TYPE_CONFIRM:
        args.putString("provider", "confirm");
        args.putString("cat_id", item.getId());
        break;
      case TYPE_REMOVED:
        args.putString("provider", "removed");
        args.putString("type", item.getType().getValue());
        args.putString("cat_id", item.getId());
        break;
      case TYPE_REPORTS:
        args.putString("provider", "overview");
        args.putString("type", item.getType().getValue());
        args.putString("cat_id", item.getId());
        break;
      default:
        return;
    }
    // Only the four handled types reach this line, because the default case returns first.
    getHost().showFragment(ProviderListFragment.newInstance(args));
  }
}
