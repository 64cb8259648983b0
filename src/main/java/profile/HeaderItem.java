/*
 * Row model for the profile header. It carries the loaded user and the listener told about avatar
 * taps, and it selects the header layout.
 */
package profile;

import de.quatanor.R;
import de.quatanor.ui.profiles.DetailsUser;

public class HeaderItem extends Item {

    private DetailsUser user;
    private ItemClickListener listener;


    public HeaderItem(DetailsUser user, ItemClickListener listener) {
        this.listener = listener;

        this.user = user;
    }

    public ItemClickListener getClickListener() {
        return listener;
    }

    public DetailsUser getUser() {
        return user;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.profile_details_header;
    }
}
