/*
 * Wraps a UserDetail as a card drawn with mod_card_user, with a single listener that takes the row
 * position and that UserDetail.
 */
package listitems;

import de.quatanor.R;

import app.model.UserDetail;

public class UserCardItem implements ListItem {

  private UserDetail user;

  private UserListener listener;

  public UserCardItem(UserDetail user, UserListener listener) {
    this.user = user;
    this.listener = listener;
  }

  public UserDetail getUser() {
    return user;
  }

  public UserListener getListener() {
    return listener;
  }

  @Override
  public int getLayoutId() {
    return R.layout.mod_card_user;
  }

  public interface UserListener {

    void onClick(int pos, UserDetail user);

  }

}
