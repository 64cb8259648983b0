/*
 * Base for feed row holders; ItemAdapter picks a subclass by view type and calls bind for each
 * position.
 */
package app.ui.feed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.FeedItem;

public abstract class BaseViewHolder<T extends FeedItem> extends  RecyclerView.ViewHolder{

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item);
}
