/*
 * Shows one favorite-list entry. It displays an access icon, caption, description, the owner's
 * name coloured by state, an item count worded by list type, and the owner's avatar. bind attaches
 * each of three tap targets (row, user area, context menu) only when the entry supplies that
 * listener, and clears it otherwise.
 */
package app.ui.feed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.makeramen.roundedimageview.RoundedImageView;

import de.quatanor.R;

import app.api.ApiClient;

import app.image.ImageUtils;

import app.model.FavoriteListEntry;

public class ListItemViewHolder extends BaseViewHolder<FavoriteListEntry>
{
    public View rootView;
    public LinearLayout userContainer;
    public AppCompatImageButton contextMenu;
    public TextView description;
    public AppCompatImageView accessIcon;
    public TextView itemCount;
    public RoundedImageView avatar;
    public TextView userName;
    public TextView caption;

    public ListItemViewHolder(View itemView)
    {
        super(itemView);
        userContainer=itemView.findViewById(R.id.user_container);
        contextMenu=itemView.findViewById(R.id.context_menu);
        description=itemView.findViewById(R.id.description);
        accessIcon=itemView.findViewById(R.id.access_icon);
        itemCount=itemView.findViewById(R.id.item_count);
        avatar=itemView.findViewById(R.id.user_image);
        userName=itemView.findViewById(R.id.user_name);
        caption=itemView.findViewById(R.id.caption);
        rootView=itemView;
    }

    /**
     * These handlers skip the null check because bind attaches them only after seeing a non-null
     * listener.
     */
    private void onItemClick(FavoriteListEntry entry, View view) {
        entry.getClickListener().onAction(entry, getAdapterPosition());
    }

    private void onUserClick(FavoriteListEntry entry, View view) {
        entry.getUserClickListener().onAction(entry, getAdapterPosition());
    }

    private void onMenuClick(FavoriteListEntry entry, View view) {
        entry.getMenuListener().onAction(entry, getAdapterPosition());
    }

    @Override
    public void bind(FavoriteListEntry entry)
    {
        // PUBLIC shows the earth icon; every other access value shows the lock icon.
        switch(entry.getAccess())
        {
            case PUBLIC:
                accessIcon.setImageResource(R.drawable.ic_earth);
                break;
            default:
                accessIcon.setImageResource(R.drawable.ic_lock);
                break;
        }

        caption.setText(entry.getCaption());
        description.setText(entry.getDescription());
        userName.setText(entry.getUser().getName());


        userName.setTextColor(ApiClient.getStateColor(entry.getUser().getState()));

        // No case matches other list types, so the count view then keeps whatever text it already
        // had.
        switch (entry.getType()) {
            case TYPE_JOKES:
                // getQuantityString chooses the plural form from the count and formats the count
                // into it. For example, 1 gives the singular jokes string and 5 the plural one,
                // following the locale's plural rules.
                itemCount.setText(itemCount
                        .getResources()
                        .getQuantityString(R.plurals.jokes, entry.getItemCount(), entry.getItemCount()));
                break;
            case TYPE_COMMENTS:
                itemCount.setText(itemCount
                        .getResources()
                        .getQuantityString(R.plurals.comments, entry.getItemCount(), entry.getItemCount()));
                break;
        }

        // The generated drawable is set first, so an owner without a remote avatar always shows
        // it, and a recycled holder never keeps the previous owner's picture.
        avatar.setImageDrawable(ImageUtils.createAvatarDrawable(entry.getUser().getName()));

        if(entry.getUser().getAvatar()!=null)
        {
            ImageUtils.loadImageWithSize(avatar.getContext(), entry.getUser().getAvatar(),
                    entry.getUser().getName(), entry.getUser().getState(), avatar);
        }

        // The else branches clear listeners so that a recycled holder stops forwarding taps to an
        // earlier entry.
        if(entry.getClickListener()!=null)
            rootView.setOnClickListener((view) -> onItemClick(entry, view));
        else
            rootView.setOnClickListener(null);

        if(entry.getUserClickListener()!=null)
            userContainer.setOnClickListener((view) -> onUserClick(entry, view));
        else
            userContainer.setOnClickListener(null);

        if(entry.getMenuListener()!=null)
            contextMenu.setOnClickListener((view) -> onMenuClick(entry, view));
        else
            contextMenu.setOnClickListener(null);
    }


}
