/*
 * Binds a User's avatar, name and about text into a list row, and routes avatar taps and expand
 * changes to hook methods that do nothing here until a subclass overrides them. bind must run for
 * each shown row. It sets a name-based placeholder avatar, starts a remote load only when an image
 * URL exists, colours the name by rank and replaces the listeners so they capture the current
 * user. isExpandable decides the state value handed to the expandable text view.
 */
package app.feed.view;

import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.jokes.model.User;
import de.quatanor.tools.LinkHandler;

import app.api.ApiClient;
import app.image.ImageUtils;

import timber.log.Timber;

public class AuthorViewHolder extends RecyclerView.ViewHolder {

    public ImageView avatar;
    public TextView authorName;
    public ExpandableTextView authorText;
    public View itemRoot;

    public AuthorViewHolder(View root) {
        super(root);
        this.avatar = root.findViewById(R.id.djj_author_image);
        this.authorName = root.findViewById(R.id.djj_author_name);
        this.authorText = root.findViewById(R.id.djj_author_text);
        this.itemRoot = root;
    }

    private void handleExpandState(TextView view, boolean isExpanded) {
        Timber.d("Expand state changed: ".concat(String.valueOf(isExpanded)));
        onExpandStateChanged(isExpanded);
    }

    private void handleAvatarClick(User author, View view) {
        // The drawable is read at tap time, so the hook gets whatever the avatar holds then,
        // either the placeholder or the loaded image.
        onAvatarClick(getAdapterPosition(), author, avatar.getDrawable());
    }

    private boolean handleAvatarLongClick(User author, View view) {
        return onAvatarLongClick(getAdapterPosition(), author, avatar.getDrawable());
    }

    public void bind(User author) {
        // The placeholder is set first so a recycled row drops the previous user's picture before
        // any load starts. It stays when there is no URL.
        avatar.setImageDrawable(ImageUtils.createAvatarDrawable(author.getName()));

        if (author.getImageUrl() != null) {
            ImageUtils.loadImageWithSize(avatar.getContext(), author.getImageUrl(), author.getName(), author.getRank(), avatar);
        }

        authorName.setText(author.getName());
        // A null state is passed on as "0".
        authorName.setTextColor(ApiClient.getStateColor(author.getRank() == null ? "0" : author.getRank()));

        // A new array is built on each bind and holds one entry keyed by this row's adapter
        // position. With the default isExpandable of false, that value is true.
        SparseBooleanArray expandStates = new SparseBooleanArray();
        expandStates.put(getAdapterPosition(), !isExpandable());
        authorText.setText(author.getAbout() == null ? "" : author.getAbout(), expandStates, getAdapterPosition());
        authorText.setOnExpandStateChangeListener((textView, isExpanded) -> handleExpandState(textView, isExpanded));

        if (author.getAbout() != null) {
            TextView textView = authorText.findViewById(R.id.expandable_text);
            // The cast needs the row to be inflated with a MainActivity context; any other context
            // throws ClassCastException.
            LinkHandler.linkify(textView, (MainActivity) itemRoot.getContext());
        }

        avatar.setOnClickListener(view -> handleAvatarClick(author, view));
        avatar.setOnLongClickListener(view -> handleAvatarLongClick(author, view));
    }

    public void onExpandStateChanged(boolean isExpanded) { }

    public boolean isExpandable() { return false; }

    public void onAvatarClick(int position, User author, Drawable authorAvatar) {

    }

    public boolean onAvatarLongClick(int position, User author, Drawable authorAvatar) {
        return false;
    }

}
