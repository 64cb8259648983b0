/*
 * Mutable holder for a post's display fields, with like, dislike and comment counts kept as
 * strings together with the voting and read-more flags. The setters update the counts and the vote
 * flag in place, and toEntry turns the current values into a Joke.
 */
package app.ui;

import app.model.Joke;

public class PostDraft {
    public String id;

    public String title;
    public String dislikes;
    public String comments;

    public String text;
    public String likes;

    public boolean canVote;
    public boolean readMore;

    /**
     * readMoreText is accepted, but no field stores it.
     */
    public PostDraft(String id, String title, String text, String readMoreText, String likes, String dislikes, String comments, boolean canVote, boolean readMore) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.likes = likes;

        this.dislikes = dislikes;
        this.comments = comments;

        this.canVote = canVote;
        this.readMore = readMore;
    }

    public boolean canVote() {
        return canVote;
    }

    public String getComments() {
        return comments;
    }

    public String getText() {
        return text;
    }

    public String getDislikes() {
        return dislikes;
    }

    public String getId() {
        return id;
    }

    public String getLikes() {
        return likes;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Static reader for the read-more flag, so callers pass the draft in instead of calling a
     * getter.
     */
    public static boolean hasReadMore(PostDraft draft) {
        return draft.readMore;
    }

    public void setCanVote(boolean canVote) {
        this.canVote = canVote;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDislikes(String dislikes) {
        this.dislikes = dislikes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    /**
     * Reads the fields at call time, so counts or vote state changed through the setters show up
     * in the Joke returned.
     */
    public Joke toEntry() {
        // The vote state is passed as an int, 0 while voting is allowed and 2 once it is locked.
        return new Joke(id, text, null, null, likes, dislikes, comments, (canVote ? 0 : 2), readMore);
    }
}
