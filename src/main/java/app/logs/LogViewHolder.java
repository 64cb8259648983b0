/*
 * Holds one log row's file-name text and delete button and wires them to the share and delete
 * listeners. bind sets the name and points the row click at share and the button click at delete
 * for the given file. A null listener makes that action do nothing.
 */
package app.logs;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

public class LogViewHolder extends RecyclerView.ViewHolder {
    public final LogItemListener shareListener;
    public final LogItemListener deleteListener;

    public final View rootView;
    public final TextView fileNameView;
    public final ImageButton deleteButton;

    public LogViewHolder(View view, LogItemListener shareListener, LogItemListener deleteListener) {
        super(view);

        this.shareListener = shareListener;
        this.deleteListener = deleteListener;
        this.rootView = view;

        fileNameView = view.findViewById(R.id.file_name);
        deleteButton = view.findViewById(R.id.delete);
    }

    private void onShareClicked(LogFile file, View view) {
        if (shareListener != null) {
            shareListener.onItemAction(file);
        }
    }

    private void onDeleteClicked(LogFile file, View view) {
        if (deleteListener != null) {
            deleteListener.onItemAction(file);
        }
    }

    /**
     * Holders are recycled across positions, so both click listeners are set again on every bind.
     * The closures then capture the file currently shown, not the file from an earlier bind.
     */
    public void bind(LogFile file) {
        fileNameView.setText(file.getFile().getName());

        // A tap anywhere on the row outside the delete button shares the file.
        rootView.setOnClickListener(clickedView -> onShareClicked(file, clickedView));
        deleteButton.setOnClickListener(clickedView -> onDeleteClicked(file, clickedView));
    }
}
