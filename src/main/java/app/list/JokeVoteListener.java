/*
 * Starts a vote on a joke through JokeVoteTask with the da_joke_vote page and the stored
 * plusValue. The joke's vote field acts as a state: 0 allows a vote, startVote sets 1 before the
 * request, and applyVoteResult sets 2 when a callback exists or 0 otherwise. A joke in state 1 or
 * 2 ignores taps. Each state change is pushed to the callback with position -1, because this
 * listener does not know the item's adapter position.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.material.snackbar.Snackbar;

import de.quatanor.R;

import app.favorites.JokeVoteTask;
import app.model.JokeItem;

public class JokeVoteListener implements JokeItem.JokeAction {

    public Context context;
    public String plusValue;
    public JokeItem.JokeAction callback;

    public JokeVoteListener(Context context, String plusValue, JokeItem.JokeAction callback) {
        this.context = context;
        this.plusValue = plusValue;
        this.callback = callback;
    }

    @Override
    public void onAction(JokeItem item, int position) {
        // States 1 and 2 fall through, so a tap while a request is pending, or after a counted
        // vote, does nothing.
        if (item.getJoke().getVote() == 0) {
            startVote(item);
        }
    }

    /**
     * Copies the server's like, dislike and comment counts onto the joke before the vote state
     * changes, so the callback sees the new counts.
     */
    public final void applyVoteResult(JokeItem item, JokeVoteTask.VoteCounts counts) {
        item.getJoke().setLikes(counts.getLikes());
        item.getJoke().setDislikes(counts.getDislikes());
        item.getJoke().setComments(counts.getComments());

        // With a callback, 2 blocks voting at once; the server takes one vote per joke.
        item.getJoke().setVote(callback != null ? 2 : 0);

        // Without a callback the state returns to 0 and no refresh or delayed task is scheduled.
        if (callback != null) {
            callback.onAction(item, -1);

            // Refresh again after ten seconds
            new Handler(Looper.getMainLooper()).postDelayed(() -> this.resetVoteState(item), 10000);
        }
    }

    /**
     * Runs on the main looper ten seconds later and sets state 2 again before re-notifying the
     * callback, so the joke stays locked against a second vote.
     */
    private void resetVoteState(JokeItem item) {
        if (callback != null) {
            item.getJoke().setVote(2);

            callback.onAction(item, -1);
        }
    }

    /**
     * Leaves the vote state untouched, so it remains 1 from startVote; without an Activity context
     * no message appears.
     */
    public final void showVoteError(Throwable error) {
        if (context instanceof Activity) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                    String.format(context.getString(R.string.code_lists_operation_failed), error.getMessage()),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    private void onVoteSuccess(JokeItem item, JokeVoteTask.VoteCounts counts) {
        applyVoteResult(item, counts);
    }

    public final void startVote(JokeItem item) {
        // Set before the request so that onAction ignores further taps while the task runs.
        item.getJoke().setVote(1);
        if (callback != null) {
            callback.onAction(item, -1);
        }

        // The success and error lambdas capture this item, so the result is written to the same
        // JokeItem object even if the list has been rebuilt.
        new JokeVoteTask(context, item.getJoke().getId(), "da_joke_vote", plusValue,
                (counts) -> this.onVoteSuccess(item, counts),
                (error) -> this.showVoteError(error)
        ).start();
    }
}
