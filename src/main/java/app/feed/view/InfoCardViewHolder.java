package app.feed.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.InfoCard;

import de.quatanor.R;

/**
 * Row for an InfoCard (layout item_info_card): icon, title, message and, when the card has an
 * action text and a listener, a button that hands the row's position to the listener.
 */
public class InfoCardViewHolder extends RecyclerView.ViewHolder {

    public final ImageView icon;
    public final TextView title;
    public final TextView message;
    public final Button action;

    public InfoCardViewHolder(View root) {
        super(root);
        icon = root.findViewById(R.id.icv_icon);
        title = root.findViewById(R.id.icv_title);
        message = root.findViewById(R.id.icv_message);
        action = root.findViewById(R.id.icv_action);
    }

    public void bind(InfoCard card) {
        icon.setImageResource(card.getIconRes());
        title.setText(card.getTitle());
        message.setText(card.getMessage());
        boolean hasAction = card.getListener() != null && !TextUtils.isEmpty(card.getAction());
        action.setVisibility(hasAction ? View.VISIBLE : View.GONE);
        action.setText(card.getAction());
        action.setOnClickListener(hasAction ? view -> card.getListener().onAction(getAdapterPosition()) : null);
    }
}
