package listitems;

import de.quatanor.R;

import app.model.Report;

/**
 * A card for a Report with hide, block, report and cancel actions. Each listener gets the card,
 * not the Report, so it can toggle selected.
 */
public class ReportCardItem implements ListItem {

  private Report report;

  private ReportListener hideListener;

  private ReportListener blockListener;

  private ReportListener reportListener;

  private ReportListener cancelListener;

  /**
   * Starts unselected. Only setSelected changes it.
   */
  private boolean selected = false;

  public ReportCardItem(Report report, ReportListener hideListener, ReportListener blockListener,
      ReportListener reportListener, ReportListener cancelListener) {
    this.report = report;
    this.hideListener = hideListener;
    this.blockListener = blockListener;
    this.reportListener = reportListener;
    this.cancelListener = cancelListener;
  }

  public Report getReport() {
    return report;
  }

  public ReportListener getReportListener() {
    return reportListener;
  }

  public ReportListener getHideListener() {
    return hideListener;
  }

  public ReportListener getCancelListener() {
    return cancelListener;
  }

  public ReportListener getBlockListener() {
    return blockListener;
  }

  @Override
  public int getLayoutId() {
    return R.layout.mod_card_report;
  }

  public interface ReportListener {

    void onClick(int pos, ReportCardItem report);

  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
