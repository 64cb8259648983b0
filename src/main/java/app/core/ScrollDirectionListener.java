package app.core;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <p>This listener is called when a user scrolls a {@link RecyclerView} either up or down.</p>
 * <strong>Note: This is not identical with the DIRECTION in which lists sort themselves.</strong>
 */
public abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener {

    public abstract void onScrolledDown();
    public abstract void onScrolledUp();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Only moves larger than 8 px per callback count in either direction. Smaller deltas,
        // including the 0,0 call after a layout pass, trigger neither callback, so small jitter is
        // ignored.
        if(dy > 8) {
            // Scrolling down
            this.onScrolledDown();
        } else if(dy < -8) {
            // Scrolling up
            this.onScrolledUp();
        }
    }
}
