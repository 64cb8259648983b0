/*
 * Shows a plain text message row: the constructor finds its single text view once, and bind sets
 * it to the item's message.
 */
package app.ui.feed;

import android.view.View;
import android.widget.TextView;

import de.quatanor.R;

import app.model.MessageItem;

public class MessageViewHolder extends BaseViewHolder<MessageItem>
{
    public TextView messageText;

    public MessageViewHolder(View itemView)
    {
        super(itemView);
        messageText=itemView.findViewById(R.id.list_message);
    }

    @Override
    public void bind(MessageItem item)
    {
        messageText.setText(item.getMessage());
    }
}
