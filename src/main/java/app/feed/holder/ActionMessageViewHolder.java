package app.feed.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.R;

import listitems.ActionMessageItem;

public class ActionMessageViewHolder extends ItemViewHolder<ActionMessageItem> {
    public ImageView icon;
    public TextView title;
    public TextView message;
    public Button action;
    /**
     * Child views are looked up once here and then reused on every bind of a recycled holder.
     */
    public ActionMessageViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.pam_icon);
        title = itemView.findViewById(R.id.pam_title);
        message = itemView.findViewById(R.id.pam_message);
        action = itemView.findViewById(R.id.pam_action);
    }
    /**
     * The position is read at click time, so it reflects moves made after the bind. A message with
     * no listener is ignored.
     */
    private void onActionClicked(ActionMessageItem item, View view) {
        if (item.getListener() != null) {
            item.getListener().onClick(getAdapterPosition(), item.getMessage());
        }
    }
    @Override
    public void bind(ActionMessageItem item) {
        icon.setImageResource(item.getMessage().getIconRes());
        title.setText(item.getMessage().getTitle());
        message.setText(item.getMessage().getMessage());

        // Without action text the button is hidden, so a listener left from an earlier bind cannot be
        // tapped.
        if (item.getMessage().getActionText() == null) {
            action.setVisibility(View.GONE);
        } else {
            // Made visible again because a recycled holder may have hidden the button for an
            // earlier message that had no action text.
            action.setVisibility(View.VISIBLE);
            action.setText(item.getMessage().getActionText());
            action.setOnClickListener(view -> ActionMessageViewHolder.this.onActionClicked(item, view));
        }
    }
}
