package profile;

import de.quatanor.R;

/**
 * Primary attribute row, three per grid row: a LinkItem in the primary layout. Note the order of
 * the constructor: content first.
 */
public class PrimaryItem extends LinkItem {

    public PrimaryItem(String content, String caption, String action, String data, ActionListener listener) {
        super(caption, content, action, data, listener);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.profile_details_primary;
    }
}
