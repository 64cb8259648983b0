package app.model;

import de.quatanor.jokes.model.User;

import lombok.Getter;
import lombok.Setter;

/**
 * A comment of a joke. depth is the reply level (0 = top level); replyPrefix is the server's
 * "answer_to", sent back when replying. highlighted marks a comment the user came from (the
 * joke's favouriteCommentIds); favourite is the comment's own favourite flag.
 */
@Getter
@Setter
public class Comment implements Item {
    public String id;
    public String content;
    public String likes;
    public String dislikes;
    public String replyPrefix;
    public String info;
    public User author;
    public int depth;
    public int vote;
    public boolean canDelete;
    public boolean canEdit;
    public boolean favourite;
    public boolean highlighted;
    public ReportInfo report;

    public Comment(String id, String content, String likes, String dislikes, String replyPrefix, String info, User author,
                   int depth, int vote, boolean canDelete, boolean canEdit, boolean favourite, boolean highlighted) {
        this.id = id;
        this.content = content;
        this.likes = likes;
        this.dislikes = dislikes;
        this.replyPrefix = replyPrefix;
        this.info = info;
        this.author = author;
        this.depth = depth;
        this.vote = vote;
        this.canDelete = canDelete;
        this.canEdit = canEdit;
        this.favourite = favourite;
        this.highlighted = highlighted;
    }

    public boolean canDelete() {
        return canDelete;
    }

    public boolean canEdit() {
        return canEdit;
    }

    @Override
    public int getType() {
        return TYPE_COMMENT;
    }
}
