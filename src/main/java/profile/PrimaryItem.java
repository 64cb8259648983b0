package profile;

import de.quatanor.R;

/**
 * Primary attribute row, three per grid row. The action and data are passed to the listener on
 * tap.
 */
public class PrimaryItem extends Item {

    private String content;
    private String caption;
    private String action;
    private String data;

    private ActionListener listener;

    /**
     * A null action or the action "none" makes the row not clickable.
     */
    public PrimaryItem(String content, String caption, String action, String data, ActionListener listener) {
        this.content = content;
        this.caption = caption;
        this.action = action;
        this.data = data;
        this.listener = listener;
    }

    public String getCaption() {
        return caption;
    }

    public String getContent() {
        return content;
    }

    public ActionListener getListener() {
        return listener;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.profile_details_primary;
    }
}
