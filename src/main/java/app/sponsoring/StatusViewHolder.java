/*
 * Renders a StatusItem. The status string is formatted with the points and time-left text and
 * parsed as HTML, and the rank radio group is set to match the stored rank. Selections are
 * forwarded to the item's RankListener with the holder's current adapter position.
 */
package app.sponsoring;

import android.text.Html;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import de.quatanor.R;

import app.core.ResourceHelper;

public class StatusViewHolder extends BaseViewHolder {

    public View itemView;
    public TextView statusText;
    public RadioGroup rankGroup;

    public StatusViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        statusText = itemView.findViewById(R.id.status_text);
        rankGroup = itemView.findViewById(R.id.rank_selection);
    }

    /**
     * Skipped when the item has no listener. The checked id is mapped back to a rank through
     * Rank.fromResId.
     */
    private void onRankChecked(StatusItem statusItem, RadioGroup group, int id) {
        if(statusItem.getListener() != null)
            statusItem.getListener().onRankSelected(
                    getAdapterPosition(),
                    statusItem, StatusItem.Rank.fromResId(id));
    }

    @Override
    public void bind(AdapterItem item) {
        bindStatus((StatusItem) item);
    }

    public final void bindStatus(StatusItem statItem) {
        // The resource string receives the points first and the time-left text second as format
        // arguments.
        statusText.setText(Html.fromHtml(String.format(ResourceHelper.getString(R.string.code_sponsoring_info_status),
                statItem.getPoints(),
                statItem.getTimeLeftText())));
        // The previous bind's listener is removed first, so checking the stored rank reports
        // nothing to it.
        rankGroup.setOnCheckedChangeListener(null);
        ((AppCompatRadioButton) itemView.findViewById(statItem.getRank().getResId())).setChecked(true);
        // The new listener captures this bind's item, so a recycled holder reports selections for
        // the item it currently shows.
        rankGroup.setOnCheckedChangeListener((group, i) -> onRankChecked(statItem, group, i));
    }
}
