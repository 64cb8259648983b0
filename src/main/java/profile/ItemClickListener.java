package profile;

import de.quatanor.jokes.model.User;

/**
 * Called when the header's avatar is tapped.
 */
public interface ItemClickListener {
    void onItemClick(int position, User user);
}
