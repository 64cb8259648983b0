/*
 * Displays one comment row. The constructor looks up the menu, avatar, content, name and info
 * views once. bind fills them from the item's comment and its user, and routes row and menu taps
 * to the item's listeners together with the row's adapter position.
 */
package app.ui.feed;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import de.quatanor.R;

import app.model.CommentItem;

import app.api.ApiClient;

import app.image.ImageUtils;

public class CommentViewHolder extends BaseViewHolder<CommentItem>
{
    public AppCompatImageButton menuButton;
    public AppCompatImageView avatar;
    public TextView content;
    public TextView userName;
    public TextView info;
    public View view;

    public CommentViewHolder(View itemView)
    {
        super(itemView);
        view=itemView;
        menuButton=itemView.findViewById(R.id.menu);
        avatar=itemView.findViewById(R.id.user_image);
        content=itemView.findViewById(R.id.content);
        userName=itemView.findViewById(R.id.user_name);
        info=itemView.findViewById(R.id.info);
    }

    private void onItemClick(CommentItem item, View view)
    {
        // The position is read at tap time, so it reflects moves since bind; RecyclerView returns
        // -1 while the row has no adapter position, and that value is passed on.
        if(item.getClickListener()!=null)
            item.getClickListener().onAction(item, getAdapterPosition());
    }

    private void onMenuClick(CommentItem item, View view)
    {
        if(item.getMenuListener()!=null)
            item.getMenuListener().onAction(item, getAdapterPosition());
    }

    @Override
    public void bind(CommentItem item)
    {
        content.setText(item.getComment().getContent());
        userName.setText(item.getComment().getUser().getName());
        info.setText(item.getComment().getInfo());

        // The user's state picks the name colour through ApiClient.
        userName.setTextColor(ApiClient.getStateColor(item.getComment().getUser().getState()));

        // Both branches set the image, so a recycled holder never keeps the previous commenter's
        // avatar. A remote avatar is loaded when one exists; otherwise a drawable is generated
        // from the user name.
        if(item.getComment().getUser().getAvatar()!=null)
            ImageUtils.loadImageWithSize(avatar.getContext(), item.getComment().getUser().getAvatar(),
                    item.getComment().getUser().getName(), item.getComment().getUser().getState(), avatar);
        else
            avatar.setImageDrawable(
                    ImageUtils.createAvatarDrawable(item.getComment().getUser().getName()));

        // Listeners are replaced on every bind so that taps on a recycled holder reach the newly
        // bound item.
        view.setOnClickListener((view) -> onItemClick(item, view));
        menuButton.setOnClickListener((view) -> onMenuClick(item, view));
    }
}
