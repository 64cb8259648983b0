/*
 * Binds a ReportCardItem to a card: texts and counts come from the item's Report, the author goes
 * through ItemViewBinder.bindUser, and four buttons are wired to the item's listeners. Views are
 * looked up once in the constructor and reused on each bind. A button whose listener is null gets
 * no click handler. The two rating buttons are enabled only while the item is not selected.
 */
package app.feed.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.model.Report;
import app.ui2.ItemViewBinder;

import de.quatanor.R;

import listitems.ReportCardItem;

/**
 * Shows a report to rate. Open and author route to the reported object and its author; accept and
 * reject rate it. While the card is selected (a rating is pending) the two rating buttons are
 * disabled.
 */
public class ReportCardViewHolder extends ItemViewHolder<ReportCardItem> {
    public final TextView title;
    public final TextView category;
    public final TextView content;
    public final TextView approvals;
    public final TextView rejections;
    public final ViewGroup userContainer;
    public final Button openObject;
    public final Button openAuthor;
    public final Button accept;
    public final Button reject;

    public ReportCardViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
        category = itemView.findViewById(R.id.category);
        content = itemView.findViewById(R.id.content);
        approvals = itemView.findViewById(R.id.approvals);
        rejections = itemView.findViewById(R.id.rejections);
        userContainer = itemView.findViewById(R.id.user_container);
        // The action buttons are found by the ids hide, block, report and cancel.
        openObject = itemView.findViewById(R.id.hide);
        openAuthor = itemView.findViewById(R.id.block);
        accept = itemView.findViewById(R.id.report);
        reject = itemView.findViewById(R.id.cancel);
    }

    /**
     * listener is only tested for null here. click calls the item's getter again when tapped, so
     * it uses whatever listener the item holds at that moment.
     */
    private static void bindButton(Button button, ReportCardItem.ReportListener listener, View.OnClickListener click) {
        // Reset to null when absent, so a reused view drops the handler of an earlier item.
        button.setOnClickListener(listener == null ? null : click);
    }

    @Override
    public void bind(ReportCardItem item) {
        Report model = item.getReport();
        title.setText(model.getTitle());
        category.setText(model.getCategory());
        content.setText(model.getContent());
        // The two counts fill the format arguments of the two string resources.
        approvals.setText(itemView.getContext().getString(R.string.copies_mod_approvals, model.getApprovals()));
        rejections.setText(itemView.getContext().getString(R.string.copies_mod_rejections, model.getRejections()));
        ItemViewBinder.bindUser(userContainer, model.getAuthor());

        // The open buttons stay enabled while the item is selected; only rating is blocked.
        accept.setEnabled(!item.isSelected());
        reject.setEnabled(!item.isSelected());

        // getAdapterPosition is read at tap time, so it reflects any moves since binding.
        bindButton(openObject, item.getOpenObjectListener(), view -> item.getOpenObjectListener().onClick(getAdapterPosition(), item));
        bindButton(openAuthor, item.getOpenAuthorListener(), view -> item.getOpenAuthorListener().onClick(getAdapterPosition(), item));
        bindButton(accept, item.getAcceptListener(), view -> item.getAcceptListener().onClick(getAdapterPosition(), item));
        bindButton(reject, item.getRejectListener(), view -> item.getRejectListener().onClick(getAdapterPosition(), item));
    }
}
