/*
 * Backs a RecyclerView list of log files with an ArrayList and tells the view of each insert or
 * removal by position. Each row's holder gets the share and delete listeners passed in at
 * construction. addItems and remove are synchronized on the adapter, and every notify call follows
 * the list change it reports.
 */
package app.logs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;

public class LogAdapter extends RecyclerView.Adapter<LogViewHolder> {
    public final LogItemListener shareListener;
    public final LogItemListener deleteListener;

    public final ArrayList<LogFile> items = new ArrayList<>();

    public LogAdapter(LogItemListener shareListener, LogItemListener deleteListener) {
        this.shareListener = shareListener;
        this.deleteListener = deleteListener;
    }

    /**
     * Reports the new rows as a range starting at the old size. With 3 items and 2 added,
     * positions 3 and 4 are announced. An empty collection gives a count of 0.
     */
    public synchronized void addItems(Collection<LogFile> files) {
        int firstInserted = items.size();

        items.addAll(files);

        notifyItemRangeInserted(firstInserted, files.size());
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {
        LogFile logFile = items.get(position);

        holder.bind(logFile);
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_log_manager_log_item, parent, false);

        return new LogViewHolder(view, shareListener, deleteListener);
    }

    /**
     * The position is taken before removal because it is what notifyItemRemoved needs. Since
     * LogFile does not override equals, matching is by identity. An unknown item throws instead of
     * sending a bad position.
     */
    public synchronized void remove(LogFile item) {
        int pos = items.indexOf(item);

        if (pos < 0) {
            throw new IllegalArgumentException("Item is not in the list.");
        }

        items.remove(item);

        notifyItemRemoved(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
