package profile;

import android.view.View;
import android.widget.TextView;

import de.quatanor.R;

/**
 * Binds a primary attribute row. The row is tappable only when it has an action.
 */
public class PrimaryViewHolder extends BaseViewHolder {

    private View itemView;
    private TextView captionView;
    private TextView contentView;

    public PrimaryViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        this.captionView = itemView.findViewById(R.id.caption);
        this.contentView = itemView.findViewById(R.id.content);
    }

    @Override
    public void bind(Item item) {
        PrimaryItem primary = (PrimaryItem) item;

        this.captionView.setText(primary.getCaption());
        this.contentView.setText(primary.getContent());

        if (primary.getAction() != null && !primary.getAction().equals("none")) {
            this.itemView.setClickable(true);
            this.itemView.setFocusable(true);
            this.itemView.setOnClickListener(v -> primary.getListener().onAction(getAdapterPosition(), primary.getAction(), primary.getData()));
        } else {
            this.itemView.setOnClickListener(null);
            this.itemView.setClickable(false);
            this.itemView.setFocusable(false);
        }
    }
}
