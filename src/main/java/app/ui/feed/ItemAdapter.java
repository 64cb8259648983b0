/*
 * Holds the feed's item list and maps each item's view type, which is a layout resource ID, to the
 * matching holder class. Each mutating method changes the list first and then sends the notify
 * call whose positions match that change. Binding hands the item at a position to its holder's
 * bind.
 */
package app.ui.feed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import app.model.FeedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder>
{
    /**
     * Edits made directly to this public list send no notify call, so the RecyclerView is not told
     * about them.
     */
    public ArrayList<FeedItem> items = new ArrayList<>();

    public void addItem(FeedItem item)
    {
        // The old size is the index the new item lands at; with 3 items, the insert is reported at
        // position 3.
        int pos = items.size();
        items.add(item);
        notifyItemInserted(pos);
    }

    public void addItems(Collection<FeedItem> items)
    {
        int pos = this.items.size();
        this.items.addAll(items);
        // This size is the parameter's, because it shadows the field. With 5 existing items and 2
        // added, the range starts at 5 and covers 2.
        notifyItemRangeInserted(pos, items.size());
    }

    public void clearItems()
    {
        // The size is taken before clear, since it would be 0 afterwards.
        int size = getItemCount();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Counts only rows whose layout is lists_item or preview_joke_item; compact, comment and
     * message rows are skipped.
     */
    public int countListItems()
    {
        int count = 0;
        for (FeedItem item : items)
        {
            switch(item.getViewType())
            {
                case R.layout.lists_item:
                case R.layout.preview_joke_item:
                    count++;
                    break;
                default:
                    break;
            }
        }

        return count;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The returned layout ID is the value onCreateViewHolder switches on.
        return items.get(position).getViewType();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch(viewType)
        {
            case R.layout.lists_item:
                return new ListItemViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.lists_item, parent, false));
            case R.layout.lists_compact:
                return new CompactViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.lists_compact, parent, false));
            case R.layout.comment_item:
                return new CommentViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.comment_item, parent, false));
            case R.layout.preview_joke_item:
                return new JokePreviewViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.preview_joke_item, parent, false));
            case R.layout.list_message:
                return new MessageViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_message, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position)
    {
        holder.bind(items.get(position));
    }

    /**
     * Payloads are ignored, so the payload sent by replaceItem and refreshItem still causes a full
     * bind.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads)
    {
        onBindViewHolder(holder, position);
    }

    public void removeItem(FeedItem item)
    {
        // indexOf uses equals, so only the first equal item is removed; an absent item changes
        // nothing.
        int pos = items.indexOf(item);
        if(pos != -1)
        {
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public void replaceItem(int position, FeedItem item)
    {
        // The position must lie in 0..size-1, or ArrayList.set throws.
        items.set(position, item);
        notifyItemChanged(position, item);
    }

    public void refreshItem(FeedItem item)
    {
        // Only the first equal item is refreshed; items not in the list are ignored.
        if(items.contains(item))
        {
            int pos = items.indexOf(item);
            notifyItemChanged(pos, item);
        }
    }
}
