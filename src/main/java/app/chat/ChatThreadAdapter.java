/*
 * Shows chat threads as rows with an avatar, title, last message, time and an optional count
 * badge. The adapter keeps the list it is given, appends with addChat, finds rows by id and
 * removes them. Each row's holder forwards taps, long presses and avatar taps to onChatOpen,
 * onChatDelete and onChatIconClick. These three throw a NullPointerException unless overridden, as
 * ChatOverviewFragment does. Every list change must happen on the main thread because each one is
 * followed by a RecyclerView notification.
 */
package app.chat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtils;

import de.quatanor.R;

import java.util.ArrayList;

public class ChatThreadAdapter extends RecyclerView.Adapter<ChatThreadAdapter.ChatThreadHolder> {

    /**
     * This is the list passed to the constructor, not a copy.
     */
    public ArrayList<ChatThread> chats;

    public ChatThreadAdapter(ArrayList<ChatThread> chats, Activity activity) {
        this.chats = chats;
    }

    /**
     * Notifies only the appended position, so existing rows keep their views.
     */
    public void addChat(ChatThread chat) {
        this.chats.add(chat);
        this.notifyItemInserted(this.chats.size() - 1);
    }

    /**
     * A linear search that returns the first match, or null when no row has the id. Each row's id
     * is the receiver of equals, so row ids must not be null.
     */
    public ChatThread getChatById(String chatId) {
        for(int i = 0; i < chats.size(); ++i) {
            if(chats.get(i).id.equals(chatId)) {
                return chats.get(i);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ChatThreadHolder holder, int position) {
        holder.bind(chats.get(position));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public ChatThreadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The anonymous holder links a row's gestures to this adapter's callbacks.
        return new ChatThreadHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_thread_item, parent, false)) {
            @Override
            public void onOpen(String id) {
                super.onOpen(id);
                ChatThreadAdapter.this.onChatOpen(id);
            }

            @Override
            public void onDelete(String id) {
                super.onDelete(id);
                ChatThreadAdapter.this.onChatDelete(id);
            }

            @Override
            public void onIconTap(String id, String name, Drawable image) {
                super.onIconTap(id, name, image);
                ChatThreadAdapter.this.onChatIconClick(id, name, image);
            }
        };
    }

    /**
     * Removes only the first row with the id and notifies its position; an unknown id changes
     * nothing. Example: removing the id at index 2 of 5 rows leaves 4 rows and notifies removal at
     * 2.
     */
    public void removeChat(String id) {
        for(int i = 0; i < chats.size(); ++i) {
            if(chats.get(i).getId().equals(id)) {
                chats.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void onChatOpen(String id) {
        throw null;
    }

    public void onChatDelete(String id) {
        throw null;
    }

    public void onChatIconClick(String id, String name, Drawable image) {
        throw null;
    }

    public class ChatThreadHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView titleView;
        public TextView lastView;
        public TextView timeView;
        public TextView unreadView;
        public RelativeLayout container;

        public ChatThreadHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.cti_icon);
            titleView = (TextView) itemView.findViewById(R.id.cti_title);
            lastView = (TextView) itemView.findViewById(R.id.cti_last);
            timeView = (TextView) itemView.findViewById(R.id.cti_time);
            unreadView = (TextView) itemView.findViewById(R.id.cti_unread);

            container = (RelativeLayout) itemView.findViewById(R.id.cti_container);
        }

        private void onContainerClick(ChatThread chat, View view) {
            this.onOpen(chat.getId());
        }

        /**
         * Returns true to consume the long press, so it is not also handled as a tap.
         */
        private boolean onContainerLongClick(ChatThread chat, View view) {
            this.onDelete(chat.getId());
            return true;
        }

        private void onIconClick(ChatThread chat, View view) {
            // Passes whatever drawable the icon shows at that moment.
            this.onIconTap(chat.getId(), chat.getName(), this.icon.getDrawable());
        }

        public void bind(final ChatThread chat) {
            // The generated avatar is set first, so a recycled row does not keep the previous
            // thread's image and rows without an image still get one.
            icon.setImageDrawable(ImageUtils.createAvatarDrawable(chat.getName()));

            if (chat.hasImage()) {
                ImageUtils.loadImageInto(icon.getContext(), chat.getImage(), chat.getName(), icon);
            }

            titleView.setText(chat.getName());
            lastView.setText(chat.getLastMessage());
            timeView.setText(chat.getTime());
            unreadView.setText(chat.getUnreadCount());

            // The badge is hidden when the count is null or empty, as when the server sent no
            // messages_total.
            if (chat.getUnreadCount() == null || chat.getUnreadCount().equals("")) {
                unreadView.setVisibility(View.GONE);
            } else {
                unreadView.setVisibility(View.VISIBLE);
            }

            // Listeners are set on every bind, since a recycled holder must act on its current
            // thread.
            container.setOnClickListener((view)-> this.onContainerClick(chat, view));
            container.setOnLongClickListener((view)-> this.onContainerLongClick(chat, view));
            icon.setOnClickListener((view)-> this.onIconClick(chat, view));
        }

        public void onOpen(String id) {
        }

        public void onDelete(String id) {
        }

        public void onIconTap(String id, String name, Drawable image) {
        }
    }

    /**
     * Holds one row's data, already decoded. unreadCount is shown as text and is never parsed as a
     * number.
     */
    public static class ChatThread {

        public String id;
        public String name;
        public String lastMessage;
        public String time;
        public String unreadCount;
        public boolean hasImage;
        public String image;

        public ChatThread(String id, String name, String lastMessage, String time, String unreadCount, boolean hasImage, String image) {
            this.id = id;
            this.name = name;
            this.lastMessage = lastMessage;
            this.time = time;
            this.unreadCount = unreadCount;
            this.hasImage = hasImage;
            this.image = image;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public String getLastMessage() {
            return lastMessage;
        }

        public String getTime() {
            return time;
        }

        public String getUnreadCount() {
            return unreadCount;
        }

        public boolean hasImage() {
            return hasImage;
        }
    }

}
