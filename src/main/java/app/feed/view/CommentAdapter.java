/*
 * Keeps a mutable list of Items for a RecyclerView and maps each item's getType() to a holder:
 * joke, author, comment, or InfoCard for any other type. Anonymous holder subclasses translate
 * their click callbacks into Listener calls, turning up and down votes into the strings "1" and
 * "0". The mutators change the shared list and send the matching RecyclerView notice. updateUser
 * treats the first User in the list as the author row and expects the joke at position 0.
 */
package app.feed.view;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Comment;
import app.model.InfoCard;
import app.model.Item;
import app.model.Joke;

import de.quatanor.R;
import de.quatanor.jokes.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The lists of jokes, comments, authors and InfoCards: holds the items and binds each to its
 * holder by getType(); taps go to the Listener. SingleJokeFragment uses it as is (the joke at
 * position 0, then its author when known, then the comments and cards); JokesAdapter and
 * FeedAdapter are this adapter with their own listeners.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every hook does nothing unless the list that uses the adapter implements it.
     */
    public interface Listener {
        /**
         * Vote type "1" is an upvote and "0" a downvote, as sent by the holders below; position is
         * the holder's position at tap time.
         */
        default void onCommentVote(Comment comment, String type, int position) {
        }

        /**
         * image is the avatar drawable handed over by the holder, passed along for the listener's
         * use.
         */
        default void onUserClick(User user, Drawable image) {
        }

        default void onUserImageClick(User user, Drawable image) {
        }

        default void onJokeVote(Joke joke, String type, int position) {
        }

        default void onCopy(Joke joke) {
        }

        default void onNotify(Joke joke) {
        }

        default void onAddToList(Joke joke, int position) {
        }

        default void onCommentMenu(Comment comment, int position) {
        }

        default void onReply(Comment comment) {
        }

        default void onMove(Joke joke) {
        }

        default void onShare(Joke joke) {
        }
    }

    /**
     * Held by reference, so getItems returns this same list, and changes made through it bypass
     * the notices sent here.
     */
    public final ArrayList<Item> items;
    public final Listener listener;

    public CommentAdapter(ArrayList<Item> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<Item> getItems() {
        return items;
    }

    public void addItem(Item item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * start is taken before addAll so that the notice covers the new block: 5 items plus 3 new
     * ones give positions 5 to 7.
     */
    public void addItems(Collection<? extends Item> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Replaces in place; position must lie within the list.
     */
    public void updateItem(int position, Item item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Replaces the author row, or adds it right after the joke when there is none yet.
     */
    public void updateUser(User user) {
        // Null is ignored, leaving any current author row.
        if (user == null) return;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof User) {
                updateItem(i, user);
                return;
            }
        }
        // After a joke at 0, the author goes to 1; with an empty list or no leading joke, it goes
        // first. For example, [joke, comment] becomes [joke, user, comment].
        int position = !items.isEmpty() && items.get(0) instanceof Joke ? 1 : 0;
        items.add(position, user);
        notifyItemInserted(position);
    }

    /**
     * Later rows shift up by one; the notice lets RecyclerView animate that shift instead of
     * rebinding everything.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        items.clear();
        // Unlike reset, this drops the joke and author too.
        notifyDataSetChanged();
    }

    /**
     * Drops the comments and cards, keeping the joke and its author.
     */
    public void reset() {
        // Removing through the iterator avoids the ConcurrentModificationException a for-each loop
        // would raise. A full notice follows because the removed positions may be scattered.
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item instanceof Comment || item instanceof InfoCard) iterator.remove();
        }
        notifyDataSetChanged();
    }

    /**
     * The number of items whose getType() is type, e.g. Item.TYPE_COMMENT for a paging offset.
     */
    public int countItemsOfType(int type) {
        // Scans the whole list on each call, so the cost grows with its length.
        int count = 0;
        for (Item item : items) {
            if (item.getType() == type) count++;
        }
        return count;
    }

    /**
     * Paging offset for the next comment page: the number of comments loaded.
     */
    public int getNextPosition() {
        // With the joke, author, 20 comments and some cards loaded, this returns 20: only comments
        // count, not cards.
        return countItemsOfType(Item.TYPE_COMMENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // InfoCard is the fallback for every type not matched here.
        switch (viewType) {
            case Item.TYPE_JOKE:
                return new JokeViewHolder(inflater.inflate(R.layout.item_joke, parent, false)) {
                    @Override
                    public void onUpvote(int position, Joke joke) {
                        // Both joke vote callbacks share onJokeVote and differ only in the type
                        // string.
                        listener.onJokeVote(joke, "1", position);
                    }

                    @Override
                    public void onDownvote(int position, Joke joke) {
                        listener.onJokeVote(joke, "0", position);
                    }

                    @Override
                    public void onContentClick(int position, Joke joke) {
                        // A tap on the joke content is reported as a copy request.
                        listener.onCopy(joke);
                    }

                    @Override
                    public void onFavouriteClick(int position, Joke joke) {
                        listener.onAddToList(joke, position);
                    }

                    @Override
                    public void onShareClick(int position, Joke joke) {
                        listener.onShare(joke);
                    }

                    @Override
                    public void onMoveClick(int position, Joke joke) {
                        listener.onMove(joke);
                    }

                    @Override
                    public void onNotificationsClick(int position, Joke joke) {
                        listener.onNotify(joke);
                    }
                };
            // Author rows use onUserClick for taps and onUserImageClick for long presses.
            case Item.TYPE_USER:
                return new AuthorViewHolder(inflater.inflate(R.layout.item_joke_author, parent, false)) {
                    @Override
                    public void onAvatarClick(int position, User author, Drawable authorAvatar) {
                        listener.onUserClick(author, authorAvatar);
                    }

                    @Override
                    public boolean onAvatarLongClick(int position, User author, Drawable authorAvatar) {
                        // The true result reports the long click as handled.
                        listener.onUserImageClick(author, authorAvatar);
                        return true;
                    }
                };
            case Item.TYPE_COMMENT:
                return new CommentViewHolder(inflater.inflate(R.layout.item_comment, parent, false)) {
                    @Override
                    public void onItemClick(int position, Comment comment) {
                        listener.onCommentMenu(comment, position);
                    }

                    @Override
                    public void onUpvote(int position, Comment comment) {
                        listener.onCommentVote(comment, "1", position);
                    }

                    @Override
                    public void onDownvote(int position, Comment comment) {
                        listener.onCommentVote(comment, "0", position);
                    }

                    @Override
                    public void onAvatarClick(int position, Comment comment, Drawable authorAvatar) {
                        // Comment avatars report the comment's author, so the same onUserClick
                        // serves both author rows and comments.
                        listener.onUserClick(comment.getAuthor(), authorAvatar);
                    }

                    @Override
                    public boolean onAvatarLongClick(int position, Comment comment, Drawable authorAvatar) {
                        listener.onUserImageClick(comment.getAuthor(), authorAvatar);
                        return true;
                    }

                    @Override
                    public void onReply(int position, Comment comment) {
                        listener.onReply(comment);
                    }
                };
            default:
                return new InfoCardViewHolder(inflater.inflate(R.layout.item_info_card, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class was chosen from this item's getType(), so each cast below matches only
        // while every Item subclass reports its own type.
        Item item = items.get(position);
        if (holder instanceof JokeViewHolder) {
            ((JokeViewHolder) holder).bind((Joke) item);
        } else if (holder instanceof AuthorViewHolder) {
            ((AuthorViewHolder) holder).bind((User) item);
        } else if (holder instanceof CommentViewHolder) {
            ((CommentViewHolder) holder).bind((Comment) item);
        } else {
            ((InfoCardViewHolder) holder).bind((InfoCard) item);
        }
    }
}
