package listitems;

import de.quatanor.R;

import app.model.DraftList;

/**
 * A card for a DraftList. Every listener receives the card itself, so it can read or change
 * checked, text and selectedDraft.
 */
public class ConfirmCardItem implements ListItem {

  private DraftList model;

  private ConfirmListener confirmListener;

  private ConfirmListener cancelListener;

  private ConfirmListener dismissListener;

  /**
   * checked, text and selectedDraft are not set by the constructor. They start as false, null and 0.
   */
  private boolean checked;

  private String text;

  private int selectedDraft;

  public ConfirmCardItem(DraftList model, ConfirmListener acceptListener, ConfirmListener rejectListener, ConfirmListener skipListener) {
    this.model = model;
    this.confirmListener = acceptListener;
    this.cancelListener = rejectListener;
    this.dismissListener = skipListener;
  }

  public DraftList getModel() {
    return model;
  }

  public ConfirmListener getConfirmListener() {
    return confirmListener;
  }

  public ConfirmListener getCancelListener() {
    return cancelListener;
  }

  public ConfirmListener getDismissListener() {
    return dismissListener;
  }

  @Override
  public int getLayoutId() {
    return R.layout.mod_card_confirm;
  }

  public interface ConfirmListener {

    void onClick(int pos, ConfirmCardItem card);

  }

  public String getText() {
    return text;
  }

  public int getSelectedDraft() {
    return selectedDraft;
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setSelectedDraft(int selectedDraft) {
    this.selectedDraft = selectedDraft;
  }
}
