/*
 * RecyclerView adapter for a mixed feed. Each item's layout id doubles as its view type:
 * getItemViewType returns it, onCreateViewHolder inflates the matching layout into a holder, and
 * onBindViewHolder passes the item at that position to the holder's bind. The mutation methods
 * change the list and then send the matching insert, remove or change notification, so the list
 * and the RecyclerView stay in step.
 */
package app.feed.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import listitems.ListItem;

public class FeedAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * Public and shared with the caller's list. A direct change made outside the methods below
     * sends no notification.
     */
    public ArrayList<ListItem> items;

    public FeedAdapter() {
        this(new ArrayList<>());
    }

    public FeedAdapter(ArrayList<ListItem> items) {
        this.items = items;
    }

    public void addAll(Collection<ListItem> items) {
        // The old size is captured before adding, because it is the first new position. With 3
        // items and 2 added, the call is notifyItemRangeInserted(3, 2).
        int position = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(position, items.size());
    }

    public void addItem(ListItem item) {
        int position = items.size();
        items.add(item);
        notifyItemInserted(position);
    }
    public void removeAt (int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
    public void clear() {
        // The count is taken before clearing, because the list size is 0 afterwards.
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void refreshItem(ListItem item) {
        // The item is located with equals, so the first equal item is the one notified.
        int i = items.indexOf(item);
        notifyItemChanged(i);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is a layout id returned by getItemViewType. The joke layout serves two holder
        // types, told apart by the extra type 1.
        switch (viewType) {
            case R.layout.mod_category: return new ImageItemViewHolder(inflater.inflate(R.layout.mod_category, parent, false));
            case R.layout.mod_card_joke: return new ThreadViewHolder(inflater.inflate(R.layout.mod_card_joke, parent, false));
            // view type 1 shows a post in the joke card layout
            case 1: return new PostViewHolder(inflater.inflate(R.layout.mod_card_joke, parent, false));
            case R.layout.mod_card_user: return new UserCardViewHolder(inflater.inflate(R.layout.mod_card_user, parent,false));
            case R.layout.mod_card_report: return new ReportCardViewHolder(inflater.inflate(R.layout.mod_card_report, parent, false));
            case R.layout.mod_card_confirm: return new ReportViewHolder(inflater.inflate(R.layout.mod_card_confirm, parent, false));
            case R.layout.pager_action_message: return new ActionMessageViewHolder(inflater.inflate(R.layout.pager_action_message, parent, false));
            default: return null;
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // Payloads are dropped, so every update rebinds the whole holder.
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ListItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's layout id is used directly as its view type, so items that share a layout
        // share recycled holders.
        return items.get(position).getLayoutId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
