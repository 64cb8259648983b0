package app.model;

import de.quatanor.R;

import lombok.Getter;

/**
 * A comment entry of a favourite list. The four actions are the tap on the entry, its menu
 * button, like and dislike; any may be null.
 */
@Getter
public class CommentItem extends ListEntry {
    public CommentData comment;
    public CommentAction clickListener;
    public CommentAction menuListener;
    public CommentAction likeListener;
    public CommentAction dislikeListener;

    public interface CommentAction {
        void onAction(CommentItem item, int position);
    }

    /**
     * The comment's content, counts and author. jokeId may be null; vote is 0 while the user may
     * vote and 2 otherwise.
     */
    @Getter
    public static class CommentData {
        public String id;
        public String jokeId;
        public String content;
        public String likes;
        public String dislikes;
        public String info;
        public int vote;
        public UserInfo user;

        public CommentData(String id, String jokeId, String content, String likes, String dislikes, String info, int vote, UserInfo user) {
            this.id = id;
            this.jokeId = jokeId;
            this.content = content;
            this.likes = likes;
            this.dislikes = dislikes;
            this.info = info;
            this.vote = vote;
            this.user = user;
        }
    }

    public CommentItem(String id, ItemType type, CommentData comment, CommentAction clickListener, CommentAction menuListener, CommentAction likeListener, CommentAction dislikeListener) {
        super(id, type);
        this.comment = comment;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.likeListener = likeListener;
        this.dislikeListener = dislikeListener;
    }

    @Override
    public int getViewType() {
        return R.layout.comment_item;
    }
}
