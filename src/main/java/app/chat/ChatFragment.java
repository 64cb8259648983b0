/*
 * Shows one chat conversation and keeps it live over a Socket.IO connection; mode 1 is a group
 * room and mode 2 is a private conversation that uses the "pm" events. On activity creation the
 * fragment wires the input, the draft cache and a reversed RecyclerView, then a HistoryLoader
 * thread pages older messages from ApiClient; only after the first successful page is the socket
 * created. Socket handlers run off the main thread, unwrap Base64 JSON payloads with parseData,
 * and post adapter changes through mainHandler. Sent messages are inserted at index 0 straight
 * away and replaced by a confirmed copy when the server acknowledges them. A bottom sheet per
 * message handles replying, copying and deleting.
 */
package app.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.Endpoints;
import app.cache.ChatModeCache;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.RemoteConfigHelper;
import app.core.SoundPlayer;
import app.core.TitleFragment;
import app.sheet.SheetListener;
import app.model2.MessageDraft;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.tools.SmoothLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.kennyc.bottomsheet.BottomSheet;
import com.afollestad.materialdialogs.MaterialDialog;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import profile.ProfileFragment;

/**
 * Helpers such as resolveString, setTitle, showWarningRes, showErrorRes, showInfoRes, getApi and
 * postOnUiThread are inherited rather than defined here.
 */
public class ChatFragment extends TitleFragment {

    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Taken from MainActivity in onActivityCreated; supplies the history pages, the login token
     * and the device id.
     */
    private ApiClient api;

    /**
     * Stays null until the first history page has loaded and connectSocket has run, which is why
     * the lifecycle methods check it before use.
     */
    private Socket socket;
    /**
     * Becomes true only in onWelcome and false on error, disconnect, reconnect failure or kick;
     * onConnect sends no login while it is true.
     */
    private boolean connected;
    /**
     * Set once the server flags the last history page; after that the scroll listener and
     * HistoryLoader stop fetching.
     */
    private boolean endReached;
    /**
     * Prevents two HistoryLoader runs at once; it is tested and set under the fragment's monitor
     * and cleared in the loader's finally block.
     */
    private boolean loading;
    /**
     * Turns true after the first history page has started connectSocket, so later pages neither
     * open the socket again nor jump to the newest message.
     */
    private boolean loadDone;
    /**
     * Backing list handed to the adapter. If it is already non-null in onActivityCreated, the
     * adapter is rebuilt around it and no initial history load starts.
     */
    private ArrayList<ChatAdapter.ChatMessage> messages;
    private ChatAdapter adapter;

    /**
     * Room id in mode 1 and the other user's id in mode 2; read from the activity extras,
     * defaulting to "0".
     */
    private String chatId;
    private String userId;
    /**
     * Built only in mode 2, from both user ids; see onConnect.
     */
    private String roomId;

    //Answer:
    private String answerId;
    /**
     * Text and author of the message being answered. Together with answerId this forms the reply
     * target, and answerId being null makes sendMessage send a plain message.
     */
    private String answerMessage;
    private String answerName;
    /**
     * Bar above the input that shows the quoted message; clicking it cancels the reply.
     */
    private LinearLayout answerContainer;
    private TextView answerUser;
    private TextView answerText;

    private SoundPlayer soundPlayer;
    private SmoothLayoutManager layoutManager;
    /**
     * 1 selects the group events and 2 the "pm" events; read from the extras with 1 as the
     * default.
     */
    private int chatMode;

    /**
     * Draft store keyed by chatId; written while typing, restored on creation and deleted after a
     * send.
     */
    private ChatModeCache cache;


    public ChatFragment() {
        //Required empty constructor
    }

    /**
     * Reconnects a socket created earlier and, in group mode, announces presence again. It returns
     * early when the socket is still connected so presence is not announced twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (socket != null) {
            if (socket.connected()) {
                return;
            }
            socket.connect();

            if (chatMode == 1) {
                socket.emit("online", true);
            }
        }
    }

    /**
     * Drops the connection while the fragment is not visible; onResume restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (socket != null) {
            if (socket.connected()) {
                socket.disconnect();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Clears the subtitle that onOnlineCount set, tells a group room that the user went offline,
     * then disconnects. The offline emit comes before disconnect because emits need the open
     * connection.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).setToolbarSubtitleAsync("");
        if (socket != null) {
            if (chatMode == 1) {
                socket.emit("online", false);
            }

            socket.disconnect();
        }
    }

    /**
     * Shows an error-level snackbar (level 3) and marks the link as lost, so the next connect
     * event logs in again.
     */
    private void onSocketError(Object[] vs) {
        showSnackbar(resolveString(R.string.code_chat_snack_remote_error), 3);
        connected = false;
    }

    /**
     * Socket and loader threads can call this after the fragment has left its activity, hence the
     * activity and isAdded checks.
     */
    private void showSnackbar(final String text, final int level) {
        if (getActivity() == null) {
            return;
        }

        if (isAdded()) {
            ((MainActivity) getActivity()).showSnackbarLevel(text, level);
        }
    }

    /**
     * Marks the link as lost and tells the user the connection closed, but only while the fragment
     * is attached.
     */
    private void onDisconnect(Object[] vs) {
        connected = false;

        if (isAdded()) {
            ((MainActivity) getActivity())
                    .showSnackbarResource(R.string.code_chat_snack_connection_closed, 2);
        }
    }

    /**
     * The server's welcome is the only place where connected becomes true; in group mode it also
     * announces presence.
     */
    private void onWelcome(Object[] vs) {
        if (chatMode == 1) {
            socket.emit("online", true);
        }

        connected = true;
    }

    /**
     * A failed reconnect attempt leaves the fragment not connected, so a later connect event logs
     * in again.
     */
    private void onReconnectError(Object[] vs) {
        showSnackbar(resolveString(R.string.code_chat_snack_not_connected), 2);
        connected = false;
    }

    private void onReconnecting(Object[] vs) {
        showSnackbar(resolveString(R.string.code_chat_snack_connecting), 1);
    }

    private void onConnectTimeout(Object[] vs) {
        showSnackbar(resolveString(R.string.code_chat_snack_timeout), 2);
    }

    /**
     * Sends the login for the current mode on every connect or reconnect unless the server has
     * already welcomed this client. Because the method returns when connected is true, the
     * trailing connected argument it emits is always false.
     */
    private void onConnect(Object[] vs) {
        if (connected) {
            return;
        }

        switch (chatMode) {
            case 1:
                // Group login sends the api token, the device id and the room id.
                String token = api.loadApiToken();
                socket.emit("login", token, api.getDeviceId(), chatId, connected);
                break;
            case 2:
                // Private mode needs the activity to read the current user id, so without an
                // activity no login is sent.
                if (getActivity() == null) {
                    return;
                }

                final MainActivity ma = (MainActivity) getActivity();
                try {
                    final int userA = Integer.valueOf(ma.getCurrentUserId());
                    final int userB = Integer.valueOf(chatId);

                    //The virtual room id always lists the higher user id first
                    if (userA > userB) {
                        roomId = userA + ";" + userB;
                    } else {
                        roomId = userB + ";" + userA;
                    }

                    String apiToken = api.loadApiToken();
                    socket.emit("pm login", apiToken, api.getDeviceId(), roomId, chatId, connected);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sets the toolbar subtitle from the "count" field. A missing count, or a payload parseData
     * could not read, becomes "0" and clears the subtitle; a count of 5 shows "5 online".
     */
    private void onOnlineCount(final Object[] vs) {
        final JSONObject jo;

        jo = parseData((String) vs[0]);

        String count = jo.optString("count", "0");
        if (getActivity() == null) {
            return;
        }

        if (count == null || count.equals("0")) {
            ((MainActivity) getActivity()).setToolbarSubtitleAsync("");
        } else {
            ((MainActivity) getActivity()).setToolbarSubtitleAsync(count + " online");
        }
    }

    /**
     * Server-pushed label, decoded from Base64 with "unknown" as fallback and inserted at the
     * newest end on the main thread.
     */
    private void onInsertLabel(Object[] vs) {
        final JSONObject jo = parseData((String) vs[0]);

        final String _label = Base64Utils.decodeOrDefault(jo.optString("label", null), "unknown");
        postLabel(_label);
    }

    /**
     * Builds an incoming answer from the socket event. The message fields come from the decoded
     * "data" object, while the time comes from the outer envelope's timestamp.
     */
    private void onAnswerReceived(final Object[] vs) {
        try {
            final JSONObject envelope = new JSONObject((String) vs[0]);
            final JSONObject jo = parseData((String) vs[0]);

            ChatAdapter.AnswerInMessage am = new ChatAdapter.AnswerInMessage();
            am.setHasPhoto(jo.optBoolean("user_has_image", false));
            am.setUserId(jo.optString("user_id", "0"));
            am.setName(Base64Utils.decodeOrDefault(jo.optString("user_name", null), "#ERR"));
            am.setUserState(jo.optString("user_admin", "0"));

            // Passes the id of the quoted message to the answer model.
            am.onLoaded(jo.optString("answer_id", "0"));
            am.setAnswerMessage(Base64Utils.decodeOrDefault(jo.optString("answer_content", null), "#ERR"));
            am.setAnswerUserId(jo.optString("answer_user_id", "0"));
            am.setAnswerUserName(Base64Utils.decodeOrDefault(jo.optString("answer_user_name", null), "#ERR"));

            am.setMessageId(jo.optString("message_id", "0"));
            am.setMessage(Base64Utils.decodeOrDefault(jo.optString("message", null), "#ERR"));

            // If userImage does not decode, the raw field value is used as the fallback.
            am.setPhotoUrl(Base64Utils.decodeOrDefault(jo.optString("userImage", null),
                    jo.optString("userImage", "")));

            // Characters 8 to 11 of the timestamp become hh:mm, so the default of twelve zeros
            // gives "00:00". A timestamp shorter than 12 characters throws and ends in the catch
            // below.
            final String _time = envelope.optString("timestamp", "000000000000");
            am.setTime(_time.substring(8, 10) + ":" + _time.substring(10, 12));
            postInsertItem(am, 0);
            // near is false here, so an incoming answer always scrolls to the newest message.
            scrollToNewestIfNear(true, false);

            if (isAdded()) {
                soundPlayer.play(getActivity(), R.raw.sound_in);
            }
        } catch (Exception e) {
            // Any parse failure adds an error label by appending it, which places it at the oldest
            // end of the list.
            e.printStackTrace();
            ChatAdapter.LabelMessage err1 = new ChatAdapter.LabelMessage();
            err1.setLabel(resolveString(R.string.code_chat_error_parsing_message));
            postAppendItem(err1);
        }
    }

    /**
     * Builds an incoming text message. When the sender id equals the current user, the message is
     * shown as an own OutMessage that is marked mine and selected; otherwise it is shown as
     * another user's InMessage with name, role state and photo.
     */
    private void onMessageReceived(final Object[] vs) {
        try {
            JSONObject envelope = new JSONObject((String) vs[0]);
            JSONObject jo = parseData((String) vs[0]);

            final String messageId = jo.optString("messageID");
            final String userName = Base64Utils.decodeOrDefault(jo.optString("userName", null), "unknown");
            final String userAdmin = jo.optString("userAdmin", "0");

            final String senderId = jo.optString("userID", "0");
            final String timestamp = envelope.optString("timestamp", "000000000000");

            // Same hh:mm slice as in onAnswerReceived: timestamp characters 8 to 9 and 10 to 11.
            final String hhNmm = timestamp.substring(8, 10) + ":" + timestamp.substring(10, 12);

            final String text = Base64Utils.decodeOrDefault(jo.optString("message", null),
                    "unknown");

            if (senderId.equals(this.userId)) {
                final ChatAdapter.OutMessage ta = new ChatAdapter.OutMessage();
                ta.setMessage(text);
                ta.setMessageId(messageId);
                ta.setMine(true);
                ta.setTime(hhNmm);
                ta.setSelected(true);

                postInsertItem(ta, 0);
            } else {
                ChatAdapter.InMessage im = new ChatAdapter.InMessage();
                im.setName(userName);
                im.setUserState(userAdmin);
                im.setUserId(senderId);
                im.setTime(hhNmm);
                im.setMessage(text);
                im.setMessageId(messageId);
                im.setHasPhoto(jo.optBoolean("userHasImage", false));
                im.setPhotoUrl(
                        Base64Utils.decodeOrDefault(jo.optString("userImage", null),
                                jo.optString("userImage", ""))
                );

                postInsertItem(im, 0);
            }

            // Scrolls only when the user is near the newest messages, so someone reading older
            // history is not pulled down.
            scrollToNewestIfNear(true, true);

            if (isAdded()) {
                soundPlayer.play(getActivity(), R.raw.sound_in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ChatAdapter.LabelMessage err = new ChatAdapter.LabelMessage();
            err.setLabel(resolveString(R.string.code_chat_error_parsing_message));
            postAppendItem(err);
        }
    }

    /**
     * When the list's bottom edge moves, for example because the keyboard shrinks it, the list
     * jumps without animation to the newest message, but only if the user is near it.
     */
    private void onListLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                    int oldTop, int oldRight, int oldBottom) {

        if (bottom != oldBottom) {
            scrollToNewestIfNear(false, true);
        }
    }

    /**
     * Marks the socket as not connected, decodes the cause with "unknown" as fallback, and shows a
     * blocking dialog on the main thread.
     */
    private void onKicked(Object[] vs) {
        if (!isAdded()) {
            return;
        }

        connected = false;

        JSONObject jo = parseData((String) vs[0]);
        final String cause = Base64Utils.decodeOrDefault(jo.optString("cause", null), "unknown");

        if (isAdded()) {
            mainHandler.post(() -> {
                showKickedDialog(cause);
            });
        }
    }

    /**
     * With the reversed layout, position 0 is the newest message at the bottom. When near is true
     * and the last visible position is above 7 (for example 10), the user counts as reading older
     * messages and nothing happens; otherwise the scroll is posted to the main thread.
     */
    private void scrollToNewestIfNear(final boolean smooth, final boolean near) {
        if (near && layoutManager.findLastVisibleItemPosition() > 7) {
            return;
        }

        mainHandler.post(() -> {
            scrollToNewest(smooth);
        });
    }

    /**
     * Position 0 is the newest message because the layout is reversed.
     */
    private void scrollToNewest(final boolean smooth) {
        if (smooth) {
            layoutManager.smoothScrollToPosition(null, null, 0);
        } else {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Not cancelable, so the only way out is the OK button, which leaves for the home screen.
     */
    private void showKickedDialog(final String cause) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.code_chat_kicked_title)
                .content(String.format(resolveString(R.string.code_chat_kicked_dialog), cause))
                .cancelable(false)
                .positiveText(R.string.code_ok)
                .onPositive((m, w) -> {
                    navigateHome(m, w);
                })
                .show();
    }

    /**
     * The parameters match MaterialDialog's button callback; neither is used.
     */
    private void navigateHome(MaterialDialog dialog, DialogAction which) {
        ((MainActivity) getActivity()).showFragmentByName("HomeFragment");
    }

    private void postLabel(final String _label) {
        mainHandler.post(() -> {
            addLabel(_label);
        });
    }

    /**
     * Decodes the Base64 encoded "data" payload of a socket event; returns an empty object on failure.
     */
    private JSONObject parseData(String raw) {
        // Two layers are unwrapped: the event string is JSON whose "data" field holds Base64 of a
        // second JSON object. A missing or undecodable field becomes "{}", and a failure in either
        // parse returns an empty object, so callers' opt lookups fall back to their defaults.
        try {
            return new JSONObject(
                    Base64Utils.decodeOrDefault(
                            new JSONObject(raw).optString("data", null),
                            "{}"
                    )
            );
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Runs on the main thread through postLabel and inserts at index 0, the newest end.
     */
    private void addLabel(final String label) {
        ChatAdapter.LabelMessage lm = new ChatAdapter.LabelMessage();
        lm.setLabel(label);

        adapter.insertMessage(lm, 0);
        scrollToNewestIfNear(true, false);
    }

    /**
     * Background thread that fetches one page of older history. The offset sent is the adapter's
     * current item count, so each page continues after what is already shown. Items are appended,
     * which places them above the existing ones in the reversed list.
     */
    public class HistoryLoader extends Thread {

        private String lastKnownId;

        public HistoryLoader(String lastKnownId) {
            this.lastKnownId = lastKnownId;
        }

        @Override
        public void run() {
            super.run();
            // The check and the set happen under the fragment's monitor so that two loaders
            // started by fast scrolling cannot both fetch.
            synchronized (ChatFragment.this) {
                if (loading || endReached) {
                    return;
                }

                loading = true;
            }
            try {
                String[] blocks;
                String raw = "";

                // Mode 1 reads room history and mode 2 reads private history; any other mode
                // leaves raw empty.
                switch (chatMode) {
                    case 1:
                        raw = api.getChatBlock(chatId, String.valueOf(adapter.getItemCount()));
                        break;
                    case 2:
                        raw = api.getPmBlock(chatId, String.valueOf(adapter.getItemCount()));
                        break;
                }

                // The response is a list of Base64 blocks separated by "#". Block 0 is a header
                // carrying "check" and "end_reached", and each further block is one item.
                blocks = raw.split("#");

                JSONObject jo = new JSONObject(Base64Utils.decodeBase64(blocks[0]));
                if (jo.optBoolean("check", false) && blocks.length >= 1) {
                    if (jo.optBoolean("end_reached", false)) {
                        endReached = true;
                    }

                    // Each item's "type" field chooses the model built below; types other than 1
                    // to 5 are skipped.
                    for (int i = 1; i < blocks.length; i++) {
                        jo = new JSONObject(Base64Utils.decodeBase64(blocks[i]));
                        final int type = jo.optInt("type", 0);

                        switch (type) {
                            case 1:
                                //Text message of another user.
                                ChatAdapter.InMessage ia = new ChatAdapter.InMessage();
                                ia.setMessageId(jo.optString("message_id", "0"));
                                ia.setId(jo.optString("message_id", "0"));
                                ia.setMessage(Base64Utils.decodeOrDefault(jo.optString("message_content",
                                        null), "#ERR"));
                                ia.setName(Base64Utils.decodeOrDefault(jo.optString("user_name", null),
                                        "#ERR"));
                                ia.setUserState(jo.optString("user_admin", "0"));
                                ia.setUserId(jo.optString("user_id", "0"));
                                ia.setHasPhoto(jo.optBoolean("user_has_image", false));
                                ia.setPhotoUrl(Base64Utils.decodeOrDefault(jo.optString("user_image", null), ""));
                                ia.setTime(Base64Utils.decodeOrDefault(jo.optString("message_time", null),
                                        "#ERR"));
                                postAppendItem(ia);
                                break;
                            case 2:
                                //Answer of another user.
                                ChatAdapter.AnswerInMessage ai = new ChatAdapter.AnswerInMessage();
                                ai.setMessageId(jo.optString("message_id", "0"));
                                ai.setId(jo.optString("message_id", "0"));
                                ai.setMessage(Base64Utils.decodeOrDefault(jo.optString("message_content",
                                        null), "#ERR"));
                                ai.setName(Base64Utils.decodeOrDefault(jo.optString("user_name", null),
                                        "#ERR"));
                                ai.setUserState(jo.optString("user_admin", "0"));
                                ai.setUserId(jo.optString("user_id", "0"));
                                ai.setHasPhoto(jo.optBoolean("user_has_image", false));
                                ai.setPhotoUrl(Base64Utils.decodeOrDefault(jo.optString("user_image", null),
                                        ""));
                                ai.setTime(Base64Utils.decodeOrDefault(jo.optString("message_time", null),
                                        "#ERR"));
                                ai.setAnswerMessage(Base64Utils.decodeOrDefault(jo.optString("answer_content",
                                        null), "#ERR"));
                                ai.setAnswerUserName(Base64Utils.decodeOrDefault(jo.optString("answer_user_name",
                                        null), "#ERR"));
                                ai.setAnswerUserId(jo.optString("answer_user_id", "0"));
                                ai.onLoaded(jo.optString("answer_id", "0"));
                                postAppendItem(ai);
                                break;
                            case 3:
                                //Own text message.
                                ChatAdapter.OutMessage ta = new ChatAdapter.OutMessage();
                                ta.setMessageId(jo.optString("message_id", "0"));
                                ta.setId(jo.optString("message_id", "0"));
                                ta.setMessage(Base64Utils.decodeOrDefault(jo.optString("message_content",
                                        null), "#ERR"));
                                ta.setMine(true);
                                ta.setTime(Base64Utils.decodeOrDefault(jo.optString("message_time", null),
                                        "#ERR"));
                                postAppendItem(ta);
                                break;
                            case 4:
                                //Own answer.
                                ChatAdapter.AnswerOutMessage ao = new ChatAdapter.AnswerOutMessage();
                                ao.setMessageId(jo.optString("message_id", "0"));
                                ao.setId(jo.optString("message_id", "0"));
                                ao.setMessage(Base64Utils.decodeOrDefault(jo.optString("message_content", null),
                                        "#ERR"));
                                ao.setAnswerName(Base64Utils.decodeOrDefault(jo.optString("answer_user_name",
                                        null), "#ERR"));
                                ao.setAnswerUserId(jo.optString("answer_user_id", "0"));
                                ao.setAnswerText(Base64Utils.decodeOrDefault(jo.optString("answer_content",
                                        null), "#ERR"));
                                postAppendItem(ao);
                                break;
                            case 5:
                                //Label
                                ChatAdapter.LabelMessage la = new ChatAdapter.LabelMessage();
                                la.setSelected(false);
                                la.setLabel(Base64Utils.decodeOrDefault(jo.optString("label", null),
                                        "unknown"));
                                postAppendItem(la);
                                break;
                        }
                    }

                    // Runs only for the first page: jump to the newest message and refresh the
                    // navigation counters.
                    if (!loadDone) {
                        scrollToNewestIfNear(true, false);

                        if (isAdded()) {
                            ((MainActivity) getActivity()).refreshNavCounters();
                        }
                    }

                    //The socket is connected only once, after the first block has been loaded.
                    mainHandler.post(() -> {
                        // loadDone is read and set on the main thread here, so the socket is
                        // created once even if several pages finish.
                        if (!loadDone && getActivity() != null) {
                            connectSocket();
                            loadDone = true;
                        }
                    });

                    // Sleeping while loading is still true limits paging to one page per second.
                    Thread.sleep(1000L);
                } else {
                    if (isAdded()) {
                        ((MainActivity) getActivity())
                                .showSnackbarResource(R.string.code_chat_snack_error_loading_history, 3);
                    }
                    // A page whose header lacks "check" keeps loading set for two seconds before
                    // another attempt can start.
                    Thread.sleep(2000L);

                    loading = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isAdded()) {
                    ((MainActivity) getActivity())
                            .showSnackbarResource(R.string.code_chat_snack_error_loading_history, 3);
                }
            } finally {
                // Always clears loading and hides the progress indicator, including after
                // exceptions.
                loading = false;
                if (isAdded()) {
                    ((MainActivity) getActivity()).setProgressVisible(false);
                }
            }
        }
    }

    /**
     * Adapter changes are posted to the main thread because socket threads and loader threads call
     * this.
     */
    @SuppressWarnings("unchecked")
    private void postAppendItem(ChatAdapter.ChatMessage msg) {
        mainHandler.post(() -> {
            appendItem(msg);
        });
    }

    private void appendItem(ChatAdapter.ChatMessage msg) {
        adapter.addMessage(msg);
    }

    /**
     * Index 0 puts the item at the newest end.
     */
    private void postInsertItem(final ChatAdapter.ChatMessage t, final int index) {
        mainHandler.post(() -> {
            insertItem(t, index);
        });
    }

    private void insertItem(final ChatAdapter.ChatMessage t, final int index) {
        adapter.insertMessage(t, index);
    }

    /**
     * Creates the socket, registers every event handler before connecting so that no early event
     * is missed, and in group mode makes the toolbar open the online list. A failure anywhere in
     * this setup only appends an error label.
     */
    private void connectSocket() {
        try {
            // The port comes from the remote config value "chat_remote_port" and is placed into
            // the server address before Endpoints.resolve handles it.
            socket = IO.socket(Endpoints.resolve(String.format("https://chat-server.example:%1$s/",
                    RemoteConfigHelper.getRemoteString("chat_remote_port")))
            );

            socket.on("connect_timeout", (vs) -> {
                onConnectTimeout(vs);
            });
            socket.on("connect", (vs) -> {
                onConnect(vs);
            });
            socket.on("reconnect_error", (vs) -> {
                onReconnectError(vs);
            });
            socket.on("reconnecting", (vs) -> {
                onReconnecting(vs);
            });
            socket.on("error", (vs) -> {
                onSocketError(vs);
            });
            socket.on("disconnect", (vs) -> {
                onDisconnect(vs);
            });
            socket.on("welcome", (vs) -> {
                onWelcome(vs);
            });
            socket.on("message", (vs) -> {
                onMessageReceived(vs);
            });
            socket.on("answer", (vs) -> {
                onAnswerReceived(vs);
            });
            socket.on("kicked", vs -> {
                onKicked(vs);
            });
            socket.on("online count", (vs) -> {
                onOnlineCount(vs);
            });
            socket.on("insert label", (vs) -> {
                onInsertLabel(vs);
            });
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            ChatAdapter.LabelMessage lm1 = new ChatAdapter.LabelMessage();
            lm1.setLabel(resolveString(R.string.code_chat_error_parsing_message));
            postAppendItem(lm1);
        }

        // The online list exists only for group rooms.
        if (getActivity() != null && chatMode == 1) {
            ((MainActivity) getActivity()).setToolbarClickListener((v)
                    -> showOnlineDialog(v));
        }
    }

    /**
     * Opens the list of online users for the room whose id is chatId.
     */
    private void showOnlineDialog(View v) {
        if (getActivity() == null) {
            return;
        }

        ChatOnlineListDialog dialog = new ChatOnlineListDialog();
        dialog.setRoomId(chatId);
        dialog.show(getFragmentManager(), "OnlineDialog");
    }

    /**
     * Reads state from the activity extras, wires the views and starts the first history load.
     * mainHandler is created first because every post in this class depends on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainHandler = new Handler();

        api = ((MainActivity) getActivity()).getApi();
        soundPlayer = new SoundPlayer();

        AnalyticsTracker.setScreen(getActivity(), "ChatFragment");

        chatId = ((MainActivity) getActivity()).getOrCreateExtras()
                .getString("chat_id", "0");

        final boolean _mod = ((MainActivity) getActivity()).isMod();
        // Moderators see the chat id in the title; for example chat 42 named "Lobby" becomes "[42]
        // Lobby".
        if (_mod) {
            setTitle(String.format("[%s] %s", chatId, ((MainActivity) getActivity()).getOrCreateExtras()
                        .getString("chat_name", "ERR")));
        } else {
            setTitle(((MainActivity) getActivity()).getOrCreateExtras()
                .getString("chat_name", "ERR"));
        }
        userId = ((MainActivity) getActivity()).getCurrentUserId();
        chatMode
                = ((MainActivity) getActivity())
                .getOrCreateExtras().getInt("chat_mode", 1);

        // The cache is set up before the view check, so it exists even when setup stops early.
        cache = new ChatModeCache(getActivity(), chatMode);
        // Without a view none of the widgets can be wired, so setup stops after the state that
        // does not need one.
        if (getView() == null) {

            return;
        }

        answerContainer = (LinearLayout) getView().findViewById(R.id.frg_chat_answer_container);
        answerUser = (TextView) getView().findViewById(R.id.frg_chat_answer_user);
        answerText = (TextView) getView().findViewById(R.id.frg_chat_answer_text);
        answerContainer.setOnClickListener(this::onAnswerCancel);

        final EditText messageInput = (EditText) getView().findViewById(R.id.frg_chat_message);
        ImageButton send = (ImageButton) getView().findViewById(R.id.frg_chat_send);
        send.setOnClickListener((v) -> {
            sendFromInput(messageInput, v);
        });
        // lastTypingTime is set only here, so text changes within 500 ms of setup are not saved
        // and every later change saves the whole text as the draft.
        lastTypingTime = System.currentTimeMillis();
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if ((System.currentTimeMillis() - lastTypingTime) > 500) { //HALF_SECOND
                    cache.saveRecord(chatId, new MessageDraft(chatMode, chatId, messageInput.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Restores the unsent draft for this chat.
        if (cache.recordExists(chatId)) {
            messageInput.setText(cache.getRecord(chatId).getMessage());
        }

        RecyclerView lister = (RecyclerView) getView().findViewById(R.id.frg_chat_container);
        layoutManager = new SmoothLayoutManager(getActivity());
        // Reverse layout together with stack-from-end keeps index 0, the newest message, at the
        // bottom of the screen.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        lister.setLayoutManager(layoutManager);
        layoutManager.setSmoothScrollbarEnabled(false);

        boolean restored = messages != null;
        if (!restored) {
            messages = new ArrayList<>();
        }

        adapter = new ChatMessageAdapter(this, messages,
                getActivity());
        lister.setAdapter(adapter);

        lister.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> onListLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        lister.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
                // Example: with 100 items, loading starts once the first visible position is above
                // 85.
                if (firstVisibleIndex <= adapter.getItemCount() - 15 || loading || endReached) {
                    //Only load older messages when close to the end of the list.
                    return;
                }

                new HistoryLoader(adapter.getSelectedId()).start();
            }
        });

        if (!restored) {
            new HistoryLoader("").start();
        }
    }

    /**
     * Whitespace-only input is ignored; otherwise the untrimmed text is sent and the field is
     * cleared.
     */
    private void sendFromInput(final EditText input, View button) {
        String message = input.getText().toString();
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }

        sendMessage(message);
        input.setText("");
    }

    private long lastTypingTime;
    private Handler mainHandler;

    /**
     * Inserts the message at index 0 straight away with id "0" and the local hh:mm, plays the
     * outgoing sound, and emits the text Base64-encoded with an ack that later swaps in the
     * confirmed copy. When answerId is set it sends an answer instead, then hides the answer bar
     * and clears the reply target. Any exception shows a warning, and a row already inserted stays
     * in the list.
     */
    private void sendMessage(String msg) {
        try {
            if (answerId == null) {
                ChatAdapter.OutMessage ta0 = new ChatAdapter.OutMessage();
                // Only the confirmed copy made in onTextSendResult is marked mine.
                ta0.setMine(false);
                ta0.setMessage(msg);
                ta0.setMessageId("0");
                // Example: 9:05 local time formats as "09:05".
                ta0.setTime(String.format(Locale.GERMAN, "%02d:%02d",
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                        Calendar.getInstance().get(Calendar.MINUTE)));
                postInsertItem(ta0, 0);

                soundPlayer.play(getActivity(), R.raw.sound_out);
                Ack ack = (vs) -> onTextSendResult(ta0, vs);

                switch (chatMode) {
                    case 1:
                        socket.emit("message", Base64Utils.encodeBase64(msg), ack);
                        break;
                    case 2:
                        socket.emit("pm message", Base64Utils.encodeBase64(msg), chatId, ack);
                        break;
                }
            } else {
                final ChatAdapter.AnswerOutMessage ao = new ChatAdapter.AnswerOutMessage();
                ao.setTime(String.format(Locale.GERMAN, "%02d:%02d",
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                        Calendar.getInstance().get(Calendar.MINUTE)));
                ao.setMessage(msg);
                ao.setAnswerText(answerMessage);
                ao.setAnswerName(answerName);
                // Looks up the quoted message's author so that the quoted name can open that
                // profile.
                ao.setAnswerUserId(authorIdOf(answerId));
                postInsertItem(ao, 0);

                soundPlayer.play(getActivity(), R.raw.sound_out);
                Ack ack = (vs) -> onAnswerSendResult(ao, vs);

                switch (chatMode) {
                    case 1:
                        socket.emit("answer", Base64Utils.encodeBase64(msg), answerId, ack);
                        break;
                    case 2:
                        socket.emit("pm answer", Base64Utils.encodeBase64(msg), chatId, answerId, ack);
                        break;
                }

                postAnswerBar(false, "", "");

                // Cleared after the emit so the next send is a plain message.
                answerId = null;
                answerMessage = null;
                answerName = null;
            }

            scrollToNewestIfNear(true, false);
            // The draft is deleted once the send has been issued.
            cache.deleteRecord(chatId);
        } catch (Exception e) {
            e.printStackTrace();

            if (isAdded()) {
                showWarningRes(R.string.code_chat_send_message_error);
            }
        }
    }


    /**
     * The user id of the message with the given id, so the quoted name of a sent answer opens the
     * quoted author's profile; null when the message is gone.
     */
    private String authorIdOf(String messageId) {
        // Own messages and any other item type fall back to the current user's id. Any exception
        // from the lookup, such as an index outside the list, yields null.
        try {
            ChatAdapter.ChatMessage quoted = messages.get(adapter.indexOfId(messageId));
            if (quoted instanceof ChatAdapter.InMessage) return ((ChatAdapter.InMessage) quoted).getUserId();
            if (quoted instanceof ChatAdapter.AnswerInMessage) return ((ChatAdapter.AnswerInMessage) quoted).getUserId();
            return userId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Touches views, so it must run on the main thread; postAnswerBar makes sure of that.
     */
    private void applyAnswerBar(boolean _show, String user, String message) {
        if (_show) {
            answerContainer.setVisibility(View.VISIBLE);
            answerUser.setText(user);
            answerText.setText(message);
        } else {
            answerContainer.setVisibility(View.GONE);
            answerText.setText("");
            answerUser.setText("");
        }
    }

    /**
     * Posts the visibility or in-visibility update to the answer box in the user interface thread
     * of the activity.
     *
     * @param _show   whether to show the answer bar or hide it
     * @param user    the answered user (if qualified)
     * @param message the answer text (if qualified)
     */
    private void postAnswerBar(final boolean _show, final String user, final String message) {
        mainHandler.post(() -> {
            applyAnswerBar(_show, user, message);
        });
    }

    /**
     * Clicking the answer bar drops the reply target, so the next send is a plain message.
     */
    private void onAnswerCancel(View v) {
        answerId = null;
        answerMessage = null;
        answerName = null;
        postAnswerBar(false, null, null);
    }

    private void replaceTextMessage(ChatAdapter.OutMessage old, ChatAdapter.OutMessage replace) {
        adapter.replaceMessage(old, replace);
    }

    /**
     * Handles the server ack: copies the pending row, marks it mine, appends a check mark to its
     * time (for example "09:05 ✔"), and takes the server id when the ack value is a String or an
     * Integer. Any other ack value leaves the id "0". The swap is posted to the main thread.
     */
    private void onTextSendResult(final ChatAdapter.OutMessage u, final Object[] vs) {
        final ChatAdapter.OutMessage confirmed = new ChatAdapter.OutMessage(u);
        confirmed.setMine(true);

        confirmed.setTime(confirmed.getTime() + " \u2714");
        if (vs[0] != null && vs[0] instanceof String) {
            confirmed.setMessageId((String) vs[0]);
        } else if (vs[0] != null && vs[0] instanceof Integer) {
            confirmed.setMessageId(String.valueOf((int) vs[0]));
        }

        mainHandler.post(() -> {
            replaceTextMessage(u, confirmed);
        });
    }

    private void replaceAnswerMessage(ChatAdapter.AnswerOutMessage old, ChatAdapter.AnswerOutMessage replace) {
        adapter.replaceMessage(old, replace);
    }

    /**
     * Same as onTextSendResult for answers, except that any non-null ack value becomes the id
     * through String.valueOf.
     */
    private void onAnswerSendResult(final ChatAdapter.AnswerOutMessage u, final Object[] vs) {
        final ChatAdapter.AnswerOutMessage confirmed = new ChatAdapter.AnswerOutMessage(u);
        // The author id of the quoted message is copied onto the confirmed answer explicitly.
        confirmed.setAnswerUserId(u.getAnswerUserId());

        confirmed.setTime(confirmed.getTime() + " \u2714");
        // The new id comes as a String or an Integer, as for text messages.
        if (vs[0] != null) {
            confirmed.setMessageId(String.valueOf(vs[0]));
        }

        mainHandler.post(() -> {
            replaceAnswerMessage(u, confirmed);
        });
    }

    /**
     * Adapter subclass that connects ChatAdapter's item callbacks to this fragment: role colors
     * come from ApiClient, each message gets a reply menu, and tapping a user opens their profile.
     */
    public static class ChatMessageAdapter extends ChatAdapter {

        private final ChatFragment fragment;

        public ChatMessageAdapter(ChatFragment fragment, ArrayList<ChatMessage> dataSet, Activity act) {
            super(dataSet, act);
            this.fragment = fragment;
        }

        @Override
        public int colorForState(String state) {
            return ApiClient.getStateColor(state);
        }

        /**
         * The menu is posted to the main thread through the fragment's handler.
         */
        @Override
        public void onReply(String id, String text, String name) {
            super.onReply(id, text, name);

            fragment.mainHandler.post(() -> {
                showMessageMenu(name, text, id);
            });
        }

        /**
         * Bottom sheet titled with the message id and built from menu_chat_message as a grid.
         */
        private void showMessageMenu(final String name, final String text, final String id) {
            ChatMessageAdapter.ChatMenuListener listener
                    = new ChatMessageAdapter.ChatMenuListener(this, name, text, id);
            new BottomSheet.Builder(fragment.getActivity())
                    .setTitle(String.format(fragment.resolveString(R.string.code_chat_message_menu_title), id))
                    .setCancelable(true)
                    .setListener(listener)
                    .setSheet(R.menu.menu_chat_message)
                    .grid()
                    .show();
        }

        /**
         * Opens the selected user's profile under the fragment tag "U" plus the id, for example
         * "U17".
         */
        @Override
        public void onSelect(String userId) {
            super.onSelect(userId);
            ((MainActivity) fragment.getActivity())
                    .replaceFragment(ProfileFragment.newInstanceById(userId), "U" + userId);
        }

        /**
         * The bottom sheet context menu listener for each message.
         */
        public static class ChatMenuListener implements SheetListener {

            private final ChatMessageAdapter adapter;
            private final String name;
            private final String text;
            private final String messageId;

            public ChatMenuListener(ChatMessageAdapter adapter, String name, String text,
                                    String messageId) {
                this.adapter = adapter;
                this.name = name;
                this.text = text;
                this.messageId = messageId;
            }

            /**
             * "Answer" stores this message as the fragment's reply target and shows the bar.
             * "Copy" puts the text on the clipboard under a caption that names the author.
             * "Delete" runs the server call on a background thread.
             */
            @Override
            public void onSelect(BottomSheet b, MenuItem i, Object o) {
                //A menu click:
                switch (i.getItemId()) {
                    case R.id.menu_chat_message_answer:
                        adapter.fragment.answerId = messageId;
                        adapter.fragment.answerMessage = text;
                        adapter.fragment.answerName = name;
                        adapter.fragment.postAnswerBar(true, name, text);

                        break;
                    case R.id.menu_chat_message_copy:
                        ClipboardManager clipboard = (ClipboardManager) adapter.fragment.getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(String.format(
                                adapter.fragment.resolveString(R.string.code_chat_clipboard_caption), name),
                                text);
                        clipboard.setPrimaryClip(clip);

                        adapter.fragment.showSnackbar(adapter.fragment.resolveString(R.string.code_chat_snack_copied), 4);

                        break;
                    case R.id.menu_chat_message_delete:
                        // The server request cannot run on the main thread, so deletion goes
                        // through its own thread.
                        new DeleteMessageThread(this).start();
                        break;
                }
            }

            @Override
            public void onShow(BottomSheet bt, Object o) {
                //Nothing.
            }

            @Override
            public void onDismiss(BottomSheet b, Object o, int i) {
                //Nothing.
            }

            /**
             * Deletes a message on the server and removes it from the list.
             */
            public static class DeleteMessageThread extends Thread {

                private final ChatMessageAdapter.ChatMenuListener listener;

                public DeleteMessageThread(ChatMessageAdapter.ChatMenuListener listener) {
                    super();
                    this.listener = listener;
                }

                /**
                 * Calls deletePmSingle with the message id. A response without "check" true shows
                 * the failure message and leaves the list unchanged; only on success is the
                 * removal posted to the UI thread.
                 */
                @Override
                public void run() {
                    setName("del");
                    final ChatFragment fragment = listener.adapter.fragment;

                    try {
                        final ApiClient api = fragment.getApi();

                        final String raw = api.deletePmSingle(listener.messageId);
                        if (!new JSONObject(raw).optBoolean("check", false)) {
                            fragment.showErrorRes(R.string.code_chat_delete_message_failed);
                            return;
                        }

                        fragment.postOnUiThread(() -> {
                            removeDeletedMessage(listener.messageId);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        fragment.showErrorRes(R.string.code_chat_delete_message_failed);
                    }
                }

                /**
                 * Finds the row by message id and removes it. Any failure, such as an id no longer
                 * in the list, shows the locate error instead.
                 */
                private void removeDeletedMessage(final String message) {
                    final ChatFragment fragment = listener.adapter.fragment;

                    try {
                        final int index = fragment.adapter.indexOfId(message);
                        fragment.adapter.removeMessage(index);
                        fragment.showInfoRes(R.string.code_chat_message_deleted);
                    } catch (Exception e) {
                        e.printStackTrace();
                        fragment.showErrorRes(R.string.code_chat_locate_item_failed);
                    }
                }
            }
        }
    }
}
