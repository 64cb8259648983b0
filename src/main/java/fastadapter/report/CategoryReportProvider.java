/*
 * Turns JSON payloads into confirm cards and gives each card three listeners: one that advances to
 * the next position, plus an accept and a reject listener that post a review to the server. A
 * review first marks the card checked and redraws it, then sends the request. On success the
 * host's "pos" argument is set to the model's next position and the host refreshes. On failure the
 * card is unchecked, redrawn, and the error message is shown as a toast.
 */
package fastadapter.report;

import android.widget.Toast;

import app.api.ApiClient2;
import app.api.JsonPayload;
import app.model.DraftList;
import app.report.BasePresenter;

import listitems.ConfirmCardItem;

public class CategoryReportProvider extends ReportProvider<ConfirmCardItem> {

  public ConfirmCategoryListener confirmCategoryListener;
  public ReviewListener acceptListener;
  public ReviewListener rejectListener;

  public CategoryReportProvider(BasePresenter host) {
    super(host);
    // The three listeners are created once and shared by every card this provider builds.
    this.confirmCategoryListener = new ConfirmCategoryListener();
    this.acceptListener = new ReviewListener(true);
    this.rejectListener = new ReviewListener(false);
  }

  public static void onConfirmed(CategoryReportProvider provider, ConfirmCardItem item) {
    provider.refreshItem(item);
  }

  @Override
  public ConfirmCardItem create(JsonPayload payload) {
    try {
      return new ConfirmCardItem(DraftList.fromJson(payload.toString()),
          acceptListener, rejectListener, confirmCategoryListener);
    } catch (Exception x) {
      // Any parse error reaches the caller wrapped in IllegalArgumentException.
      throw new IllegalArgumentException(x);
    }
  }

  public final void refreshItem(ConfirmCardItem item) {
    getHost().getAdapter().refreshItem(item);
  }

  public class ConfirmCategoryListener implements ConfirmCardItem.ConfirmListener {

    @Override
    public void onClick(int position, ConfirmCardItem item) {
      getHost().getArguments().putString("pos", item.getModel().getNextPos());
      getHost().refresh();
    }
  }

  public class ReviewListener implements ConfirmCardItem.ConfirmListener {

    public boolean accept;

    public ReviewListener(boolean accept) {
      this.accept = accept;
    }

    @Override
    public void onClick(int position, ConfirmCardItem item) {
      // A card stays checked while its request is pending and after it succeeds, so repeated taps
      // send nothing.
      if (item.isChecked()) return;
      item.setChecked(true);
      onConfirmed(CategoryReportProvider.this, item);
      // The request sends the report type and id, the accept flag, the id of the draft chosen by
      // the selected index, and the entered text.
      new ApiClient2.ClientBuilder(getHost().getContext())
          .setIncludeDefaults(true)
          .addPage("damod_confirm_report")
          .addIfNotNull("type", item.getModel().getReportType())
          .addIfNotNull("id", item.getModel().getReportId())
          .addBoolean("accept", accept)
          // The selected spinner index picks the draft whose id is sent.
          .addIfNotNull("reason_id", item.getModel().getDrafts().get(item.getSelectedDraft()).getId())
          .addString("reason_text", item.getText())
          .setErrorListener(throwable -> onFailure(item, throwable))
          .setListener(() -> onDone(item))
          .executeAsync();
    }

    private void onFailure(ConfirmCardItem item, Throwable throwable) {
      revertItem(item, throwable);
    }

    private void onDone(ConfirmCardItem item) {
      // "pos" is stored before refresh so that the reload reads the next position.
      getHost().getArguments().putString("pos", item.getModel().getNextPos());
      getHost().refresh();
    }

    public final void revertItem(ConfirmCardItem item, Throwable throwable) {
      item.setChecked(false);
      // Redrawing after the flag is cleared makes the card show its unchecked state again.
      onConfirmed(CategoryReportProvider.this, item);
      Toast.makeText(getHost().getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }
}
