/*
 * Holder for a post shown in the joke card layout. bind fills the title, content, like and dislike
 * counts and the author area, always hides the comments button, and sets or clears the card and
 * user click listeners. Each view is set on every branch, because the holder is recycled across
 * posts.
 */
package app.feed.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.ItemViewBinder;

import de.quatanor.R;

import listitems.ButtonsItem;

public class PostViewHolder extends ItemViewHolder<ButtonsItem> {
    public final View root;
    public final TextView title;
    public final TextView content;
    public final Button likes;
    public final Button dislikes;
    public final Button comments;
    public final ViewGroup userContainer;
    public PostViewHolder(View itemView) {
        super(itemView);
        // The whole card is the target for the primary click.
        this.root = itemView;

        title = itemView.findViewById(R.id.title);
        content = itemView.findViewById(R.id.content);
        likes = itemView.findViewById(R.id.likes);
        dislikes = itemView.findViewById(R.id.dislikes);
        comments = itemView.findViewById(R.id.comments);
        userContainer = itemView.findViewById(R.id.user_container);
    }

    private void onPostClicked(ButtonsItem item, View view) {
        // Both click handlers pass the position at click time and the wrapped post.
        item.getPrimaryListener().onClick(getAdapterPosition(), item.getItem());
    }
    private void onUserClicked(ButtonsItem item, View view) {
        item.getSecondaryListener().onClick(getAdapterPosition(), item.getItem());
    }

    @Override
    public void bind(ButtonsItem item) {
        // A missing title is emptied and hidden rather than left alone, so a recycled card cannot
        // show an earlier post's title.
        if (item.getItem().getTitle() == null) {
            title.setText("");
            title.setVisibility(View.GONE);
        } else {
            title.setText(item.getItem().getTitle());
            title.setVisibility(View.VISIBLE);
        }
        content.setText(item.getItem().getContent());

        likes.setText(item.getItem().getLikes());
        // The content description reads as the count followed by "likes", for example "12 likes"
        // when the count is 12.
        likes.setContentDescription(
                String.format("%1$s likes", item.getItem().getLikes()));

        dislikes.setText(item.getItem().getDislikes());
        dislikes.setContentDescription(
                String.format("%1$s dislikes", item.getItem().getDislikes()));

        // Hidden for every post, whatever the item holds.
        comments.setVisibility(View.GONE);

        // The dislike chip background is set on each bind.
        dislikes.setBackgroundResource(R.drawable.chip_rounded_left_negative);

        // Fills the author area through ItemViewBinder.
        ItemViewBinder.bindUser(userContainer, item.getItem().getAuthor());

        // Each listener is set or cleared on every bind, so a recycled card never keeps the
        // previous post's handlers.
        if (item.getPrimaryListener() == null) {
            root.setOnClickListener(null);
        } else {
            root.setOnClickListener(view -> PostViewHolder.this.onPostClicked(item, view));
        }
        if (item.getSecondaryListener() == null) {
            userContainer.setOnClickListener(null);
        } else {
            userContainer.setOnClickListener(view -> PostViewHolder.this.onUserClicked(item, view));
        }

    }
}
