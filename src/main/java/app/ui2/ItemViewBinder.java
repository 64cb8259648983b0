/*
 * Fills a user row inside a ViewGroup from a User2 and its Level2, looking up child views by fixed
 * ids. bindUser sets the name, id and avatar and then calls bindLevel on the same parent, so the
 * level and experience views must sit inside the user view. Both methods do nothing for a null
 * parent.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.R;

import app.image.ImageUtils;
import app.model.Level2;
import app.model.User2;

public class ItemViewBinder {

    public static void bindLevel(ViewGroup parent, Level2 item) {
        if (parent == null) {
            return;
        }
        TextView report_level = parent.findViewById(R.id.report_level);
        TextView report_counter = parent.findViewById(R.id.report_amount);
        // A null level hides only the two text views; the parent's visibility is left unchanged.
        if (item == null) {
            report_level.setVisibility(View.GONE);
            report_counter.setVisibility(View.GONE);
        } else {
            // Showing the parent undoes a GONE that bindUser set on the same view for an earlier
            // null user.
            parent.setVisibility(View.VISIBLE);
            report_level.setVisibility(View.VISIBLE);
            report_counter.setVisibility(View.VISIBLE);
            report_level.setText(item.getLevel());
            report_level.setTextColor(item.getColor());
            report_counter.setText(item.getExperience());
        }

    }

    public static void bindUser(ViewGroup parent, User2 item) {
        if (parent == null) {
            return;
        }
        ImageView thumbnail = parent.findViewById(R.id.image);
        TextView title = parent.findViewById(R.id.user_name);
        TextView user_id = parent.findViewById(R.id.user_id);

        if (item == null) {
            // A null user hides the whole parent, including the level views that bindLevel would
            // fill.
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            user_id.setVisibility(View.VISIBLE);
            title.setText(item.getName());
            user_id.setText(item.getId());
            bindLevel(parent, item.getLevel());
            // Without an avatar URL, a drawable generated from the name is shown instead of
            // loading an image.
            if (item.getAvatar() == null) {
                thumbnail.setImageDrawable(ImageUtils.createAvatarDrawable(item.getName()));
            } else {
                // The 4th argument is the user's state code, which picks the border colour.
                ImageUtils.loadImageWithSize(parent.getContext(), item.getAvatar(), item.getName(), item.getState(), thumbnail);
            }
        }
    }
}
