/*
 * Holder for a confirm card with a draft spinner, a comment field and skip, reject and accept
 * buttons. bind rebuilds the spinner from the item's drafts and restores its selection, moves the
 * comment watcher over to the new item, and sets or clears each button listener. Edits flow back
 * into the item: a spinner selection updates the selected draft, and every text change copies the
 * whole comment into the item.
 */
package app.feed.holder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import app.ui2.OptionSpinnerAdapter;

import de.quatanor.R;

import listitems.ConfirmCardItem;

public class ReportViewHolder extends ItemViewHolder<ConfirmCardItem> {
    public View root;
    public AppCompatSpinner category;
    public EditText comment;
    public Button skip;
    public Button reject;
    public Button accept;
    /**
     * Holds the watcher added in the last bind, so the next bind can remove it. It is null until
     * the first bind.
     */
    public TextChangeWatcher commentWatcher;

    public ReportViewHolder(View itemView) {
        super(itemView);
        root = itemView;

        category = itemView.findViewById(R.id.category);
        comment = itemView.findViewById(R.id.comment);
        skip = itemView.findViewById(R.id.skip);
        reject = itemView.findViewById(R.id.reject);
        accept = itemView.findViewById(R.id.accept);
    }
    private void updateComment(ConfirmCardItem item) {
        // Copies the full current text, not just the changed part. Typing "a" and then "b" stores
        // "a" and then "ab".
        item.setText(comment.getText().toString());
    }
    private void onSkipClicked(ConfirmCardItem item, View view) {
        // Each button handler passes the position at click time and the item itself.
        item.getDismissListener().onClick(getAdapterPosition(), item);
    }
    private void onRejectClicked(ConfirmCardItem item, View view) {
        item.getCancelListener().onClick(getAdapterPosition(), item);
    }
    private void onAcceptClicked(ConfirmCardItem item, View view) {
        item.getConfirmListener().onClick(getAdapterPosition(), item);
    }
    @Override
    public void bind(ConfirmCardItem item) {
        // A new spinner adapter is built from the item's drafts on every bind, so the choices
        // always match the bound item.
        OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(root.getContext(), item.getModel().getDrafts());
        category.setAdapter(adapter);
        // The item's selected draft index is restored before the new listener is attached.
        category.setSelection(item.getSelectedDraft(), false);
        category.setOnItemSelectedListener(new OptionSpinnerAdapter.SpinnerItemSelectedListener(
                index -> item.setSelectedDraft(index)));

        // The watcher of the item bound before is removed first, so typing writes only into this
        // item. The text is set before the new watcher is added, so a recycled card shows this
        // item's comment (or none) and nothing is written back.
        if (commentWatcher != null) {
            comment.removeTextChangedListener(commentWatcher);
        }
        comment.setText(item.getText());
        commentWatcher = new TextChangeWatcher(() -> updateComment(item));
        comment.addTextChangedListener(commentWatcher);
        if (item.getDismissListener() == null) {
            skip.setOnClickListener(null);
        } else {
            skip.setOnClickListener(view -> ReportViewHolder.this.onSkipClicked(item, view));
        }
        if (item.getCancelListener() == null) {
            reject.setOnClickListener(null);
        } else {
            reject.setOnClickListener(view -> ReportViewHolder.this.onRejectClicked(item, view));
        }
        if (item.getConfirmListener() == null) {
            accept.setOnClickListener(null);
        } else {
            accept.setOnClickListener(view -> ReportViewHolder.this.onAcceptClicked(item, view));
        }
    }

    /**
     * Callback with no arguments, run on each text change.
     */
    public interface TextChangeCallback {
        void run();
    }
    /**
     * Only onTextChanged acts. The other two callbacks do nothing.
     */
    public static class TextChangeWatcher implements TextWatcher {
        public TextChangeCallback callback;
        public TextChangeWatcher(TextChangeCallback callback) {
            this.callback = callback;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs once per change, so every keystroke or setText made while the watcher is
            // attached reaches the callback.
            callback.run();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
