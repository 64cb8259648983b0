/*
 * Wraps a PostDetail as a card drawn with the mod_card_joke layout, with a primary and a secondary
 * listener. Each listener takes the row position and the PostDetail. Both are stored as given,
 * with no null check.
 */
package listitems;

import de.quatanor.R;

import app.model.PostDetail;

public class JokeCardItem implements ListItem {

  private PostDetail joke;

  private JokeListener primaryListener;

  private JokeListener secondaryListener;

  public JokeCardItem(PostDetail joke, JokeListener primaryListener, JokeListener secondaryListener) {
    this.joke = joke;
    this.primaryListener = primaryListener;
    this.secondaryListener = secondaryListener;
  }

  public PostDetail getJoke() {
    return joke;
  }

  public JokeListener getPrimaryListener() {
    return primaryListener;
  }

  public JokeListener getSecondaryListener() {
    return secondaryListener;
  }

  @Override
  public int getLayoutId() {
    return R.layout.mod_card_joke;
  }

  public interface JokeListener {

    void onClick(int pos, PostDetail joke);

  }

}
