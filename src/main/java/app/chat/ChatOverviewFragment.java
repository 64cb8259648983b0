/*
 * Lists chat threads and opens, deletes or shows a profile for them on tap, in one of two modes
 * read from the activity's shared extras. Mode 1 loads the chat overview once; mode 2 loads
 * private-message threads page by page as the user scrolls. Loading runs on LoadChatsTask threads,
 * which parse the '#'-separated reply and post each thread to the adapter through mainHandler. The
 * loading and endReached flags are shared between these threads and the scroll listener: they stop
 * a second load from starting while one runs and stop paging once the server reports the end.
 * onActivityCreated sets mainHandler and api before any task starts, and the tasks depend on that
 * order.
 */
package app.chat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.cache.ChatModeCache;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.DividerDecoration;
import app.core.TitleFragment;
import app.model2.MessageDraft;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import profile.ProfileFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatOverviewFragment extends TitleFragment {

    public static final String TAG = ChatOverviewFragment.class.getSimpleName();

    /**
     * Either 1 or 2, set once in onActivityCreated and read by the loader, the adapter callbacks
     * and the scroll listener. Any other value starts no load and makes taps do nothing.
     */
    public int mode;
    public ApiClient api;
    /**
     * The same list object the adapter holds, so the adapter's add and remove change it too.
     */
    public ArrayList<ChatThreadAdapter.ChatThread> chats;
    public Handler mainHandler;
    public ChatThreadAdapter adapter;
    /**
     * Set once the server reports end_reached. From then on every LoadChatsTask returns without
     * loading.
     */
    public boolean endReached;
    /**
     * True while a task is loading. It is set inside a block synchronized on the fragment and
     * cleared in the task's finally.
     */
    public boolean loading;
    /**
     * Message text to store for the next chat opened in mode 2, or null when there is none.
     */
    public String pendingDraft = null;

    public ChatOverviewFragment() {

    }

    public void setPendingDraft(String draft){ pendingDraft = draft; }

    /**
     * Loader threads call this, but the adapter may only change on the main thread, where mainHandler
     * is created. Chats arriving after the fragment is detached are dropped.
     */
    public final void addChatOnMainThread(ChatThreadAdapter.ChatThread chat){
        if(ChatOverviewFragment.this.isAdded()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.addChat(chat);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_overview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built on the main thread here, so posts from loader threads run there.
        mainHandler = new Handler();
        api = ((MainActivity) getActivity()).getApi();
        AnalyticsTracker.setScreen(getActivity(), "ChatOverviewFragment");

        // Falls back to mode 1 when the extras hold no mode.
        mode = ((MainActivity) getActivity()).getOrCreateExtras().getInt("chat_overview_mode", 1);

        RecyclerView chatOverview = getView().findViewById(R.id.frg_chat_overview_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        chatOverview.setLayoutManager(linearLayoutManager);
        chats = new ArrayList<>();
        // The anonymous subclass supplies the tap, long-press and icon actions that the base
        // adapter does not implement.
        adapter = new ChatThreadAdapter(chats, getActivity()) {
            @Override
            public void onChatOpen(String id) {
                // ChatFragment reads the id, mode and name from the shared extras, so they must be
                // written before showFragmentByName. The name comes from the adapter, so
                // the id must be one the list already holds.
                switch (mode) {
                    case 2: {

                        // A draft set before this list was opened is stored for the chosen chat.
                        // It is then cleared so it goes to one chat only.
                        if(pendingDraft != null){
                            ChatModeCache cache = new ChatModeCache(getActivity(), 2);
                            cache.saveRecord(id, new MessageDraft(2, id, pendingDraft));
                            setPendingDraft(null);
                        }

                        ((MainActivity) getActivity()).getOrCreateExtras().putInt("chat_mode", 2);
                        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_id", id);
                        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_name", adapter.getChatById(id).getName());
                        ((MainActivity) getActivity()).showFragmentByName("ChatFragment");

                        return;
                    }

                    // Writes the same extras as mode 2, without the draft handling.
                    case 1: {

                        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_id", id);
                        ((MainActivity) getActivity()).getOrCreateExtras().putInt("chat_mode", 1);
                        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_name", adapter.getChatById(id).getName());
                        ((MainActivity) getActivity()).showFragmentByName("ChatFragment");
                        return;
                    }

                }
            }

            @Override
            public void onChatDelete(final String id) {
                // Only mode 2 threads can be deleted. In mode 1 a long press does nothing beyond
                // consuming the event.
                if(mode == 2) {
                    new MaterialDialog.Builder(getActivity()).title(R.string.code_chat_delete_conversation_title)
                            .content(R.string.code_chat_delete_conversation_message)
                            .positiveText(R.string.code_ok)
                            .neutralText(R.string.code_cancel)
                            .onPositive((dialog, which) -> deleteThread(id, dialog, which)).cancelable(true).show();
                }
            }

            @Override
            public void onChatIconClick(String id, String name, Drawable image) {
                // In mode 2 the thread id is passed as a user id, which opens that user's profile
                // under the tag "U" plus the id.
                if(mode == 2) {
                    ((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstanceById(id), "U" + id);
                }
            }

            // Runs the delete request on its own thread. On success the row is removed through
            // postOnUiThread, because the adapter may only change on the main thread. On failure
            // the list stays as it was.
            private void deleteThread(final String id, final MaterialDialog dialog, DialogAction which) {
                new Thread(){
                    @Override
                    public void run() {
                        this.setName("del");

                        try {

                            String response = getApi().deletePmChat(id);
                            // This reply is parsed as plain JSON, unlike the list replies, which
                            // are Base64 parts split on '#'.
                            JSONObject json = new JSONObject(response);

                            if(json.optBoolean("check", false)) {
                                showInfoRes(R.string.code_chat_conversation_deleted);
                                postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // removeChat here is the adapter's method, because this
                                        // thread is created inside the adapter subclass.
                                        removeChat(id);
                                    }
                                });
                            }
                            else {
                                showWarningRes(R.string.code_chat_delete_conversation_failed);
                            }

                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            showWarningRes(R.string.code_chat_delete_conversation_failed);

                        }
                    }
                }.start();
            }

        };

        // Reset before any task starts, since each task checks both flags first.
        endReached = false;
        loading = false;

        chatOverview.setAdapter(adapter);

        // divider may be null. Alpha is applied only when it exists, but the decoration is added
        // either way.
        Drawable divider = getResources().getDrawable(R.drawable.separator);

        switch (mode) {
            // Mode 1 loads once with offset 0 and adds no scroll listener, so no further pages are
            // requested.
            case 1: {
                new LoadChatsTask().start();

                break;
            }
            case 2: {
                // private messages are paged: load more when the end of the list comes near
                chatOverview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    // Updated on every scroll and again when the scroll state changes, where they
                    // are read. A load is therefore considered only when scrolling settles or a new
                    // drag starts.
                    public int itemCount;
                    public int lastVisiblePosition;

                    @Override
                    public void onScrolled(RecyclerView v, int dx, int dy) {
                        super.onScrolled(v, dx, dy);

                        itemCount = adapter.getItemCount();
                        lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (newState == RecyclerView.SCROLL_STATE_IDLE
                                || newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                            itemCount = adapter.getItemCount();
                            lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

                            // itemCount > 0 stops the listener from requesting while the list is
                            // still empty; the first page comes from the task started below.
                            if (itemCount > 0 && !loading) {
                                // Example: with 25 rows and the last visible row at position 17,
                                // the distance is 8, so a task starts with offset 25, the number
                                // of rows already loaded. With the last visible row at 12 the
                                // distance is 13 and nothing happens.
                                int distance = (itemCount - lastVisiblePosition);

                                if (distance < 10) {
                                    // Checking loading above only avoids starting needless
                                    // threads. The task checks again under the lock.
                                    new LoadChatsTask(itemCount).start();

                                }
                            }
                        }

                    }

                });

                new LoadChatsTask(0).start();

                break;
            }
        }
        // setAlpha takes 0 to 255, so 50 keeps the divider faint.
        if(divider != null)
            divider.setAlpha(50);
        chatOverview.addItemDecoration(
                new DividerDecoration(
                        divider,
                        false,
                        false
                ));
    }

    /**
     * Runs one request for one page. offset is the number of threads already shown and is used
     * only in mode 2.
     */
    public class LoadChatsTask extends Thread {

        public int offset;

        public LoadChatsTask(int offset){
            this.offset = offset;
        }

        public LoadChatsTask(){
            this.offset = 0;
        }

        @Override
        public void run() {
            super.run();

            // Keeps this value if mode matches neither case below, so the parse still has input.
            String rawData = ApiClient.ERROR_JSON_TAGGED;

            synchronized (ChatOverviewFragment.this) {
                // These returns come before the try, so the finally does not clear a flag that
                // another task set.
                if(loading)
                    return;

                if (endReached)
                    return;

                loading = true;
            }

            // The progress indicator is shown only while the fragment is attached; the finally
            // hides it under the same check.
            if(ChatOverviewFragment.this.isAdded()) {
                ((MainActivity) getActivity()).setProgressVisible(true);
            }

            try {

                switch (mode) {
                    case 1: {
                        rawData = api.getChatOverview();
                        break;
                    }

                    case 2: {
                        // The offset is sent to the API as a decimal string.
                        String offsetString = String.valueOf(offset);

                        rawData = api.getPmOverview(offsetString);
                        break;
                    }
                }

                // first part is the status object, every further part is one chat
                String[] parts = rawData.split("#");

                // An undecodable status part becomes a check of false, which takes the error
                // branch below.
                JSONObject chatOverview = new JSONObject(Base64Utils.decodeOrDefault(parts[0], "{'check':false}"));

                boolean check = chatOverview.optBoolean("check", false);

                if (!check) {
                    // The server may send its own error text. It is passed to decodeWithActivity
                    // together with the generic loading-error resource.
                    String errorMessage = chatOverview.optString("error_message", null);
                    ((MainActivity) getActivity()).showSnackbarLevel(
                            Base64Utils.decodeWithActivity(errorMessage, R.string.code_chat_overview_error_loading_chats, getActivity()), 3
                    );
                    return;
                }

                // The threads in this reply are still added; only later tasks stop.
                if (chatOverview.optBoolean("end_reached", false)) {
                    endReached = true;
                }

                // Each further part becomes one row, in the order the server sent them.
                for (int i = 1; i < parts.length; i++) {
                    JSONObject json = new JSONObject(Base64Utils.decodeBase64(parts[i]));

                    String id = json.optString("room_id", "0");
                    String name = Base64Utils.decodeOrDefault(json.optString("room_name", null), "#ERR");
                    String image = Base64Utils.decodeOrDefault(json.optString("room_image", null), "");
                    String lastMessage = Base64Utils.decodeOrDefault(json.optString("last_message", null), "#ERR");
                    String timeLast = Base64Utils.decodeOrDefault(json.optString("timestamp_last", null), "#ERR");
                    // Fills the adapter's unread count. When absent it is "", which hides the
                    // badge.
                    String messagesTotal = json.optString("messages_total", "");
                    boolean hasImage = json.optBoolean("has_image", false);

                    // Rows go through addChatOnMainThread, which drops them if the fragment has
                    // been detached.
                    addChatOnMainThread(new ChatThreadAdapter.ChatThread(id, name, lastMessage, timeLast, messagesTotal, hasImage, image));

                }

            } catch (JSONException e) {
                // Both catches show the same snackbar. A JSON error in a later part keeps the rows
                // already posted.
                e.printStackTrace();
                if(ChatOverviewFragment.this.isAdded()) {
                    ((MainActivity) getActivity()).showSnackbarResource(R.string.code_chat_overview_error_loading_chats, 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(ChatOverviewFragment.this.isAdded()) {
                    ((MainActivity) getActivity()).showSnackbarResource(R.string.code_chat_overview_error_loading_chats, 3);
                }
            } finally {
                // Runs on every path inside the try, including the early return on a failed check,
                // so a failed load does not block later ones.
                loading = false;
                if(ChatOverviewFragment.this.isAdded()) {
                    ((MainActivity) getActivity()).setProgressVisible(false);
                }
            }
        }

    }
}
