package app.model;

import de.quatanor.R;

import lombok.Getter;
import lombok.Setter;

/**
 * A joke entry of a favourite list. The four actions are the tap on the entry, its menu button,
 * like and dislike; any may be null.
 */
@Getter
public class JokeItem extends ListEntry {
    public JokeData joke;
    public JokeAction clickListener;
    public JokeAction menuListener;
    public JokeAction likeListener;
    public JokeAction dislikeListener;

    public interface JokeAction {
        void onAction(JokeItem item, int position);
    }

    /**
     * The joke's content and counts. vote is 0 while the user may vote, 1 while a vote is sent
     * and 2 once voting is locked.
     */
    @Getter
    @Setter
    public static class JokeData {
        public String id;
        public String content;
        public String likes;
        public String dislikes;
        public String comments;
        public int vote;

        public JokeData(String id, String content, String likes, String dislikes, String comments, int vote) {
            this.id = id;
            this.content = content;
            this.likes = likes;
            this.dislikes = dislikes;
            this.comments = comments;
            this.vote = vote;
        }
    }

    public JokeItem(String id, ItemType type, JokeData joke, JokeAction clickListener, JokeAction menuListener, JokeAction likeListener, JokeAction dislikeListener) {
        super(id, type);
        this.joke = joke;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.likeListener = likeListener;
        this.dislikeListener = dislikeListener;
    }

    @Override
    public int getViewType() {
        return R.layout.preview_joke_item;
    }
}
