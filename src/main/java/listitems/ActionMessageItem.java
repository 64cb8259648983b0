/*
 * Wraps an Option as a list row drawn with the pager_action_message layout; its listener takes the
 * row position along with the Option.
 */
package listitems;

import de.quatanor.R;

import app.model.Option;

public class ActionMessageItem implements ListItem {

  private Option message;

  private MessageListener listener;

  public ActionMessageItem(Option message, MessageListener listener) {
    this.message = message;
    this.listener = listener;
  }

  public Option getMessage() {
    return message;
  }

  public MessageListener getListener() {
    return listener;
  }

  @Override
  public int getLayoutId() {
    return R.layout.pager_action_message;
  }

  public interface MessageListener {

    void onClick(int position, Option message);

  }

}
