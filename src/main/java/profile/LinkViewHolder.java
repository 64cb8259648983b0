/*
 * Binds a secondary attribute row. It sets the caption and content, and only when the row has an
 * action does it make the whole row tappable and show the icon.
 */
package profile;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.quatanor.R;

public class LinkViewHolder extends BaseViewHolder {


    private View itemView;
    private TextView captionView;
    private TextView contentView;
    private AppCompatImageView iconView;

    public LinkViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        this.captionView = itemView.findViewById(R.id.caption);
        this.contentView = itemView.findViewById(R.id.content);
        this.iconView = itemView.findViewById(R.id.icon);
    }

    @Override
    public void bind(Item item) {
        bindLink((LinkItem) item);
    }

    private void bindLink(LinkItem item) {

        this.captionView.setText(item.getCaption());
        this.contentView.setText(item.getContent());

        // Both branches set the clickable, focusable and icon state because a recycled holder may
        // still carry the previous row's settings. An action of null or "none" leaves the row
        // inert.
        if (item.getAction() != null && !item.getAction().equals("none")) {
            this.itemView.setClickable(true);
            this.itemView.setFocusable(true);
            this.iconView.setVisibility(View.VISIBLE);

            this.itemView.setOnClickListener(v -> onLinkClicked(item, v));
        } else {
            this.itemView.setClickable(false);
            this.itemView.setFocusable(false);
            this.iconView.setVisibility(View.GONE);
        }

    }

    private void onLinkClicked(LinkItem item, View v) {
        // The tap forwards the row position with the item's own action and data, so one listener
        // can serve every row.
        item.getListener().onAction(getAdapterPosition(), item.getAction(), item.getData());
    }
}
