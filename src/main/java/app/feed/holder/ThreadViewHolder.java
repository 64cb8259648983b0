/*
 * Holder for a joke card. bind fills the title, content, like, dislike and comment counts and the
 * author area, and sets or clears the card and user click listeners. Every view is reset on each
 * bind, so a recycled card shows only the current joke.
 */
package app.feed.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.ItemViewBinder;

import de.quatanor.R;

import listitems.JokeCardItem;

public class ThreadViewHolder extends ItemViewHolder<JokeCardItem> {
    public final View root;
    public final TextView title;
    public final TextView content;
    public final Button likes;
    public final Button dislikes;
    public final Button comments;
    public final ViewGroup userContainer;
    public ThreadViewHolder(View itemView) {
        super(itemView);
        this.root = itemView;

        title = itemView.findViewById(R.id.title);
        content = itemView.findViewById(R.id.content);
        likes = itemView.findViewById(R.id.likes);
        dislikes = itemView.findViewById(R.id.dislikes);
        comments = itemView.findViewById(R.id.comments);
        userContainer = itemView.findViewById(R.id.user_container);
    }

    /**
     * Both handlers pass the position at click time and the joke.
     */
    private void onCardClicked(JokeCardItem item, View view) {
        item.getPrimaryListener().onClick(getAdapterPosition(), item.getJoke());
    }
    private void onUserClicked(JokeCardItem item, View view) {
        item.getSecondaryListener().onClick(getAdapterPosition(), item.getJoke());
    }

    @Override
    public void bind(JokeCardItem item) {
        // A null title is emptied and hidden, and a present one is made visible again, since a
        // recycled card may have hidden it.
        if (item.getJoke().getTitle() == null) {
            title.setText("");
            title.setVisibility(View.GONE);
        } else {
            title.setText(item.getJoke().getTitle());
            title.setVisibility(View.VISIBLE);
        }
        content.setText(item.getJoke().getContent());

        likes.setText(item.getJoke().getLikes());
        likes.setContentDescription(
                String.format("%1$s likes", item.getJoke().getLikes()));

        dislikes.setText(item.getJoke().getDislikes());
        dislikes.setContentDescription(
                String.format("%1$s dislikes", item.getJoke().getDislikes()));

        // Unlike the post holder, the comment count is shown. Its description follows the same
        // pattern, for example "3 comments".
        comments.setText(item.getJoke().getComments());
        comments.setContentDescription(
                String.format("%1$s comments", item.getJoke().getComments()));

        // Fills the author area through ItemViewBinder.
        ItemViewBinder.bindUser(userContainer, item.getJoke().getAuthor());

        // Listeners are cleared when absent, so a recycled card cannot call the previous joke's
        // handlers.
        if (item.getPrimaryListener() == null) {
            root.setOnClickListener(null);
        } else {
            root.setOnClickListener(view -> ThreadViewHolder.this.onCardClicked(item, view));
        }
        if (item.getSecondaryListener() == null) {
            userContainer.setOnClickListener(null);
        } else {
            userContainer.setOnClickListener(view -> ThreadViewHolder.this.onUserClicked(item, view));
        }

    }
}
