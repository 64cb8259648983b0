/*
 * Backs a RecyclerView with a mixed list of AdapterItems. getItemViewType returns each item's own
 * type, onCreateViewHolder turns that type into a layout and holder, and onBindViewHolder passes
 * the item to holder.bind. The mutators pair each list change with the matching notify call. The
 * list is the caller's own object, also returned by getItems, so edits made on it directly send no
 * notification.
 */
package app.sponsoring;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;

public class SponsoringAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public final ArrayList<AdapterItem> items;

    public SponsoringAdapter(ArrayList<AdapterItem> items) {
        this.items = items;
    }

    public synchronized void addItem(AdapterItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public synchronized void insertItem(AdapterItem item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public synchronized void addItems(Collection<SponsoringItem> items) {
        int itemCount = this.items.size();
        this.items.addAll(items);
        // The range starts at the old count and spans the added collection; for example, 3 rows
        // plus 2 new items notifies range (3, 2).
        notifyItemRangeInserted(itemCount, items.size());
    }

    public synchronized void clearItems() {
        int itemCount = this.items.size();
        this.items.clear();
        // The count is read before clearing so the removal covers every former row.
        notifyItemRangeRemoved(0, itemCount);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public ArrayList<AdapterItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View types are layout resource ids, except 34 for action messages.
        switch (viewType){
            case R.layout.sponsoring_category:
                return new CategoryViewHolder(inflater.inflate(R.layout.sponsoring_category, parent, false));
            case 34:
                return new ActionMessageViewHolder(inflater.inflate(R.layout.pager_action_message, parent, false));
            case R.layout.sponsoring_header:
                return new StatusViewHolder(inflater.inflate(R.layout.sponsoring_header, parent, false));
            case R.layout.sponsoring_item:
                return new SponsoringItemViewHolder(inflater.inflate(R.layout.sponsoring_item, parent, false));
        }
        return null;
    }

    public synchronized void removeItem(AdapterItem item) {
        // The position is found before removal so the notification names the row that held the
        // item; an item not in the list is ignored.
        int pos = items.indexOf(item);
        if (pos > -1) {
            items.remove(item);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Keeps one header on top. If row 0 already has the header type it is replaced in place,
     * otherwise statusItem is inserted at 0; an empty list just gets it appended.
     */
    public void addTopItem(StatusItem statusItem) {
        if (items.size() > 0) {
            if (getItemViewType(0) == R.layout.sponsoring_header) {
                setItem(0, statusItem);
            } else {
                insertItem(statusItem, 0);
            }
        } else {
            addItem(statusItem);
        }
    }

    public synchronized void setItem(int index, AdapterItem item) {
        items.set(index, item);
        notifyItemChanged(index);
    }
}
