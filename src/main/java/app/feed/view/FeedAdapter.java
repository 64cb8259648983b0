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
import java.util.List;

/**
 * A mixed list of jokes, comments, authors and InfoCards (a user's comments page). The view type
 * is the item's getType(); taps go to the ItemListener.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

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

    public final ArrayList<Item> items;
    public final ItemListener listener;

    public FeedAdapter(ArrayList<Item> items, ItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * The number of items whose getType() is type, e.g. Item.TYPE_COMMENT for the paging offset.
     */
    public int countItemsOfType(int type) {
        int count = 0;
        for (Item item : items) {
            if (item.getType() == type) count++;
        }
        return count;
    }

    public void addItem(Item item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void addItems(Collection<? extends Item> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void replaceItem(int position, Item item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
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
        switch (viewType) {
            case Item.TYPE_JOKE:
                return new JokeViewHolder(inflater.inflate(R.layout.item_joke, parent, false)) {
                    @Override
                    public void onUpvote(int position, Joke joke) {
                        listener.onJokeVote(joke, "1", position);
                    }

                    @Override
                    public void onDownvote(int position, Joke joke) {
                        listener.onJokeVote(joke, "0", position);
                    }

                    @Override
                    public void onContentClick(int position, Joke joke) {
                        listener.onJokeClick(joke);
                    }

                    @Override
                    public void onInfoClick(int position, Joke joke) {
                        listener.onJokeSelected(joke, position);
                    }

                    @Override
                    public void onFavouriteClick(int position, Joke joke) {
                        listener.onJokeFavouriteClick(joke);
                    }

                    @Override
                    public void onShareClick(int position, Joke joke) {
                        listener.onJokeShareClick(joke);
                    }
                };
            case Item.TYPE_USER:
                return new AuthorViewHolder(inflater.inflate(R.layout.item_joke_author, parent, false)) {
                    @Override
                    public void onAvatarClick(int position, User author, Drawable authorAvatar) {
                        listener.onUserClick(author, authorAvatar);
                    }

                    @Override
                    public boolean onAvatarLongClick(int position, User author, Drawable authorAvatar) {
                        listener.onUserImageClick(author, authorAvatar);
                        return true;
                    }
                };
            case Item.TYPE_COMMENT:
                return new CommentViewHolder(inflater.inflate(R.layout.item_comment, parent, false)) {
                    @Override
                    public void onItemClick(int position, Comment comment) {
                        listener.onCommentSelected(comment, position);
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
                        listener.onUserClick(comment.getAuthor(), authorAvatar);
                    }

                    @Override
                    public boolean onAvatarLongClick(int position, Comment comment, Drawable authorAvatar) {
                        listener.onUserImageClick(comment.getAuthor(), authorAvatar);
                        return true;
                    }

                    @Override
                    public void onReply(int position, Comment comment) {
                        listener.onCommentClick(comment);
                    }
                };
            default:
                return new InfoCardViewHolder(inflater.inflate(R.layout.item_info_card, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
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
