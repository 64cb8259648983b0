/*
 * Feeds a RecyclerView a mixed list of FeedItem subclasses, where each item's numeric view type
 * picks both the layout made in onCreateViewHolder and the cast and bind in onBindViewHolder. The
 * adapter keeps the item list it was given and changes it through addItem, addItems and
 * clearItems, each of which tells RecyclerView which range changed. A click flows from a holder's
 * listener to the holder's own hook, which the anonymous holders made here override to call the
 * adapter's onJokeClick, onUserClick or onCommentClick, and those are empty for subclasses to
 * override. Type 4, and any type number not listed, gets a holder around an empty Space view.
 */
package app.ui;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.core.ActivityAwareViewHolder;
import app.image.ImageUtils;

import de.quatanor.R;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed to the constructor is kept as is, so changes made to it outside the add and
     * clear methods reach RecyclerView without any notify call.
     */
    public ArrayList<FeedItem> items;

    /**
     * Gives the context for the Space fallback view and is handed to type 4 holders on bind.
     */
    public Activity activity;

    public final Activity getActivity() {
        return activity;
    }

    public ArrayList<FeedItem> getItems() {
        return items;
    }

    public FeedAdapter(ArrayList<FeedItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * The new item is the last one, so its index is the new size minus one; with 3 items already
     * present it is inserted at index 3.
     */
    public void addItem(FeedItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * The parameter shadows the field: this.items is the adapter's list and items is the new
     * batch, so 5 existing items plus 3 new ones give notifyItemRangeInserted(5, 3).
     */
    public void addItems(ArrayList<FeedItem> items) {
        int prevItemCount = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(prevItemCount, items.size());
    }

    /**
     * The size is read before clearing because it is 0 afterwards; with 7 items the removed range
     * is 0 to 6.
     */
    public void clearItems() {
        int preClearSize = items.size();
        items.clear();
        notifyItemRangeRemoved(0, preClearSize);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item's viewType field, which the subclass constructors set to 1,
        // 2, 3, 5, 6 or 7.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast assumes the item class matches its number; a plain FeedItem built with 1 would
        // reach the JokeItem cast and throw ClassCastException.
        switch (items.get(position).getViewType()) {
            case 1:
                ((JokeViewHolder) holder).bind((JokeItem) items.get(position));
                break;
            case 2:
                ((UserViewHolder) holder).bind((UserItem) items.get(position));
                break;
            case 3:
                ((CommentViewHolder) holder).bind((CommentItem) items.get(position));
                break;
            // Type 4 carries no item data; its holder only gets the activity.
            case 4:
                ((ActivityAwareViewHolder) holder).onActivityAttached(getActivity());
                break;
            case 5:
                ((SectionHeaderViewHolder) holder).bind((SectionHeaderItem) items.get(position));
                break;
            case 6:
                ((ListMessageViewHolder) holder).bind((ListMessageItem) items.get(position));
                break;
            case 7:
                ((MessageViewHolder) holder).bind((MessageItem) items.get(position));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The three clickable holders are subclassed here so that a FeedAdapter subclass needs to
        // override just the adapter-level click hooks.
        switch (viewType) {
            case 1:
                return new JokeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_joke_comment,
                        parent, false)) {
                    @Override
                    public void onJokeClick(JokeItem item, int position) {
                        FeedAdapter.this.onJokeClick(item, position);
                    }
                };
            case 2:
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_user_card,
                        parent, false)) {
                    @Override
                    public void onUserClick(UserItem item) {
                        FeedAdapter.this.onUserClick(item);
                    }
                };
            // Comments reuse the joke layout, which is why both holders look up the same sjc_ ids.
            case 3:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_joke_comment,
                        parent, false)) {
                    @Override
                    public void onCommentClick(CommentItem item, int position) {
                        FeedAdapter.this.onCommentClick(item, position);
                    }
                };
            case 5:
                return new SectionHeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.default_section_header, parent, false));
            case 6:
                return new ListMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message, parent, false));
            case 7:
                return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_hidden_placeholder, parent, false));
        }

        // Reached for type 4 and for any unlisted number; only type 4 then gets onActivityAttached
        // in onBindViewHolder, so other unknown types stay blank.
        return new ActivityAwareViewHolder(new Space(getActivity()));
    }

    /**
     * Empty hook; position is the holder's adapter position at click time.
     */
    public void onJokeClick(JokeItem item, int position) {

    }

    public void onUserClick(UserItem item) {

    }

    public void onCommentClick(CommentItem item, int position) {

    }

    /**
     * A plain FeedItem can be built with any number, but onBindViewHolder only handles the numbers
     * that match its casts.
     */
    public static class FeedItem {
        public int viewType;

        public FeedItem(int viewType) {

            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }
    }

    /**
     * Bound by JokeViewHolder, which renders content as HTML and info as plain text.
     */
    public static class JokeItem extends FeedItem {

        public String id;
        public String content;
        public String info;

        public String getContent() {
            return content;
        }

        public String getInfo() {
            return info;
        }

        public String getId() {
            return id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setId(String id) {
            this.id = id;
        }

        public JokeItem() {
            super(1);
        }
    }

    /**
     * hasImage decides whether a remote image is loaded over the generated avatar.
     */
    public static class UserItem extends FeedItem {
        public String id;
        public String about;
        public String name;
        public String imageUrl;
        public String state;
        public boolean hasImage;

        public String getAbout() {
            return about;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getState() {
            return state;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean hasImage() {
            return hasImage;
        }

        public void setAbout(String about) {
            this.about = about;
        }

        public void setHasImage(boolean hasImage) {
            this.hasImage = hasImage;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public UserItem() {
            super(2);
        }
    }

    public static class CommentItem extends FeedItem {
        public String id;
        public String content;
        public String info;

        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public String getInfo() {
            return info;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public CommentItem() {
            super(3);
        }
    }

    public static class SectionHeaderItem extends FeedItem {
        public String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public SectionHeaderItem() {
            super(5);
        }
    }

    public static class ListMessageItem extends FeedItem {
        public String text;

        public String getText() {
            return text;
        }

        public ListMessageItem(String text) {
            super(6);

            this.text = text;
        }
    }

    public static class MessageItem extends FeedItem {
        public String text;

        public String getText() {
            return text;
        }

        public MessageItem(String text) {
            super(7);

            this.text = text;
        }
    }

    /**
     * Inner rather than static, like the other holders, so each one holds a reference to its
     * adapter.
     */
    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.dsh_title);
        }

        /**
         * A null title leaves the header text empty.
         */
        public void bind(SectionHeaderItem section) {
            titleView.setText(section.getTitle());
        }
    }

    public class ListMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView listMessageView;

        public ListMessageViewHolder(View itemView) {
            super(itemView);

            listMessageView = itemView.findViewById(R.id.list_message);

        }

        public void bind(ListMessageItem message) {
            listMessageView.setText(message.getText());
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public final TextView messageView;

        public MessageViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.message);
        }

        /**
         * Fills the view from the search_hidden_placeholder layout.
         */
        public void bind(MessageItem message) {
            messageView.setText(message.getText());
        }
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView aboutView;
        public ImageView avatar;
        public CardView card;

        public UserViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.suc_image);
            nameView = itemView.findViewById(R.id.suc_name);
            aboutView = itemView.findViewById(R.id.suc_about);
            card = itemView.findViewById(R.id.suc_card);

        }

        /**
         * Every field is set again on each bind because a recycled holder still shows the previous
         * item.
         */
        public void bind(UserItem item) {
            nameView.setText(item.getName());
            // The name is tinted by the item's state through ApiClient.
            nameView.setTextColor(ApiClient.getStateColor(item.getState()));

            aboutView.setText(item.getAbout());

            // The name-based avatar replaces whatever a recycled holder showed and stays as the
            // image when hasImage is false.
            avatar.setImageDrawable(ImageUtils.createAvatarDrawable(item.getName()));

            if (item.hasImage()) {
                ImageUtils.loadImageInto(avatar.getContext(), item.getImageUrl(), item.getName(), avatar);
            }

            // The listener is replaced on every bind so a click reports the item currently bound,
            // not an earlier one.
            card.setOnClickListener(view -> onClick(item, view));
        }

        private void onClick(UserItem item, View view) {
            // This calls the holder's own onUserClick, not the adapter's; only the anonymous
            // subclass from onCreateViewHolder forwards it to the adapter.
            onUserClick(item);
        }

        public void onUserClick(UserItem item) {

        }
    }

    public class JokeViewHolder extends RecyclerView.ViewHolder {

        public TextView contentView;
        public TextView infoView;
        public LinearLayout container;

        public JokeViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.sjc_content);
            infoView = itemView.findViewById(R.id.sjc_info);
            container = itemView.findViewById(R.id.sjc_container);


        }

        public void bind(JokeItem joke) {
            // Content is parsed as HTML markup, while info is shown as plain text.
            contentView.setText(Html.fromHtml(joke.getContent()));
            infoView.setText(joke.getInfo());

            container.setOnClickListener(view -> onItemClick(joke, view));
        }

        private void onItemClick(JokeItem item, View view) {
            // getAdapterPosition is read at click time, so it can be RecyclerView.NO_POSITION (-1)
            // when the item was removed before layout ran.
            onJokeClick(item, getAdapterPosition());
        }

        /**
         * Empty here; onCreateViewHolder's subclass forwards it to FeedAdapter.onJokeClick.
         */
        public void onJokeClick(JokeItem item, int position) {

        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        public TextView contentView;
        public TextView infoView;
        public LinearLayout container;

        public CommentViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.sjc_content);
            infoView = itemView.findViewById(R.id.sjc_info);
            container = itemView.findViewById(R.id.sjc_container);

        }

        public void bind(CommentItem item) {
            // Same HTML handling as jokes, because comments share the joke layout.
            contentView.setText(Html.fromHtml(item.getContent()));
            infoView.setText(item.getInfo());

            container.setOnClickListener(view -> onItemClick(item, view));
        }

        private void onItemClick(CommentItem item, View view) {
            // Like jokes, the position can be NO_POSITION if the item is leaving the list.
            onCommentClick(item, getAdapterPosition());
        }

        public void onCommentClick(CommentItem item, int position) {

        }
    }
}
