/*
 * Fills an action-message row from a PagerActionMessage: icon, title, message and an action
 * button. SponsoringAdapter creates this holder for view type 34 and calls bind with the item at
 * each position. A tap on the button hands the bound message back to its listener.
 */
package app.sponsoring;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ResourceHelper;

import de.quatanor.R;

import androidx.core.content.res.ResourcesCompat;

public class ActionMessageViewHolder extends BaseViewHolder {

    public final ImageView iconView;
    public final TextView titleView;
    public final TextView messageView;
    public final Button actionButton;

    public ActionMessageViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.pam_icon);
        titleView = itemView.findViewById(R.id.pam_title);
        messageView = itemView.findViewById(R.id.pam_message);
        actionButton = itemView.findViewById(R.id.pam_action);
    }

    @Override
    public void bind(AdapterItem adapterItem) {
        // The cast holds because the adapter routes only items of view type 34 here, and that is
        // the type PagerActionMessage returns.
        PagerActionMessage message = (PagerActionMessage) adapterItem;
        iconView.setImageDrawable(ResourcesCompat.getDrawable(ResourceHelper.getResources(), message.getIcon(), null));
        titleView.setText(message.getTitle());
        messageView.setText(message.getMessage());
        actionButton.setText(message.getButtonText());
        // Without a listener the button is GONE, so the row reserves no space for it.
        if (message.getListener() != null) {
            actionButton.setOnClickListener(v -> onActionClick(message, v));
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /*
     * Events
     */

    public static void onActionClick(PagerActionMessage message, View v) {
        message.getListener().onClick(message);
    }

}
