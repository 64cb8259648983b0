/*
 * Shows a compact row with an access icon and caption. bind uses the earth icon for PUBLIC access
 * and the lock icon for every other access value, sets the caption, and forwards row taps to the
 * item's click listener when it has one.
 */
package app.ui.feed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.R;

import app.model.CompactItem;

public class CompactViewHolder extends BaseViewHolder<CompactItem>
{
    public View view;
    public ImageView accessIcon;
    public TextView caption;

    public CompactViewHolder(View itemView)
    {
        super(itemView);
        view=itemView;
        accessIcon=itemView.findViewById(R.id.access_icon);
        caption=itemView.findViewById(R.id.caption);
    }

    private void onItemClick(CompactItem item, View view)
    {
        if(item.getClickListener()!=null)
            item.getClickListener().onAction(item, getAdapterPosition());
    }

    @Override
    public void bind(CompactItem item)
    {
        switch(item.getAccess())
        {
            case PUBLIC:
                accessIcon.setImageResource(R.drawable.ic_earth);
                break;
            default:
                accessIcon.setImageResource(R.drawable.ic_lock);
                break;
        }

        caption.setText(item.getCaption());

        // Reassigned on each bind so a recycled row reports the current item.
        view.setOnClickListener((view) -> onItemClick(item, view));
    }
}
