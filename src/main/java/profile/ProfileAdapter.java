/*
 * Adapts a list of profile rows to a RecyclerView. Each item's layout resource doubles as its view
 * type; onCreateViewHolder inflates that layout and picks the holder class by it, and
 * onBindViewHolder hands the item to that holder's bind. The list passed to the constructor is
 * kept and edited in place by setItems.
 */
package profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the profile rows. Each item's layout resource is its view type; the spacer (-1) has no
 * layout.
 */
public class ProfileAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final ArrayList<Item> items;

    /**
     * Keeps the caller's list itself, so later changes through setItems or getItems show up in
     * both.
     */
    public ProfileAdapter(ArrayList<Item> items) {
        this.items = items;
    }

    public void setItems(Collection<Item> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayoutRes();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The spacer needs no layout, so a bare View is created instead of inflating -1.
        if (viewType == -1) {
            return new SpacerViewHolder(new View(parent.getContext()));
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.profile_details_header:
                return new HeaderViewHolder(view);
            case R.layout.profile_details_about:
                return new AboutViewHolder(view);
            default:
                // primary and secondary attribute rows
                return new LinkViewHolder(view);
        }
    }
}
