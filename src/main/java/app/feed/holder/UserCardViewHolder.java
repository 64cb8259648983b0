package app.feed.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui2.ItemViewBinder;

import de.quatanor.R;

import listitems.UserCardItem;

/**
 * Shows a reported user: the user block and the about text. A tap on the card goes to the item's
 * listener.
 */
public class UserCardViewHolder extends ItemViewHolder<UserCardItem> {
    public final View root;
    public final ViewGroup userContainer;
    public final TextView about;

    public UserCardViewHolder(View itemView) {
        super(itemView);
        this.root = itemView;

        userContainer = itemView.findViewById(R.id.user_container);
        about = itemView.findViewById(R.id.about);
    }

    private void onUserClicked(UserCardItem item, View view) {
        item.getListener().onClick(getAdapterPosition(), item.getUser());
    }

    @Override
    public void bind(UserCardItem item) {
        ItemViewBinder.bindUser(userContainer, item.getUser());
        // Cleared when absent, so a reused view holds no stale text.
        about.setText(item.getUser().getAbout() == null ? "" : item.getUser().getAbout());
        about.setVisibility(item.getUser().getAbout() == null ? View.GONE : View.VISIBLE);

        if (item.getListener() == null) {
            root.setOnClickListener(null);
        } else {
            root.setOnClickListener(view -> UserCardViewHolder.this.onUserClicked(item, view));
        }
    }
}
