/*
 * Connects CommentAdapter's row callbacks to an ItemListener for a mixed list of jokes, comments,
 * authors and info cards. The constructor passes CommentAdapter an anonymous Listener, and each
 * callback it overrides calls the matching ItemListener method with the same objects. Some events
 * are renamed on the way: a tap on a joke's text arrives as onJokeClick, adding to a list as
 * onJokeFavouriteClick, a comment's menu as onCommentSelected and a reply as onCommentClick.
 */
package app.feed.view;

import android.graphics.drawable.Drawable;

import app.model.Comment;
import app.model.Item;
import app.model.Joke;

import de.quatanor.jokes.model.User;

import java.util.ArrayList;

/**
 * A mixed list of jokes, comments, authors and InfoCards (a user's comments page): CommentAdapter
 * with the taps handed to an ItemListener.
 */
public class FeedAdapter extends CommentAdapter {

    public interface ItemListener {
        void onJokeLongClick(Joke joke);

        void onCommentClick(Comment comment);

        void onCommentSelected(Comment comment, int position);

        void onCommentVote(Comment comment, String vote, int position);

        void onJokeVote(Joke joke, String vote, int position);

        void onJokeSelected(Joke joke, int position);

        void onJokeFavouriteClick(Joke joke);

        void onJokeClick(Joke joke);

        void onUserClick(User user, Drawable avatar);

        void onUserImageClick(User user, Drawable avatar);

        void onJokeShareClick(Joke joke);
    }

    /**
     * listener is captured by the anonymous Listener, so every forwarded event reaches the object
     * given here.
     */
    public FeedAdapter(ArrayList<Item> items, ItemListener listener) {
        super(items, new Listener() {
            @Override
            public void onCommentVote(Comment comment, String type, int position) {
                // type arrives as the vote argument unchanged, and the argument order is kept.
                listener.onCommentVote(comment, type, position);
            }

            @Override
            public void onUserClick(User user, Drawable image) {
                listener.onUserClick(user, image);
            }

            @Override
            public void onUserImageClick(User user, Drawable image) {
                listener.onUserImageClick(user, image);
            }

            @Override
            public void onJokeVote(Joke joke, String type, int position) {
                listener.onJokeVote(joke, type, position);
            }

            // A tap on a joke's text (onCopy in the single-joke list).
            @Override
            public void onCopy(Joke joke) {
                listener.onJokeClick(joke);
            }

            @Override
            public void onAddToList(Joke joke, int position) {
                // The position is dropped because onJokeFavouriteClick takes only the joke.
                listener.onJokeFavouriteClick(joke);
            }

            @Override
            public void onCommentMenu(Comment comment, int position) {
                listener.onCommentSelected(comment, position);
            }

            @Override
            public void onReply(Comment comment) {
                listener.onCommentClick(comment);
            }

            @Override
            public void onShare(Joke joke) {
                listener.onJokeShareClick(joke);
            }
        });
    }

    /**
     * Passes straight to updateItem, the call JokesAdapter also uses to swap its trailing card in
     * place.
     */
    public void replaceItem(int position, Item item) {
        updateItem(position, item);
    }
}
