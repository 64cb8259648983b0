package app.ui;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.comment.SingleJokePagerFragment;
import app.model.Joke;
import app.settings.VoteButtonStyler;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.widget.VoteButtonsView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adapter over PostDraft cards whose vote counts are updated from background VoteThreads. The
 * handler is bound to the looper of the thread that builds the adapter, so the adapter must be
 * created on the main thread for the posted updates to reach the UI.
 */
public class JokeCardAdapter extends RecyclerView.Adapter<JokeCardAdapter.JokeCardViewHolder> {

    public ArrayList<PostDraft> jokes;
    public Handler handler = new Handler();

    public MainActivity activity;

    public JokeCardAdapter(ArrayList<PostDraft> jokes, MainActivity activity) {
        this.jokes = jokes;
        this.activity = activity;
    }

    private void updateJokeText(int jokeIndex, String comments, String dislikes, String likes) {
        jokes.get(jokeIndex).setComments(comments);
        jokes.get(jokeIndex).setDislikes(dislikes);
        jokes.get(jokeIndex).setLikes(likes);

        notifyItemChanged(jokeIndex);
    }

    private void updateJokeEnabled(int jokeIndex, boolean enable) {
        jokes.get(jokeIndex).setCanVote(enable);
        notifyItemChanged(jokeIndex);
    }

    /**
     * Callable from any thread. The card is looked up in the list only when the handler runs it,
     * and a card that is gone by then is left alone.
     */
    private void postJokeText(PostDraft joke, String comments, String dislikes, String likes) {
        handler.post(() -> {
            int jokeIndex = jokes.indexOf(joke);
            if (jokeIndex >= 0) updateJokeText(jokeIndex, comments, dislikes, likes);
        });
    }

    private void postJokeEnabled(PostDraft joke, boolean enable, long delayMillis) {
        handler.postDelayed(() -> {
            int jokeIndex = jokes.indexOf(joke);
            if (jokeIndex >= 0) updateJokeEnabled(jokeIndex, enable);
        }, delayMillis);
    }

    @Override
    public int getItemCount() {
        return jokes.size();
    }

    @Override
    public void onBindViewHolder(JokeCardViewHolder viewHolder, int position) {
        viewHolder.bind(jokes.get(position));
    }

    @Override
    public JokeCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new JokeCardViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_joke_card,
                        parent, false)
        ) {
            // Rebuilds the whole list as Joke entries so the pager can swipe across every card,
            // starting at the clicked one.
            @Override
            public void onClick(PostDraft joke, int position) {
                ArrayList<Joke> jokes = new ArrayList<>();

                for (PostDraft j : JokeCardAdapter.this.jokes)
                    jokes.add(j.toEntry());

                SingleJokePagerFragment fragment = SingleJokePagerFragment.createInstance(5, null, null, null, false, jokes, position);

                JokeCardAdapter.this.activity.replaceFragment(fragment, "gallery_view");
            }

            @Override
            public void onVote(PostDraft joke, String what) {
                // indexOf returns the first equal item, or -1 if it is gone. In that case the
                // thread finds no card, and the failed-vote snackbar is shown.
                new VoteThread(jokes.indexOf(joke), what).start();
            }
        };
    }

    /**
     * One thread per vote keeps the network call off the main thread. All card changes go back
     * through the handler.
     */
    public class VoteThread extends Thread {
        public int jokeIndex;
        public String vote;

        // Resolved on the creating thread so the vote thread does not read the shared list.
        private final PostDraft joke;
        private final String[] counts;

        public VoteThread(int jokeIndex, String vote) {
            this.jokeIndex = jokeIndex;
            this.vote = vote;
            this.joke = jokeIndex >= 0 && jokeIndex < jokes.size() ? jokes.get(jokeIndex) : null;
            this.counts = joke == null ? null
                    : new String[] {joke.getComments(), joke.getDislikes(), joke.getLikes()};
        }

        @Override
        public void run() {
            super.run();

            try {
                if (joke == null)
                    throw new IndexOutOfBoundsException("Joke not found.");

                // All three counters show "..." while the request is in flight.
                postJokeText(joke, "...", "...", "...");

                JSONObject resultObj = new JSONObject(activity.getApi().voteJoke(joke.getId(), vote, "1"));

                // A missing "authorized" field counts as authorized. Only an explicit false
                // prompts the guest dialog, and then the card reads "login to vote".
                if (!resultObj.optBoolean("authorized", true)) {
                    activity.showGuestDialogAsync();
                    postJokeText(joke, "login", "to", "vote");
                } else if (resultObj.optBoolean("check", false)) {
                    postJokeText(joke,
                            resultObj.optString("newComments", "#ERR"),
                            resultObj.optString("newDislikes", "#ERR"),
                            resultObj.optString("newLikes", "#ERR"));

                    // Disable the vote buttons of this card after 10 seconds
                    postJokeEnabled(joke, false, 10000);
                } else {
                    // A false or missing "check" lands in the catch below, which puts the
                    // previous counters back.
                    throw new Exception("Remote error.");
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (counts != null)
                    postJokeText(joke, counts[0], counts[1], counts[2]);

                activity.showSnackbarResource(R.string.gallery_voting_failed, 2);
            }
        }
    }

    /**
     * onVote and onClick are no-op hooks that the adapter overrides in an anonymous subclass.
     */
    public static class JokeCardViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView content;
        public TextView readMore;
        public VoteButtonsView voteButtons;

        public View root;

        public JokeCardViewHolder(View itemView) {
            super(itemView);

            content = itemView.findViewById(R.id.joke_card_content);
            readMore = itemView.findViewById(R.id.joke_card_read_more);
            title = itemView.findViewById(R.id.joke_card_title);
            voteButtons = itemView.findViewById(R.id.vote_buttons);
            root = itemView;
        }

        public void bind(PostDraft joke) {
            title.setText(joke.getTitle());
            content.setText(joke.getText());

            VoteButtonStyler.applyButtonStyle(voteButtons);
            voteButtons.setComments(joke.getComments());
            voteButtons.setLikes(joke.getLikes());
            voteButtons.setDislikes(joke.getDislikes());
            // The canVote flag drives the enabled state. It is cleared 10 seconds after a
            // successful vote.
            voteButtons.setEnabled(joke.canVote());

            voteButtons.setPositiveVoteListener(view -> onVote(joke, "1"));
            voteButtons.setNegativeVoteListener(view -> onVote(joke, "0"));

            if (PostDraft.hasReadMore(joke)) {
                readMore.setText(R.string.code_joke_preview_read_more);
            }

            // The position is read at click time, so it reflects the list as it is then, not as it
            // was at bind.
            root.setOnClickListener(view -> onClick(joke, getAdapterPosition()));
        }

        public void onVote(PostDraft joke, String what) {

        }

        public void onClick(PostDraft joke, int position) {

        }
    }
}
