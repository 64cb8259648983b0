/*
 * Asks for more data when a RecyclerView is scrolled near the end of its adapter, checking the
 * LinearLayoutManager's last visible position on every scroll callback.
 */
package app.ui2;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public int threshold;
    public LinearLayoutManager layoutManager;
    public OnLoadMoreListener listener;
    public RecyclerView.Adapter adapter;

    public EndlessScrollListener(RecyclerView.Adapter adapter, LinearLayoutManager layoutManager, int threshold, OnLoadMoreListener listener) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
        this.threshold = threshold;
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int total = adapter.getItemCount();
        // Fires when fewer than threshold + 1 items lie past the last visible one; with a total of
        // 20 and a threshold of 5, it fires once position 15 is visible. It fires again on every
        // later scroll event in that range, so the listener has to ignore repeats while a load is
        // running.
        if (total - lastVisibleItem < threshold + 1) {
            listener.onLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
}
