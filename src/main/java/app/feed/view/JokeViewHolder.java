/*
 * Fills a joke card with its text, timestamp, vote counts, notification toggle state and an
 * optional report card. Taps on the content, the info line, the vote buttons and the four action
 * buttons go to hook methods that do nothing here until a subclass overrides them. bind replaces
 * every listener so each one captures the current Joke, and the hooks read the position with
 * getAdapterPosition when the tap happens. Three of the action handlers play a short animation on
 * their button before calling the hook.
 */
package app.feed.view;

import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.tools.LinkHandler;
import de.quatanor.widget.VoteButtonsView;

import app.core.HtmlTagHandler;
import app.core.ResourceHelper;
import app.model.Joke;
import app.settings.VoteButtonStyler;

public class JokeViewHolder extends RecyclerView.ViewHolder {

    public final TextView content;
    public final TextView info;
    public final VoteButtonsView voteButtons;
    public final ImageButton favouriteButton;
    public final ImageButton shareButton;
    public final ImageButton moveButton;
    public final ImageButton notificationsButton;
    public final CardView infoCard;
    public final View infoIndicator;
    public final TextView infoContent;
    public final View itemRoot;

    public JokeViewHolder(View root) {
        super(root);
        this.content = root.findViewById(R.id.djj_content);
        this.info = root.findViewById(R.id.djj_info);
        this.voteButtons = root.findViewById(R.id.vote_buttons);
        this.favouriteButton = root.findViewById(R.id.djj_favourite);
        this.shareButton = root.findViewById(R.id.djj_share);
        this.moveButton = root.findViewById(R.id.djj_move);
        this.notificationsButton = root.findViewById(R.id.djj_notifications);
        this.infoCard = root.findViewById(R.id.info_card_container);
        this.infoIndicator = root.findViewById(R.id.info_card_indicator);
        this.infoContent = root.findViewById(R.id.info_card_content);
        this.itemRoot = root;
    }

    private void handleUpvote(Joke joke, VoteButtonsView view) {
        onUpvote(getAdapterPosition(), joke);
    }

    private void handleDownvote(Joke joke, VoteButtonsView view) {
        onDownvote(getAdapterPosition(), joke);
    }

    private void handleContentClick(Joke joke, View view) {
        onContentClick(getAdapterPosition(), joke);
    }

    private void handleInfoClick(Joke joke, View view) {
        onInfoClick(getAdapterPosition(), joke);
    }

    private void handleFavouriteClick(Joke joke, View view) {
        // The animation starts before the hook runs: favourite and notifications bounce, move
        // swings, and share has none.
        YoYo.with(Techniques.Bounce).playOn(favouriteButton);
        onFavouriteClick(getAdapterPosition(), joke);
    }

    private void handleShareClick(Joke joke, View view) {
        onShareClick(getAdapterPosition(), joke);
    }

    private void handleMoveClick(Joke joke, View view) {
        YoYo.with(Techniques.Swing).playOn(moveButton);
        onMoveClick(getAdapterPosition(), joke);
    }

    private void handleNotificationsClick(Joke joke, View view) {
        YoYo.with(Techniques.Bounce).playOn(notificationsButton);
        onNotificationsClick(getAdapterPosition(), joke);
    }

    public void bind(Joke joke) {
        content.setText(joke.getText());
        // Linkify runs after setText because it works on the text already set. The cast needs a
        // MainActivity context.
        LinkHandler.linkify(content, (MainActivity) itemRoot.getContext());
        info.setText(joke.getTimestamp());

        VoteButtonStyler.applyButtonStyle(voteButtons);
        voteButtons.setLikes(joke.getLikes());
        voteButtons.setDislikes(joke.getDislikes());
        // As for comments, a vote value of 2 disables both buttons.
        voteButtons.setEnabled(joke.getVote() != 2);

        voteButtons.setPositiveVoteListener(view -> handleUpvote(joke, view));
        voteButtons.setNegativeVoteListener(view -> handleDownvote(joke, view));

        // The icon and the content description both follow isNotifications. When notifications are
        // on, the description offers to disable them, and when off, to enable them, so
        // accessibility text names the action a tap performs.
        notificationsButton.setImageResource(
            joke.isNotifications() ? R.drawable.ic_notifications_active : R.drawable.ic_notifications_off
        );
        notificationsButton.setContentDescription(
            joke.isNotifications()
                ? ResourceHelper.getString(R.string.code_joke_notifications_description_disable)
                : ResourceHelper.getString(R.string.code_joke_notifications_description_enable)
        );

        // Listeners are replaced on every bind so a reused holder reports the joke it now shows,
        // not the one it showed before.
        content.setOnClickListener(view -> handleContentClick(joke, view));
        info.setOnClickListener(view -> handleInfoClick(joke, view));
        favouriteButton.setOnClickListener(view -> handleFavouriteClick(joke, view));
        shareButton.setOnClickListener(view -> handleShareClick(joke, view));
        moveButton.setOnClickListener(view -> handleMoveClick(joke, view));
        notificationsButton.setOnClickListener(view -> handleNotificationsClick(joke, view));

        // Visibility is set both ways because the holder is reused; a stale report card would
        // otherwise show on a joke without a report.
        if (joke.getReport() != null) {
            infoCard.setVisibility(View.VISIBLE);
            infoIndicator.setBackgroundColor(joke.getReport().getColor());
            infoContent.setText(Html.fromHtml(joke.getReport().getText(), null, new HtmlTagHandler()));
        } else {
            infoCard.setVisibility(View.GONE);
        }
    }

    /**
     * Each hook gets the adapter position read at tap time, which is RecyclerView.NO_POSITION when
     * the row is no longer in the adapter.
     */
    public void onContentClick(int position, Joke joke) {
    }

    public void onDownvote(int position, Joke joke) {
    }

    public void onFavouriteClick(int position, Joke joke) {
    }

    public void onInfoClick(int position, Joke joke) {
    }

    public void onUpvote(int position, Joke joke) {
    }

    public void onMoveClick(int position, Joke joke) {
    }

    public void onShareClick(int position, Joke joke) {
    }

    public void onNotificationsClick(int position, Joke joke) {
    }

}
