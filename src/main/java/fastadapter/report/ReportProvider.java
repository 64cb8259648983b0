/*
 * Base for classes that turn a JSON payload into a list item of type T. It keeps the hosting
 * presenter for subclasses' click handlers and refreshes.
 */
package fastadapter.report;

import app.api.JsonPayload;
import app.report.BasePresenter;

import listitems.ListItem;

public abstract class ReportProvider<T extends ListItem> {

  public abstract T create(JsonPayload payload);

  public BasePresenter host;

  public ReportProvider(BasePresenter host) {
    this.host = host;
  }

  public BasePresenter getHost() {
    return host;
  }
}
