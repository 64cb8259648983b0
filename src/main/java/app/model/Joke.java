package app.model;

import de.quatanor.jokes.model.User;

import lombok.Getter;
import lombok.Setter;

import java.util.Collection;

/**
 * A joke as the lists and the joke pager hold it. vote is 0 while the user may vote and 2 once
 * voting is locked. Counts are kept as the strings the server sends.
 */
@Getter
@Setter
public class Joke implements Item {
    public String id;
    public String text;
    public String categoryId;
    public String category;
    public String likes;
    public String dislikes;
    public String comments;
    public int vote;
    public boolean readMore;

    public User user;
    public int anonymousMode;
    public boolean canDelete;
    public boolean commentsEnabled = true;
    public boolean notifications;
    public boolean favourite;
    public String timestamp;
    public String shareLink;
    public ReportInfo report;
    /**
     * Ids of the comments to mark when the joke is opened: the comments a list was showing, or
     * the comment an "@comment:" link named.
     */
    public Collection<String> favouriteCommentIds;

    public Joke() {
    }

    public Joke(String id) {
        this.id = id;
    }

    public Joke(String id, String text, String categoryId, String category, String likes, String dislikes, String comments, int vote) {
        this(id, text, categoryId, category, likes, dislikes, comments, vote, false);
    }

    public Joke(String id, String text, String categoryId, String category, String likes, String dislikes, String comments, int vote, boolean readMore) {
        this.id = id;
        this.text = text;
        this.categoryId = categoryId;
        this.category = category;
        this.likes = likes;
        this.dislikes = dislikes;
        this.comments = comments;
        this.vote = vote;
        this.readMore = readMore;
    }

    public boolean canDelete() {
        return canDelete;
    }

    @Override
    public int getType() {
        return TYPE_JOKE;
    }
}
