package profile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the profile row holders.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called on every rebind, so implementations must reset all view state from the item.
     */
    public abstract void bind(Item item);
}
