/*
 * Backs a RecyclerView chat list with one shared ArrayList of messages. Each message's type number
 * decides both the layout built in onCreateViewHolder and the holder cast in onBindViewHolder. The
 * add, insert, remove and replace methods change the list and then notify the view of the exact
 * position. Editing the list directly leaves the view out of step until the caller notifies it.
 * Holders fill their views from the message on every bind and route taps through hook methods. The
 * holders created here forward those hooks to the adapter's onReply, onSelect and colorForState,
 * which subclasses give their behaviour.
 */
package app.chat;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtils;
import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.tools.LinkHandler;

import java.util.ArrayList;

/**
 * Adapter over a list of ChatMessage subclasses. Each subclass fixes its view type in its
 * constructor: 1 label, 2 incoming, 3 outgoing, 4 incoming answer, 5 outgoing answer.
 * onCreateViewHolder and onBindViewHolder must map each number to the same holder and message
 * class, or the casts in binding fail. Every holder except LabelHolder is an inner class and needs
 * an enclosing adapter. Subclasses supply colorForState and may override onReply and onSelect.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holder for type 4 rows: avatar, sender name, message, time, and a quoted message with its
     * author. onReply and onAnswerClick do nothing here; the adapter builds AnswerInHolderExt so
     * that they reach the adapter.
     */
    public class AnswerInHolder extends RecyclerView.ViewHolder {

        /**
         * Hides ViewHolder's own itemView field; both end up holding the same view once the
         * constructor finishes.
         */
        public View itemView;
        public ImageView avatarView;
        public TextView nameView;
        public TextView messageView;
        public TextView timeView;
        public TextView answerUserNameView;
        public TextView answerMessageView;

        /**
         * The inflated layout must contain all six cai_ views, because bind uses each one without
         * a null check.
         */
        public AnswerInHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.cai_image);
            nameView = itemView.findViewById(R.id.cai_name);
            messageView = itemView.findViewById(R.id.cai_message);
            timeView = itemView.findViewById(R.id.cai_time);
            answerUserNameView = itemView.findViewById(R.id.cai_answer_user_name);
            answerMessageView = itemView.findViewById(R.id.cai_answer_message);
            this.itemView = itemView;
        }

        /**
         * Holders are reused across positions, so bind sets every view and listener again from
         * msg. Each listener captures this msg, so taps always act on the message currently shown.
         */
        public void bind(AnswerInMessage msg) {
            // The generated avatar is set in every case, so a recycled row never keeps the
            // previous sender's picture. When the message has a photo, loadImageWithSize is then
            // called on the same view.
            avatarView.setImageDrawable(ImageUtils.createAvatarDrawable(msg.getName()));
            if (AnswerInMessage.hasPhoto(msg)) {
                ImageUtils.loadImageWithSize(avatarView.getContext(), msg.getPhotoUrl(), msg.getName(), msg.getUserState(), avatarView);
            }
            avatarView.setOnClickListener(view -> onAnswerClick(msg.getUserId()));
            nameView.setText(msg.getName());
            // colorForState throws unless the adapter is subclassed to override it.
            nameView.setTextColor(ChatAdapter.this.colorForState(msg.getUserState()));
            nameView.setOnClickListener(view -> onAnswerClick(msg.getUserId()));
            messageView.setText(msg.getMessage());
            // The cast needs the row's context to be a MainActivity; a view inflated from any
            // other context throws ClassCastException here.
            LinkHandler.linkify(messageView, (MainActivity) itemView.getContext());
            // Tapping the message text replies to this message, passing its messageId, text and
            // sender name.
            messageView.setOnClickListener(view -> onReply(msg.getMessageId(), msg.getMessage(), msg.getName()));
            timeView.setText(msg.getTime());
            answerUserNameView.setText(msg.getAnswerUserName());
            // Unlike the avatar and name taps, this one passes the quoted author's id, so
            // onAnswerClick can receive either user's id.
            answerUserNameView.setOnClickListener(view -> onAnswerClick(msg.getAnswerUserId()));
            // Resetting to two lines on each bind collapses a quote that was expanded in a
            // previous use of this holder.
            answerMessageView.setMaxLines(2);
            answerMessageView.setText(msg.getAnswerMessage());
            // Toggles between the collapsed and the expanded quote
            answerMessageView.setOnClickListener(view -> {
                if (answerMessageView.getMaxLines() == 2) {
                    // Any value other than 2 counts as expanded, so taps go 2, 255, 2 and so on.
                    answerMessageView.setMaxLines(255);
                } else {
                    answerMessageView.setMaxLines(2);
                }
            });
        }

        /**
         * Empty hooks; only a subclass such as AnswerInHolderExt gives them an effect.
         */
        public void onReply(String id, String msg, String name) {
        }

        public void onAnswerClick(String id) {
        }
    }

    /**
     * Holder for type 5 rows, which are outgoing replies quoting another user's message; they show
     * no avatar and no sender name.
     */
    public class AnswerOutHolder extends RecyclerView.ViewHolder {

        public TextView messageView;
        public TextView timeView;
        public TextView answerNameView;
        public TextView answerTextView;
        public View itemView;

        /**
         * The layout must contain the four cao_ views, since bind uses them without null checks.
         */
        public AnswerOutHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.cao_message);
            timeView = itemView.findViewById(R.id.cao_time);
            answerNameView = itemView.findViewById(R.id.cao_answer_name);
            answerTextView = itemView.findViewById(R.id.cao_answer_text);
            this.itemView = itemView;
        }

        /**
         * Sets the texts and both listeners again on every bind, and each lambda captures this
         * message, so a recycled row acts on its current message.
         */
        public void bind(AnswerOutMessage message) {
            messageView.setText(message.getMessage());
            // As in the other holders, the row's context must be a MainActivity for this cast.
            LinkHandler.linkify(messageView, (MainActivity)itemView.getContext());

            timeView.setText(message.getTime());
            answerNameView.setText(message.getAnswerName());
            answerTextView.setText(message.getAnswerText());
            // Tapping the quoted name selects answerUserId. Tapping the message's parent view replies
            // with messageId. The parent must be a View for the cast.
            answerNameView.setOnClickListener(v -> onAnswerNameClick(message, v));
            ((View)messageView.getParent()).setOnClickListener(v -> onUserClick(message, v));
        }

        private void onAnswerNameClick(AnswerOutMessage message, View v) {
            onAnswerIdSelected(message.getAnswerUserId());
        }

        private void onUserClick(AnswerOutMessage message, View v) {
            onAnswer(message.getMessageId(), message.getMessage());
        }

        /**
         * Both hooks do nothing here; the adapter's anonymous subclass overrides them to call its
         * onSelect and onReply.
         */
        public void onAnswerIdSelected(String id) {
        }

        public void onAnswer(String messageId, String msg) {
        }
    }

    /**
     * Holder for type 2 rows. Unlike the answer holders, it keeps the bound message in a field,
     * and its private click handlers read that field when tapped.
     */
    public class InHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView avatarView;
        public TextView nameView;
        public TextView messageView;
        public TextView timeView;
        /**
         * Null until the first bind, then the most recently bound message, which is the one the
         * click handlers act on.
         */
        public InMessage message;

        public InHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.cmi_image);
            nameView = itemView.findViewById(R.id.cmi_name);
            messageView = itemView.findViewById(R.id.cmi_message);
            timeView = itemView.findViewById(R.id.cmi_time);
            this.itemView = itemView;
        }

        public void bind(InMessage msg) {
            this.message = msg;
            // Only one avatar path runs: the generated drawable is used only when there is no
            // photo, whereas AnswerInHolder sets it first in every case.
            if (msg.hasPhoto()) {
                ImageUtils.loadImageWithSize(avatarView.getContext(), message.getPhotoUrl(), message.getName(), message.getUserState(), avatarView);
            } else {
                avatarView.setImageDrawable(ImageUtils.createAvatarDrawable(message.getName()));
            }
            avatarView.setOnClickListener(this::onAvatarClick);
            nameView.setText(message.getName());
            // Goes through the nameColor hook, so the holder created by the adapter takes the
            // color from colorForState.
            nameView.setTextColor(nameColor(message.getUserState()));
            messageView.setText(message.getMessage());
            // The row's context must be a MainActivity for this cast.
            LinkHandler.linkify(messageView, (MainActivity)itemView.getContext());
            messageView.setOnClickListener(this::onMessageClick);
            timeView.setText(message.getTime());
            timeView.setOnClickListener(this::onTimeClick);
        }

        /**
         * Only the avatar selects the user here; this holder puts no listener on the name, unlike
         * AnswerInHolder.
         */
        private void onAvatarClick(View v) {
            onSelect(message.getUserId());
        }

        private void onMessageClick(View v) {
            onReply(message.getMessageId(), message.getMessage(), message.getName());
        }

        /**
         * Tapping the time and tapping the message both reply with messageId, which is also the base id.
         */
        private void onTimeClick(View v) {
            onReply(message.getMessageId(), message.getMessage(), message.getName());
        }

        /**
         * Fixed grey default. The holder built by the adapter overrides this with colorForState.
         */
        public int nameColor(String state) {
            return Color.parseColor("#5C5C5C");
        }

        /**
         * Empty hooks, overridden by the anonymous subclass that onCreateViewHolder builds for
         * type 2.
         */
        public void onReply(String id, String msg, String name) {
        }

        public void onSelect(String id) {
        }
    }

    /**
     * Static because it calls no adapter method. Type 1 rows show only a label and have no tap
     * handling.
     */
    public static class LabelHolder extends RecyclerView.ViewHolder {

        public TextView labelView;

        public LabelHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.cl_label);
        }

        public void bind(LabelMessage message) {
            labelView.setText(message.getLabel());
        }
    }

    /**
     * Row for an outgoing message. Replies pass messageId.
     */
    public class OutHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView messageView;
        public TextView timeView;
        /**
         * Set on each bind and read when the row is tapped, so a tap uses the message currently
         * shown.
         */
        public OutMessage message;

        public OutHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.cmo_message);
            timeView = itemView.findViewById(R.id.cmo_time);
            this.itemView = itemView;
        }

        public void bind(OutMessage message) {
            this.message = message;
            messageView.setText(message.getMessage());
            LinkHandler.linkify(messageView, (MainActivity)itemView.getContext());
            ((View)messageView.getParent()).setOnClickListener(this::onMessageClick);
            timeView.setText(this.message.getTime());
        }

        /**
         * Passes no sender name; the adapter's subclass supplies the name for outgoing rows.
         */
        private void onMessageClick(View v) {
            onReply(message.getMessageId(), message.getMessage());
        }

        /**
         * Empty hook, overridden by the anonymous subclass built for type 3.
         */
        public void onReply(String messageId, String message) {
        }
    }

    /**
     * Type 4, selected from construction. setMessageId is its only setter that fills the base id.
     * Without it, the id stays "" for indexOfId and getSelectedId.
     */
    public static class AnswerInMessage extends ChatMessage {

        public String messageId;
        public String answerMessage;
        public String answerUserId;
        public String userId;
        public String answerUserName;
        public String message;
        public String photoUrl;
        public String time;
        public String userState;
        public String name;
        /**
         * bind loads photoUrl only when this flag is true; calling setPhotoUrl alone does not set
         * it.
         */
        public boolean hasPhoto;

        public AnswerInMessage() {
            super(4, true);
        }

        /**
         * Reads the flag directly, so passing a null message throws NullPointerException.
         */
        public static boolean hasPhoto(AnswerInMessage m) {
            return m.hasPhoto;
        }

        public String getAnswerMessage() {
            return answerMessage;
        }

        public String getAnswerUserId() {
            return answerUserId;
        }

        public String getAnswerUserName() {
            return answerUserName;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getMessage() {
            return message;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getTime() {
            return time;
        }

        public String getUserState() {
            return userState;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public void onLoaded(String s) {
        }

        public void setAnswerMessage(String answerMessage) {
            this.answerMessage = answerMessage;
        }

        public void setAnswerUserId(String answerUserId) {
            this.answerUserId = answerUserId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setAnswerUserName(String answerUserName) {
            this.answerUserName = answerUserName;
        }

        public void setHasPhoto(boolean hasPhoto) {
            this.hasPhoto = hasPhoto;
        }

        /**
         * Writes both messageId and the base id, so getMessageId and getId stay equal. Assigning
         * the public messageId field directly would leave getId unchanged.
         */
        public void setMessageId(String messageId) {
            this.messageId = messageId;
            setId(messageId);
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setUserState(String userState) {
            this.userState = userState;
        }
    }

    /**
     * Type 5. Its base id is the messageId, set through setMessageId.
     */
    public static class AnswerOutMessage extends ChatMessage {

        public String answerName;
        public String answerText;
        public String answerUserId;
        public String message;
        public String time;
        public String messageId;

        /**
         * Starts selected, like every message type except labels.
         */
        public AnswerOutMessage() {
            super(5, true);
        }

        /**
         * Copies fields directly, not through setters. answerUserId stays null and the base id stays
         * "" until setAnswerUserId and setMessageId are called on the copy.
         */
        public AnswerOutMessage(AnswerOutMessage other) {
            super(5, true);
            message = other.getMessage();
            time = other.getTime();
            answerName = other.getAnswerName();
            answerText = other.getAnswerText();
            messageId = other.getMessageId();
        }

        public String getAnswerName() {
            return answerName;
        }

        public String getAnswerText() {
            return answerText;
        }

        public String getAnswerUserId() {
            return answerUserId;
        }

        public String getMessage() {
            return message;
        }

        public String getTime() {
            return time;
        }

        public String getMessageId(){
            return messageId;
        }

        public void setAnswerName(String answerName) {
            this.answerName = answerName;
        }

        public void setAnswerText(String answerText) {
            this.answerText = answerText;
        }

        public void setAnswerUserId(String answerUserId) {
            this.answerUserId = answerUserId;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setTime(String itemValue) {
            this.time = itemValue;
        }

        /**
         * Keeps messageId and the base id equal, as in the other message classes.
         */
        public void setMessageId(String messageId) {
            this.messageId = messageId;
            setId(messageId);
        }
    }

    /**
     * Base of every row message. type picks the holder, selected is what getSelectedId checks, and
     * id is the key for indexOfId. type is public, but changing it after the message is in the
     * list would make onBindViewHolder cast the row to the wrong holder and message classes.
     */
    public static class ChatMessage {
        public int type;
        public boolean selected;
        public String id;

        /**
         * id starts non-null, so indexOfId can call equals on every element. Messages never given
         * an id all share this starting value.
         */
        public ChatMessage(int type, boolean selected) {
            this.type = type;
            this.selected = selected;
            this.id = "";
        }

        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Performs no check: a null id makes indexOfId throw NullPointerException once its scan
         * reaches this message.
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * Affects only what getSelectedId returns. No holder reads selected, and nothing is
         * rebound.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Type 2. setMessageId fills the base id.
     */
    public static class InMessage extends ChatMessage {

        public String message;
        public String messageId;
        public String time;
        public String userState;
        public String userId;
        public String photoUrl;
        public String name;
        /**
         * bind loads the photo only when this is true, and uses a generated avatar otherwise.
         */
        public boolean hasPhoto;

        public InMessage() {
            super(2, true);
        }

        public String getMessage() {
            return message;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getTime() {
            return time;
        }

        public String getUserState() {
            return userState;
        }

        public String getUserId() {
            return userId;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getName() {
            return name;
        }

        public boolean hasPhoto() {
            return hasPhoto;
        }

        public void setHasPhoto(boolean hasPhoto) {
            this.hasPhoto = hasPhoto;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Keeps messageId and the base id equal, so replies from this row and indexOfId use the
         * same value.
         */
        public void setMessageId(String messageId) {
            this.messageId = messageId;
            setId(messageId);
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setUserState(String userState) {
            this.userState = userState;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the bare message text, which is null if setMessage was never called.
         */
        @Override
        public String toString() {
            return message;
        }
    }

    public static class LabelMessage extends ChatMessage {
        public String label;

        /**
         * Labels start unselected and have no messageId setter, so their id changes only through a
         * direct setId call.
         */
        public LabelMessage() {
            super(1, false);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Type 3. setMessageId fills the base id, so outgoing messages with the same messageId share an id
     * and indexOfId returns the first.
     */
    public static class OutMessage extends ChatMessage {

        public boolean mine;
        public String message;
        public String time;
        public String messageId;

        public OutMessage() {
            super(3, true);
        }

        /**
         * messageId is assigned directly, so the copy's base id stays "" until setMessageId is called.
         */
        public OutMessage(OutMessage other) {
            super(3, true);
            messageId = other.getMessageId();
            time = other.getTime();
            message = other.getMessage();
            // The copy keeps mine, but not the base id, as noted above.
            mine = other.isMine();
        }

        public String getMessage() {
            return message;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getTime() {
            return time;
        }

        public boolean isMine() {
            return mine;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Keeps messageId and the base id equal for indexOfId.
         */
        public void setMessageId(String messageId){
            this.messageId = messageId;
            setId(messageId);
        }

        public void setMine(boolean mine) {
            this.mine = mine;
        }

        public void setTime(String time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Holds the caller's own list rather than a copy. Changes made to it outside the adapter's
     * edit methods reach the view only after the caller notifies the adapter.
     */
    public ArrayList<ChatMessage> messages;

    public ChatAdapter(ArrayList<ChatMessage> messages, Activity context) {
        this.messages = messages;
    }

    /**
     * Appends the message, notifies at the new last index, and returns the new size, which is one
     * more than that index. Example: on a list of 3, the message goes to index 3, position 3 is
     * notified, and 4 is returned.
     */
    public int addMessage(ChatMessage message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
        return messages.size();
    }

    /**
     * position must be between 0 and the size inclusive; otherwise ArrayList.add throws
     * IndexOutOfBoundsException before anything is notified.
     */
    public void insertMessage(ChatMessage message, int position) {
        messages.add(position, message);
        notifyItemInserted(position);
    }

    /**
     * Scans from the start and returns the first message whose id equals the argument. Example:
     * for ids "x", "a", "a", looking up "a" gives 1. It throws instead of returning -1, so a
     * caller whose id may be absent must catch IllegalArgumentException. A null argument never
     * matches, so it also ends in that exception.
     */
    public int indexOfId(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) return i;
        }
        throw new IllegalArgumentException("No message with given ID");
    }

    /**
     * Returns the id of the first selected message, or "" for an empty list or one with no
     * selected message. Example: [label, incoming with messageId "a", outgoing] gives "a", since labels
     * start unselected.
     */
    public String getSelectedId() {
        for (ChatMessage message : messages) {
            if (message.isSelected()) return message.getId();
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Returning the message's type number makes RecyclerView pass the same number to
     * onCreateViewHolder and reuse a holder only for messages of that type.
     */
    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getType();
    }

    /**
     * An out-of-range position makes ArrayList.remove throw before the view is notified.
     */
    public void removeMessage(int position) {
        messages.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * indexOf compares with equals, which ChatMessage does not override, so old must be the same
     * object that is in the list. If it is absent, indexOf gives -1 and set throws
     * IndexOutOfBoundsException before anything is notified.
     */
    public void replaceMessage(ChatMessage old, ChatMessage message) {
        int i = messages.indexOf(old);
        messages.set(i, message);
        notifyItemChanged(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the same type number that getItemViewType returned for this position, so
        // each cast meets the holder created for that number. A type outside 1 to 5 matches no
        // case, and the holder is left unbound.
        switch (messages.get(position).getType()) {
            case 1: // label
                ((LabelHolder)holder).bind((LabelMessage) messages.get(position));
                break;
            case 2: // incoming message
                ((InHolder)holder).bind((InMessage) messages.get(position));
                break;
            case 3: // outgoing message
                ((OutHolder)holder).bind((OutMessage) messages.get(position));
                break;
            case 4: // incoming answer
                ((AnswerInHolder)holder).bind((AnswerInMessage) messages.get(position));
                break;
            case 5: // outgoing answer
                ((AnswerOutHolder)holder).bind((AnswerOutMessage) messages.get(position));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        switch (viewType) {
            case 1: // label
                inflater = LayoutInflater.from(parent.getContext());
                // Passing the parent with attachToRoot false gives the view the parent's layout
                // params without adding it; RecyclerView attaches row views itself.
                return new LabelHolder(inflater.inflate(R.layout.chat_label, parent, false));
            case 2: // incoming message
                inflater = LayoutInflater.from(parent.getContext());
                // The anonymous subclasses forward holder hooks to the adapter's onReply, onSelect
                // and colorForState.
                return new InHolder(inflater.inflate(R.layout.chat_message_in, parent, false)) {

                    @Override
                    public void onReply(String messageId, String message, String name) {
                        ChatAdapter.this.onReply(messageId, message, name);
                    }

                    @Override
                    public void onSelect(String id) {
                        // super.onSelect does nothing, so the effect comes from the adapter's
                        // onSelect alone.
                        super.onSelect(id);
                        ChatAdapter.this.onSelect(id);
                    }

                    @Override
                    public int nameColor(String state) {
                        return ChatAdapter.this.colorForState(state);
                    }
                };
            case 3: // outgoing message
                inflater = LayoutInflater.from(parent.getContext());
                return new OutHolder(inflater.inflate(R.layout.chat_message_out, parent, false)) {

                    @Override
                    public void onReply(String messageId, String message) {
                        // Outgoing rows carry no sender name, so the adapter's onReply receives a
                        // fixed name for the user's own messages.
                        ChatAdapter.this.onReply(messageId, message, "Ich");
                    }
                };
            case 4: // incoming answer
                inflater = LayoutInflater.from(parent.getContext());
                // Passing this makes this adapter the enclosing instance of the holder, so its
                // bind calls colorForState on this adapter.
                return new AnswerInHolderExt(this, inflater.inflate(R.layout.chat_message_answer_in, parent, false));
            case 5: // outgoing answer
                inflater = LayoutInflater.from(parent.getContext());
                return new AnswerOutHolder(inflater.inflate(R.layout.chat_message_answer_out, parent, false)) {
                    @Override
                    public void onAnswerIdSelected(String id) {
                        // A tap on the quoted name in an outgoing answer selects that quoted
                        // author, just as taps on users in incoming rows do.
                        ChatAdapter.this.onSelect(id);
                    }

                    @Override
                    public void onAnswer(String messageId, String msg) {
                        // Uses the same fixed name as plain outgoing rows, so the adapter cannot
                        // tell replies started from either outgoing row type apart by name.
                        ChatAdapter.this.onReply(messageId, msg, "Ich");
                    }
                };
        }
        return null;
    }

    /**
     * Maps a user state to a name color for incoming rows of types 2 and 4; it is called on every
     * bind of those rows.
     */
    public int colorForState(String state) {
        throw null; // throws a NullPointerException unless overridden
    }

    /**
     * Receives the id of the message to reply to, its text and a sender name. Incoming rows pass
     * the name from the message; outgoing rows pass a fixed one. Does nothing by default.
     */
    public void onReply(String messageId, String msg, String name) {
    }

    /**
     * Receives a user id from taps on an incoming avatar, an incoming answer's avatar or name, or
     * any quoted author name. Does nothing by default.
     */
    public void onSelect(String id) {
    }
}
