package app.feed.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.InfoCard;
import app.model.Item;
import app.model.Joke;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The endless joke list: Joke rows (JokeViewHolder) and at most one trailing InfoCard (end of
 * list, error with retry). Votes and taps on a joke go to the ActionListener.
 */
public class JokesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ActionListener {
        void onJokeClicked(int position, Joke joke, String voteType);

        /**
         * startIndex is the joke's index among the Joke items (info cards left out), the index
         * of the same joke in the pager's list.
         */
        void onOpenPager(int position, int startIndex, Joke joke);
    }

    public final ArrayList<Item> items;
    public final ActionListener listener;

    public JokesAdapter(ArrayList<Item> items, ActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Number of items of the given type, e.g. Item.TYPE_JOKE for the paging offset.
     */
    public int countOf(int itemType) {
        int count = 0;
        for (Item item : items) {
            if (item.getType() == itemType) count++;
        }
        return count;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(Collection<Joke> jokes) {
        int start = items.size();
        items.addAll(jokes);
        notifyItemRangeInserted(start, jokes.size());
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Shows the card at the end of the list, in place of a card already there.
     */
    public void setInfoCard(InfoCard card) {
        if (!items.isEmpty() && items.get(items.size() - 1) instanceof InfoCard) {
            items.set(items.size() - 1, card);
            notifyItemChanged(items.size() - 1);
        } else {
            items.add(card);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void updateItem(int position, Joke joke) {
        items.set(position, joke);
        notifyItemChanged(position);
    }

    private int jokeIndexOf(int position) {
        int index = 0;
        for (int i = 0; i < position; i++) {
            if (items.get(i) instanceof Joke) index++;
        }
        return index;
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
        if (viewType == Item.TYPE_INFO_CARD) {
            return new InfoCardViewHolder(inflater.inflate(R.layout.item_info_card, parent, false));
        }
        return new JokeViewHolder(inflater.inflate(R.layout.item_joke, parent, false)) {
            @Override
            public void onUpvote(int position, Joke joke) {
                listener.onJokeClicked(position, joke, "1");
            }

            @Override
            public void onDownvote(int position, Joke joke) {
                listener.onJokeClicked(position, joke, "0");
            }

            @Override
            public void onContentClick(int position, Joke joke) {
                listener.onOpenPager(position, jokeIndexOf(position), joke);
            }

            @Override
            public void onInfoClick(int position, Joke joke) {
                listener.onOpenPager(position, jokeIndexOf(position), joke);
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = items.get(position);
        if (holder instanceof InfoCardViewHolder) {
            ((InfoCardViewHolder) holder).bind((InfoCard) item);
        } else {
            ((JokeViewHolder) holder).bind((Joke) item);
        }
    }
}
