package app.model;

import lombok.Getter;

/**
 * An entry of one favourite list: a JokeItem or a CommentItem. id is the entry's id, which the
 * remove requests send as "item".
 */
@Getter
public abstract class ListEntry implements FeedItem {
    public String id;
    public ItemType type;

    public ListEntry(String id, ItemType type) {
        this.id = id;
        this.type = type;
    }
}
