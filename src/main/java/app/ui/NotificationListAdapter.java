package app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityAwareViewHolder;
import app.core.Base64Utils;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Items in the list decide their own row type via CategoryData.type: 1 is a notification card,
 * 2 the action buttons, 3 a message and 4 an empty placeholder. Any other type gets no view
 * holder.
 */
public class NotificationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Handler handler;
    public Activity activity;
    public ArrayList<CategoryData> items;

    /**
     * The caller's list is stored by reference, as is getItems(). Changes made to it directly skip
     * the notify calls, so they must be followed by a matching notify on the main thread.
     */
    public NotificationListAdapter(Activity activity, ArrayList<CategoryData> items) {
        this.activity = activity;
        this.items = items;
        // The no-argument Handler uses the looper of the constructing thread. markAllSeen is
        // posted to it, so the adapter must be created on the main thread for that work to run
        // there.
        this.handler = new Handler();
    }

    /**
     * Adds a CategoryData to the internal array. The item is inserted after the last item.
     * <p>
     * This should only be called in the main thread.
     * </p>
     */
    public void addItem(CategoryData item) {
        items.add(item);
        // The new item sits at the last index, e.g. a size of 4 after adding gives position 3.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Returns the number of items in this adapter.
     *
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the type of view identified by the given index.
     * @param i Index of item whose ViewHolder is being queried.
     * @return The type of the item at that index
     */
    @Override
    public int getItemViewType(int i) {
        return items.get(i).type;
    }

    /**
     * Adds all the items in the given Collection to this Adapter.
     * <p>
     * This method should be run in the main thread.
     * </p>
     * @param toAdd The Collection of items to add.
     */
    public void addAll(Collection<CategoryData> toAdd) {
        // The old size is the first inserted position. With 5 items and 3 added, positions 5 to 7
        // are announced.
        int s = items.size();
        items.addAll(toAdd);
        notifyItemRangeInserted(s, toAdd.size());
    }

    /**
     * Removes all items in this adapter.
     * <p>
     * This method should be run in the main thread
     */
    public void clearItems() {
        // The size must be read before clearing, since it is 0 afterwards.
        int s = items.size();
        items.clear();
        notifyItemRangeRemoved(0, s);
    }

    /**
     * Removes all message items (type 3).
     */
    public void removeMessageItems() {
        // Removing shifts later items one place left. Without stepping i back, the second of two
        // adjacent messages would be skipped.
        for (int i = 0; i < items.size(); i++) {
            CategoryData notificationItem = items.get(i);
            if(notificationItem.type == 3) {
                removeItem(i);
                // the next item moved to this index
                i--;
            }
        }
    }

    /**
     * Returns the index of the given item
     * @param item Item to look for
     * @return The position of the item
     * @throws IllegalArgumentException if the item is not in the list.
     */
    public int indexOfItem(CategoryData item) {
        // Matching uses equals, so with duplicates the first equal item's position is returned.
        if(!items.contains(item)){
            throw new IllegalArgumentException("Given item is not present in list.");
        }
        return items.indexOf(item);
    }

    /**
     * Returns the activity this adapter was created with.
     */
    public final Activity getActivity() {
        return activity;
    }

    /**
     * Returns the number of items of the given type that are currently displayed in the notifications list.
     */
    public int countOfType(int type) {
        int c = 0;
        for(CategoryData n : items) {
            if(n.type == type) c++;
        }
        return c;
    }

    /**
     * Returns the adapter's item list.
     */
    public ArrayList<CategoryData> getItems() {
        return items;
    }

    /**
     * Called when a notification is clicked. Subclasses override this to handle these events.
     * @param notification The notification that was clicked
     */
    public void onNotificationClick(CategoryData notification) {
        // Throws NullPointerException unless a subclass overrides it. NotificationHolder routes
        // every card tap here.
        throw null;
    }

    /**
     * Called when a notification is long clicked. Subclasses override this to handle these events.
     */
    public void onNotificationLongClick(CategoryData notification) {
        throw null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The concrete holders match the first two branches as subclasses. The placeholder branch
        // is last and receives only the activity, never an item.
        if(holder instanceof NotificationViewHolder) {
            ((NotificationViewHolder) holder).bind(items.get(position));
        } else if(holder instanceof ActionButtonsViewHolder) {
            ((ActionButtonsViewHolder) holder).bind(items.get(position));
        } else if(holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).bind(items.get(position));
        } else if(holder instanceof ActivityAwareViewHolder) {
            ((ActivityAwareViewHolder) holder).onActivityAttached(getActivity());
        }
    }

    /**
     * Called when the "delete all" action button is pressed. Subclasses override this.
     */
    public void onDeleteAll() {
        throw null;
    }

    /**
     * Inflates the correct item layout file
     * @param parent The RecyclerView inside the activity
     * @param viewType The type of item in adapter to be inflated
     * @return an instance of {@link RecyclerView.ViewHolder}, or null for an unknown type
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {

            case 1:
                // The adapter-aware subclasses are created here so clicks reach the adapter's
                // overridable hooks.
                return new NotificationHolder(this, LayoutInflater.from(getActivity()).inflate(R.layout.notifications_card, parent, false));



            case 2:
                return new ActionButtonsHolder(this, LayoutInflater.from(getActivity()).inflate(R.layout.notification_action_buttons, parent, false));

            case 3:
                return new MessageViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.list_message, parent, false));

            case 4:
                return new ActivityAwareViewHolder(new Space(getActivity()));
        }

        // unknown view type
        return null;
    }

    /**
     * <p>
     * Removes the item at the given index from this adapter
     * </p>
     * This should only be called from the main thread.
     * @param position The index of the item to remove.
     */
    public void removeItem(int position) {
        try {
            // notifyItemRemoved follows remove inside the try, so it is only sent when the removal
            // succeeded.
            items.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            // ignored. item index probably out of bounds.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the item at the given {@code position} with {@code item}.
     * @param position The position to replace
     * @param item The item to set at the given position
     */
    public void setItem(int position, CategoryData item) {
        // set only replaces. A position outside 0 to size-1 throws, and nothing is appended.
        items.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Click listeners are re-attached on every bind and read the item field at click time. A
     * recycled holder therefore reports the item it currently shows.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView contentView;
        public View indicatorView;
        public CardView cardView;
        public CategoryData item;

        public NotificationViewHolder(View viewItem) {
            super(viewItem);
            titleView = viewItem.findViewById(R.id.nc_title);
            contentView = viewItem.findViewById(R.id.nc_content);
            indicatorView = viewItem.findViewById(R.id.nc_indicator);
            cardView = viewItem.findViewById(R.id.nc_card);
        }

        /**
         * Called when the card is tapped.
         */
        private void onCardTapped(View view) {
            onCardClick(item);
        }

        /**
         * Called when someone clicks the card. By default, does nothing.
         * @param item Item that was clicked
         */
        public void onCardClick(CategoryData item) {
        }

        /**
         * Called when someone long-holds the card. By default, does nothing.
         * @param item Item that was long-held
         */
        public void onCardLongClick(CategoryData item) {}

        public void bind(CategoryData notificationItem) {
            this.item = notificationItem;
            titleView.setText(this.item.title);
            contentView.setText(this.item.text);
            // Colours are resolved from the activity's theme on each bind. typedValue.data is used
            // directly, so both attributes must resolve to colour values.
            Resources.Theme theme = getActivity().getTheme();
            TypedValue typedValue = new TypedValue();
            if (this.item.read) {
                theme.resolveAttribute(R.attr.bg_card_secondary, typedValue, true);
                cardView.setBackgroundColor(typedValue.data);
            } else {
                theme.resolveAttribute(R.attr.bg_card, typedValue, true);
                cardView.setBackgroundColor(typedValue.data);
            }
            indicatorView.setBackgroundColor(this.item.indicatorColor);
            cardView.setOnClickListener(this::onCardTapped);
            cardView.setOnLongClickListener(this::onCardLongTapped);
        }

        private boolean onCardLongTapped(View v) {
            onCardLongClick(item);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        public CategoryData getItem() {
            return item;
        }
    }

    /**
     * Only the all-seen button sends a request. The delete-all button just calls onDeleteAllClicked,
     * which ActionButtonsHolder forwards to the adapter.
     */
    public class ActionButtonsViewHolder extends RecyclerView.ViewHolder {

        public Button allSeenButton;
        public Button deleteAllButton;
        public CategoryData item;

        public ActionButtonsViewHolder(View view) {
            super(view);
            this.allSeenButton = view.findViewById(R.id.nab_all_seen);
            this.deleteAllButton = view.findViewById(R.id.nab_delete_all);
        }

        /**
         * Called when the "delete all" button is pressed. Does nothing by default.
         */
        public void onDeleteAllClicked() {
        }

        private void onDeleteAllClick(View view) {
            onDeleteAllClicked();
        }

        public void bind(CategoryData notificationItem) {
            this.item = notificationItem;
            this.allSeenButton.setText(this.item.seenButtonText);
            this.deleteAllButton.setText(this.item.deleteButtonText);

            this.allSeenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The request runs on a new thread to keep network I/O off the main thread.
                    // List changes are posted back through the adapter's handler.
                    class AllSeenRunnable extends Thread {

                        /**
                         * Only notification cards (type 1) are marked read. This runs on the
                         * handler's thread, so the list and the notify calls are not touched from
                         * the worker.
                         */
                        private void markAllSeen() {
                            for(CategoryData notification : items) {
                                if(notification.type == 1) {
                                    notification.read = true;
                                }
                            }
                            // Rows 1 to the end: the count is one less than the size, as row 0 is skipped.
                            notifyItemRangeChanged(1, getItemCount() - 1);
                            ((MainActivity) getActivity()).refreshNavCounters();
                        }

                        @Override
                        public void run() {
                            super.run();
                            try {
                                String responseRaw = ((MainActivity) getActivity()).getApi().editNotifications("1", "0");
                                JSONObject json1 = new JSONObject(responseRaw);

                                // A missing "check" counts as failure.
                                boolean check = json1.optBoolean("check", false);
                                if(!check) {
                                    // A present error_message is Base64 and is decoded before it
                                    // is shown. Otherwise a generic error string is used.
                                    String errorMessage = json1.optString("error_message", null);
                                    if(errorMessage != null) {
                                        ((MainActivity) getActivity()).showSnackbarLevel(Base64Utils.decodeBase64(json1.getString("error_message")), 3);
                                    } else {
                                        ((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_profile_view_error_processing_data), 3);
                                    }
                                    return;
                                }

                                final String successMessage = Base64Utils.decodeBase64(json1.optString("error_message"));
                                ((MainActivity) getActivity()).showSnackbarLevel(successMessage, 4);
                                // mark as seen
                                handler.post(this::markAllSeen);

                            } catch (Exception e) {
                                // Any failure, including unparsable JSON, ends here and shows the
                                // generic error. Items then stay unread.
                                e.printStackTrace();
                                ((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_profile_view_error_processing_data), 3);
                            }
                        }
                    }
                    AllSeenRunnable runnable = new AllSeenRunnable();
                    runnable.start();

                }
            });
            this.deleteAllButton.setOnClickListener(this::onDeleteAllClick);
        }

    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public CategoryData item;
        public TextView messageText;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.messageText = itemView.findViewById(R.id.list_message);
        }

        public void bind(CategoryData notificationItem) {
            this.item = notificationItem;
            this.messageText.setText(this.item.messageText);
        }

    }
}
