package app.feed.view;

import app.model.InfoCard;
import app.model.Item;
import app.model.Joke;

import java.util.ArrayList;

/**
 * The endless joke list: Joke rows and at most one trailing InfoCard (end of list, error with
 * retry). Votes and taps on a joke's text go to the ActionListener.
 */
public class JokesAdapter extends CommentAdapter {

    public interface ActionListener {
        void onJokeVote(int position, Joke joke, String voteType);

        /**
         * startIndex is the joke's index among the Joke items (info cards left out), the index
         * of the same joke in the pager's list.
         */
        void onOpenPager(int position, int startIndex, Joke joke);
    }

    public JokesAdapter(ArrayList<Item> items, ActionListener listener) {
        super(items, new Listener() {
            @Override
            public void onJokeVote(Joke joke, String type, int position) {
                listener.onJokeVote(position, joke, type);
            }

            // A tap on a joke's text (onCopy in the single-joke list) opens the pager here.
            @Override
            public void onCopy(Joke joke) {
                int position = items.indexOf(joke);
                listener.onOpenPager(position, jokeIndexOf(items, position), joke);
            }
        });
    }

    private static int jokeIndexOf(ArrayList<Item> items, int position) {
        int index = 0;
        for (int i = 0; i < position; i++) {
            if (items.get(i) instanceof Joke) index++;
        }
        return index;
    }

    /**
     * Number of items of the given type, e.g. Item.TYPE_JOKE for the paging offset.
     */
    public int countOf(int itemType) {
        return countItemsOfType(itemType);
    }

    /**
     * Shows the card at the end of the list, in place of a card already there.
     */
    public void setInfoCard(InfoCard card) {
        if (!items.isEmpty() && items.get(items.size() - 1) instanceof InfoCard) {
            updateItem(items.size() - 1, card);
        } else {
            addItem(card);
        }
    }
}
