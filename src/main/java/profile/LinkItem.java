/*
 * Row model for a secondary attribute. It holds a caption, a content text, and an optional action
 * keyword with its data, which the ActionListener receives on a tap. With a null action or "none",
 * LinkViewHolder shows the row as plain text.
 */
package profile;

import de.quatanor.R;

public class LinkItem extends Item {

    private String caption;
    private String content;
    private String action;
    private String data;

    private ActionListener listener;

    public LinkItem(String caption, String content, String action, String data, ActionListener listener) {
        this.caption = caption;
        this.content = content;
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
        return R.layout.profile_details_secondary;
    }
}
