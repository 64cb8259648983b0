/*
 * Pairs a Post with a primary and a secondary ButtonListener for one list row. Both listeners take
 * the row position and the Post, so one listener object can serve many rows.
 */
package listitems;

import app.model.Post;

public class ButtonsItem implements ListItem {

  private Post item;

  private ButtonListener primaryListener;

  private ButtonListener secondaryListener;

  public ButtonsItem(Post item, ButtonListener primary, ButtonListener secondary) {
    this.item = item;
    this.primaryListener = primary;
    this.secondaryListener = secondary;
  }

  public Post getItem() {
    return item;
  }

  public ButtonListener getPrimaryListener() {
    return primaryListener;
  }

  public ButtonListener getSecondaryListener() {
    return secondaryListener;
  }

  @Override
  public int getLayoutId() {
    return 1;
  }

  public interface ButtonListener {

    void onClick(int pos, Post post);

  }

}
