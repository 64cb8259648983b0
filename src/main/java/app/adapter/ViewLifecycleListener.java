/*
 * Holder lifecycle callbacks, each of which gets the holder and its position. Only
 * onFailedToRecycleView returns a value, a boolean that tells whether the holder may still be
 * recycled.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public interface ViewLifecycleListener {
    void onViewDetachedFromWindow(RecyclerView.ViewHolder holder, int position);
    void onViewAttachedToWindow(RecyclerView.ViewHolder holder, int position);
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads);
    boolean onFailedToRecycleView(RecyclerView.ViewHolder holder, int position);
    void onViewRecycled(RecyclerView.ViewHolder holder, int position);
}
