/*
 * Fills a comment row with the author avatar and name, content, info line, vote counts, a reply
 * button, a depth-based indent and an optional report card. Taps go to hook methods that do
 * nothing here until a subclass overrides them. bind sets every view on each call, including the
 * background and the card visibility, because the holder is reused for other comments. bindVotes
 * is separate and final so the vote block can be refreshed alone, and it also orders the reply and
 * vote buttons for top-level comments. Each listener is replaced on bind so it captures the
 * current Comment.
 */
package app.feed.view;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.tools.LinkHandler;
import de.quatanor.widget.VoteButtonsView;

import app.api.ApiClient;
import app.core.HtmlTagHandler;
import app.core.ResourceHelper;
import app.image.ImageUtils;
import app.model.Comment;
import app.settings.VoteButtonStyler;

public class CommentViewHolder extends RecyclerView.ViewHolder {

    public final ImageView avatar;
    public final TextView content;
    public final TextView info;
    public final TextView authorName;
    public final LinearLayout actionsContainer;
    public final ImageButton replyButton;
    public final VoteButtonsView voteButtons;
    public final Space space;
    public final CardView infoCard;
    public final View infoIndicator;
    public final TextView infoContent;
    public final View itemRoot;

    public CommentViewHolder(View root) {
        super(root);

        this.avatar = root.findViewById(R.id.djc_author_image);
        this.content = root.findViewById(R.id.djc_content);
        this.info = root.findViewById(R.id.djc_info);
        this.authorName = root.findViewById(R.id.djc_author_name);
        this.actionsContainer = root.findViewById(R.id.actions_container);
        this.replyButton = root.findViewById(R.id.djc_reply);
        this.voteButtons = root.findViewById(R.id.vote_buttons);
        this.space = root.findViewById(R.id.djc_space);
        this.infoCard = root.findViewById(R.id.info_card_container);
        this.infoIndicator = root.findViewById(R.id.info_card_indicator);
        this.infoContent = root.findViewById(R.id.info_card_content);
        this.itemRoot = root;
    }

    private void handleAvatarClick(Comment comment, View view) {
        onAvatarClick(getAdapterPosition(), comment, avatar.getDrawable());
    }

    private boolean handleAvatarLongClick(Comment comment, View view) {
        // Without an image URL the hook is skipped and false is returned, so the long press is not
        // consumed.
        return comment.getAuthor().getImageUrl() != null &&
                onAvatarLongClick(getAdapterPosition(), comment, avatar.getDrawable());
    }

    private void handleRootClick(Comment comment, View view) {
        onItemClick(getAdapterPosition(), comment);
    }

    private void handleReplyClick(Comment comment, View view) {
        onReply(getAdapterPosition(), comment);
    }

    private boolean handleContentLongClick(Comment comment, View view) {
        // A long press on the content reports the same onItemClick as a tap on the row, and it
        // returns true to consume the press.
        onItemClick(getAdapterPosition(), comment);
        return true;
    }

    private void handlePositiveVote(Comment comment, VoteButtonsView view) {
        onUpvote(getAdapterPosition(), comment);
    }

    private void handleNegativeVote(Comment comment, VoteButtonsView view) {
        onDownvote(getAdapterPosition(), comment);
    }

    public void bind(Comment comment) {
        avatar.setImageDrawable(ImageUtils.createAvatarDrawable(comment.getAuthor().getName()));

        if (comment.getAuthor().getImageUrl() != null) {
            ImageUtils.loadImageWithSize(
                avatar.getContext(),
                comment.getAuthor().getImageUrl(),
                comment.getAuthor().getName(),
                comment.getAuthor().getRank(),
                avatar
            );
        }

        // Only top-level comments (depth 0) show a reply button. Replies hide it with GONE, so it
        // takes no space.
        replyButton.setVisibility(
            comment.getDepth() == 0 ? View.VISIBLE : View.GONE
        );

        content.setText(comment.getContent());
        authorName.setText(comment.getAuthor().getName());
        // A null state is passed on as "0", as in AuthorViewHolder.
        authorName.setTextColor(ApiClient.getStateColor(comment.getAuthor().getRank() == null ? "0" : comment.getAuthor().getRank()));
        info.setText(comment.getInfo());

        bindVotes(comment);

        LinkHandler.linkify(content, (MainActivity) itemRoot.getContext());

        // Both branches set a colour, because a recycled holder would otherwise keep the highlight
        // of the comment it showed before.
        if (comment.isHighlighted()) {
            itemRoot.setBackgroundColor(
                ResourceHelper.getResources().getColor(R.color.highlight)
            );
        } else {
            itemRoot.setBackgroundColor(
                ResourceHelper.resolveAttribute(R.attr.background, itemRoot.getContext())
            );
        }

        avatar.setOnClickListener(view -> handleAvatarClick(comment, view));
        avatar.setOnLongClickListener(view -> handleAvatarLongClick(comment, view));
        itemRoot.setOnClickListener(view -> handleRootClick(comment, view));
        replyButton.setOnClickListener(view -> handleReplyClick(comment, view));
        content.setOnLongClickListener(view -> handleContentLongClick(comment, view));

        // Indent replies by 30dp per nesting level
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
            (int) ImageUtils.dpToPx(comment.getDepth() * 30, space.getContext()),
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // For example, depth 2 gives 60dp, converted to pixels for this screen and truncated to
        // int. Depth 0 gives width 0, so top-level comments get no indent.
        space.setLayoutParams(spaceParams);

        // Visibility is set in both branches for the same reuse reason as the background. The
        // report text is parsed as HTML, with HtmlTagHandler receiving the tags the parser does
        // not handle itself.
        if (comment.getReport() != null) {
            infoCard.setVisibility(View.VISIBLE);
            infoIndicator.setBackgroundColor(comment.getReport().getColor());
            infoContent.setText(Html.fromHtml(comment.getReport().getText(), null, new HtmlTagHandler()));
        } else {
            infoCard.setVisibility(View.GONE);
        }
    }

    public final void bindVotes(Comment comment) {
        VoteButtonStyler.applyButtonStyle(voteButtons);
        voteButtons.setLikes(comment.getLikes());
        voteButtons.setDislikes(comment.getDislikes());
        // Voting is disabled only when getVote() returns 2; any other value leaves the buttons
        // enabled.
        voteButtons.setEnabled(comment.getVote() != 2);

        voteButtons.setPositiveVoteListener(view -> handlePositiveVote(comment, view));
        voteButtons.setNegativeVoteListener(view -> handleNegativeVote(comment, view));

        if (voteButtons.isReverseOrder()) {
            actionsContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        // The two children are rebuilt only when their order differs from the wanted one: reverse
        // order wants votes then reply, and normal order wants reply then votes. For example, a
        // reverse-order row whose first child is the reply button is rebuilt as votes, reply. A
        // row already in the wanted order is left alone, so repeated binds do no work. Replies
        // keep their layout untouched.
        if (comment.getDepth() == 0) { // If not a commentary for another comment
            View firstChild = actionsContainer.getChildAt(0);
            if (firstChild == replyButton) {
                if (voteButtons.isReverseOrder()) {
                    actionsContainer.removeAllViews();
                    actionsContainer.addView(voteButtons);
                    actionsContainer.addView(replyButton);
                }
            } else if (!voteButtons.isReverseOrder()) {
                actionsContainer.removeAllViews();
                actionsContainer.addView(replyButton);
                actionsContainer.addView(voteButtons);
            }
        }
    }

    /**
     * Each hook gets the adapter position read when the event fires. That is
     * RecyclerView.NO_POSITION if the row is no longer in the adapter, and it can differ from the
     * position at bind time.
     */
    public void onItemClick(int position, Comment comment) {

    }

    public void onDownvote(int position, Comment comment) {

    }

    public void onAvatarClick(int position, Comment comment, Drawable authorAvatar) { }

    /**
     * Returning true here consumes the long press; the default false lets it pass on.
     */
    public boolean onAvatarLongClick(int position, Comment comment, Drawable authorAvatar) { return false; }

    public void onUpvote(int position, Comment comment) {

    }

    public void onReply(int position, Comment comment) {

    }

}
