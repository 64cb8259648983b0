/*
 * Subclasses get onLoadMore calls whenever a scroll event leaves the last visible item within
 * threshold items of the adapter's end. The adapter count and layout manager position are read on
 * every scroll callback, so onLoadMore can fire again on each later scroll while the list stays
 * near its end.
 */
package app.list;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public int threshold;

    public RecyclerView.Adapter adapter;
    public LinearLayoutManager layoutManager;

    public EndlessScrollListener(RecyclerView.Adapter adapter, LinearLayoutManager layoutManager, int threshold) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
        this.threshold = threshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Load more once the last visible item is within the threshold of the end
        if ((adapter.getItemCount() - layoutManager.findLastVisibleItemPosition()) < (threshold + 1)) {
            // Example: with 50 items, last visible position 47 and threshold 3, 50 - 47 = 3 is
            // below 4, so this runs.
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
