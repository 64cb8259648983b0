/*
 * Holds one Report, four click listeners and a changeable selected flag for a card drawn with
 * mod_card_report. The constructor takes the listeners in the order open object, open author,
 * accept, reject. Swapping arguments of the same type still compiles but wires up the wrong
 * actions.
 */
package listitems;

import de.quatanor.R;

import app.model.Report;

/**
 * A card for a Report with open object/author, accept and reject actions. Each listener gets the card,
 * not the Report, so it can toggle selected.
 */
public class ReportCardItem implements ListItem {

  private Report report;

  private ReportListener openObjectListener;

  private ReportListener openAuthorListener;

  private ReportListener acceptListener;

  private ReportListener rejectListener;

  /**
   * Kept on the card, not on the Report, so it starts as false again whenever a new card is built
   * for the same Report.
   */
  private boolean selected = false;

  public ReportCardItem(Report report, ReportListener openObjectListener, ReportListener openAuthorListener,
      ReportListener acceptListener, ReportListener rejectListener) {
    this.report = report;
    this.openObjectListener = openObjectListener;
    this.openAuthorListener = openAuthorListener;
    this.acceptListener = acceptListener;
    this.rejectListener = rejectListener;
  }

  public Report getReport() {
    return report;
  }

  public ReportListener getAcceptListener() {
    return acceptListener;
  }

  public ReportListener getOpenObjectListener() {
    return openObjectListener;
  }

  public ReportListener getRejectListener() {
    return rejectListener;
  }

  public ReportListener getOpenAuthorListener() {
    return openAuthorListener;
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
