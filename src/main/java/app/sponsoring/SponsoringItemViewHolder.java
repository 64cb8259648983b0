/*
 * Fills a sponsoring_item row from a SponsoringItem and forwards taps to the item's listener,
 * together with the row's current adapter position.
 */
package app.sponsoring;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.quatanor.R;

public class SponsoringItemViewHolder extends BaseViewHolder {
    public View view;
    public TextView valueView;
    public TextView captionView;
    public TextView pointsView;
    public AppCompatImageView overlayView;

    public SponsoringItemViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        valueView = itemView.findViewById(R.id.value);
        captionView = itemView.findViewById(R.id.caption);
        pointsView = itemView.findViewById(R.id.points);
        overlayView = itemView.findViewById(R.id.overlay);
    }

    @Override
    public void bind(AdapterItem item) {
        // The cast holds because the adapter sends only items of this view type here.
        bindItem((SponsoringItem) item);
    }

    public final void bindItem(final SponsoringItem item) {
        view.setBackgroundColor(item.getColor());
        // Overlay items get no click handler even when they have a listener.
        if (item.getListener() != null && !item.isOverlay()) {
            view.setOnClickListener(v -> onItemClick(item, v));
        } else {
            // a recycled view must not keep the listener of a previous item
            view.setOnClickListener(null);
        }
        valueView.setText(item.getPrice());
        captionView.setText(item.getCaption());
        // Shows points as a label; for example, 500 becomes "500 SP".
        pointsView.setText(String.format("%1$s SP", item.getPoints()));
        overlayView.setVisibility(item.isOverlay() ? View.VISIBLE : View.GONE);
    }

    private void onItemClick(SponsoringItem item, View v) {
        // getAdapterPosition is read at tap time, so it reflects moves made since binding; it can
        // be NO_POSITION while an update is pending.
        item.getListener().onItemClicked(getAdapterPosition(), item);
    }

}
