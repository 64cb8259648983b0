/*
 * Shows a joke preview with its text, the comment, like and dislike counts, and a menu button.
 * bind fills these views, sets the vote buttons' enabled state and opacity from the joke's vote,
 * and routes row, menu, like and dislike taps to the item's listeners. The menu, like and dislike
 * handlers each first play a pulse animation on their own button.
 */
package app.ui.feed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import de.quatanor.R;

import app.model.JokeItem;

public class JokePreviewViewHolder extends BaseViewHolder<JokeItem>
{
    public ImageButton dotsButton;
    public TextView content;
    public TextView readMore;
    public Button commentsButton;
    public Button dislikesButton;
    public Button likesButton;
    public View rootView;

    public JokePreviewViewHolder(View itemView)
    {
        super(itemView);
        rootView = itemView;
        dotsButton = itemView.findViewById(R.id.dots);
        content = itemView.findViewById(R.id.content);
        readMore = itemView.findViewById(R.id.read_more);
        commentsButton = itemView.findViewById(R.id.comments);
        dislikesButton = itemView.findViewById(R.id.dislikes);
        likesButton = itemView.findViewById(R.id.likes);
    }

    private void onItemClick(JokeItem item, View view) {
        // The adapter position is read when the tap happens, so it is current even after list
        // changes.
        if (item.getClickListener() != null)
            item.getClickListener().onAction(item, getAdapterPosition());
    }

    private void onDotsClick(JokeItem item, View view) {
        // The pulse plays even when the item has no menu listener.
        YoYo.with(Techniques.Pulse).playOn(dotsButton);

        if (item.getMenuListener() != null)
            item.getMenuListener().onAction(item, getAdapterPosition());
    }

    private void onLikeClick(JokeItem item, View view) {
        YoYo.with(Techniques.Pulse).playOn(likesButton);

        if (item.getLikeListener() != null)
            item.getLikeListener().onAction(item, getAdapterPosition());

    }

    private void onDislikeClick(JokeItem item, View view) {
        YoYo.with(Techniques.Pulse).playOn(dislikesButton);

        if (item.getDislikeListener() != null)
            item.getDislikeListener().onAction(item, getAdapterPosition());

    }

    @Override
    public void bind(JokeItem item)
    {
        content.setText(item.getJoke().getContent());
        // The read-more link is hidden on every bind, whatever the content's length.
        readMore.setVisibility(View.GONE);

        commentsButton.setText(item.getJoke().getComments());
        dislikesButton.setText(item.getJoke().getDislikes());
        likesButton.setText(item.getJoke().getLikes());

        // A vote of 0 enables both vote buttons, and any other vote disables both. A vote of 2
        // also dims them: vote 1 gives disabled buttons at full opacity, and vote 2 gives disabled
        // buttons at alpha 0.5.
        dislikesButton.setEnabled(item.getJoke().getVote() == 0);
        dislikesButton.setAlpha(item.getJoke().getVote() == 2 ? 0.5f : 1f);

        likesButton.setEnabled(item.getJoke().getVote() == 0);
        likesButton.setAlpha(item.getJoke().getVote() == 2 ? 0.5f : 1f);

        // All four listeners are replaced on each bind so that recycled rows act on the current
        // item.
        rootView.setOnClickListener((view) -> onItemClick(item, view));
        dotsButton.setOnClickListener((view) -> onDotsClick(item, view));
        likesButton.setOnClickListener((view) -> onLikeClick(item, view));
        dislikesButton.setOnClickListener((view) -> onDislikeClick(item, view));

        // The comments button is disabled on every bind and gets no listener here.
        commentsButton.setEnabled(false);
    }
}
