package app.model;

import de.quatanor.R;

import lombok.Getter;

/**
 * A line of text at the end of a feed, e.g. "no more entries".
 */
@Getter
public class MessageItem implements FeedItem {
    public String message;

    public MessageItem(String message) {
        this.message = message;
    }

    @Override
    public int getViewType() {
        return R.layout.list_message;
    }
}
