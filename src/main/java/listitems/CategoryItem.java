/*
 * Wraps a Notification as a list row using the mod_category layout, with one listener that takes
 * the row position and that Notification.
 */
package listitems;

import de.quatanor.R;

import app.model.Notification;

public class CategoryItem implements ListItem {

  private Notification category;

  private CategoryListener listener;

  public CategoryItem(Notification category, CategoryListener listener) {
    this.category = category;
    this.listener = listener;
  }

  public Notification getCategory() {
    return category;
  }

  public CategoryListener getListener() {
    return listener;
  }

  @Override
  public int getLayoutId() {
    return R.layout.mod_category;
  }

  public interface CategoryListener {

    void onClick(int pos, Notification category);

  }

}
