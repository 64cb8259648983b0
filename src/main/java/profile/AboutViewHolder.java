/*
 * Binds an about row: it puts the item's text into the content view, and LinkHandler then makes
 * the links in that text tappable.
 */
package profile;

import android.view.View;
import android.widget.TextView;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.tools.LinkHandler;

public class AboutViewHolder extends BaseViewHolder {


    private View itemView;
    private TextView content;


    public AboutViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        this.content = itemView.findViewById(R.id.content);
    }

    @Override
    public void bind(Item item) {
        bindAbout((AboutItem) item);
    }

    private void bindAbout(AboutItem item) {

        this.content.setText(item.getText());

        // The cast needs the holder's view to have been inflated with a MainActivity context; any
        // other context throws ClassCastException here.
        LinkHandler.linkify(this.content, (MainActivity) this.itemView.getContext());


    }
}
