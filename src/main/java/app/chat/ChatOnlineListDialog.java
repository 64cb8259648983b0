/*
 * Shows, in a dialog, the users currently online in one chat room. onCreateView builds the list
 * with an empty adapter and starts an OnlineListLoader thread. The loader fetches the room's data
 * through the activity's API, parses it, and hands the title and each user to the main thread
 * through the handler created in onCreateView. setRoomId has to be called before the view is
 * created, since the loader reads roomId as soon as it starts. A failed check or any exception
 * shows an error dialog and closes this dialog.
 */
package app.chat;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.core.Base64Utils;
import app.image.ImageUtils;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatOnlineListDialog extends DialogFragment {

    /**
     * The activity this fragment is attached to, under the name the fragment calls it by.
     */

    public static final String TAG = ChatOnlineListDialog.class.getSimpleName();

    public TextView titleView;
    public OnlineUserAdapter adapter;
    public String roomId;
    public Handler handler;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.chat_online_list_dialog, container, false);

        // Created before the loader is started below, so the loader never posts to a null handler.
        // Because it is built here, on the main thread, it uses that thread's looper and every
        // posted Runnable runs there.
        handler = new Handler();

        RecyclerView list = v.findViewById(R.id.old_list);
        list.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // The list starts empty and grows by one row for each user the loader posts.
        // OnlineListAdapter supplies the tap behavior.
        adapter = new OnlineListAdapter(this, new ArrayList<OnlineUser>());
        list.setAdapter(adapter);

        titleView = (TextView) v.findViewById(R.id.old_title);

        // The API call blocks, so loading runs off the main thread and every result comes back
        // through handler.
        new OnlineListLoader().start();

        return v;
    }

    /**
     * Called from the loader thread. The adapter is only touched inside the posted Runnable, on
     * the main thread.
     */
    public final void addUserOnMainThread(final OnlineUser user) {
        handler.post(() -> ChatOnlineListDialog.this.addUserToList(user));
    }

    private void addUserToList(OnlineUser user) {
        adapter.addUser(user);
    }

    /**
     * Posted because the loader calls this from its own thread and views may only change on the
     * main thread. The loader posts the title before any user, and the handler runs posts in
     * order.
     */
    public void updateTitle(final String title) {
        handler.post(()-> ChatOnlineListDialog.this.setTitleText(title));
    }

    private void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * Holds one parsed user. admin stays the raw string the server sent; ApiClient.getStateColor
     * turns it into a name color when a row is bound.
     */
    public static class OnlineUser {

        public String userName;
        public String admin;
        public String status;
        public String userId;

        public String getAdmin() {
            return admin;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getStatus() {
            return status;
        }

        public void setAdmin(String admin) {
            this.admin = admin;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setHasImage(boolean hasImage) {
        }

        public void setImage(String image) {
        }

    }

    /**
     * Appends users as they arrive and binds each one to an OnlineUserHolder. Rows created here
     * forward taps to onUserSelected.
     */
    public class OnlineUserAdapter extends RecyclerView.Adapter<OnlineUserHolder> {

        public ArrayList<OnlineUser> users;

        public OnlineUserAdapter(ArrayList<OnlineUser> users) {
            this.users = users;
        }

        /**
         * Notifies only the new last position, so existing rows are not rebound. Must run on the
         * main thread; addUserOnMainThread ensures that for loader results.
         */
        public void addUser(OnlineUser user) {
            this.users.add(user);
            this.notifyItemInserted(this.users.size() - 1);
        }

        @Override
        public void onBindViewHolder(OnlineUserHolder holder, int position) {
            holder.bind(this.users.get(position));
        }

        @Override
        public OnlineUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The anonymous holder links a row's tap to this adapter, since the holder itself
            // keeps no reference to it.
            return new OnlineUserHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_online_list_item, parent, false)) {
                @Override
                public void onItemClick(String userId) {
                    super.onItemClick(userId);
                    OnlineUserAdapter.this.onUserSelected(userId);
                }
            };
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * OnlineListAdapter overrides this. The base body throws a NullPointerException, so any
         * other subclass whose rows can be tapped must override it too.
         */
        public void onUserSelected(String userId) {
            throw null;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the one layout inflated in onCreateViewHolder.
            return 0;
        }
    }

    public class OnlineUserHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public ImageView avatar;
        public TextView nameView;
        public TextView statusView;

        public OnlineUserHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.oli_container);
            avatar = (ImageView) itemView.findViewById(R.id.oli_image);
            nameView = (TextView) itemView.findViewById(R.id.oli_user);
            statusView = (TextView) itemView.findViewById(R.id.oli_status);
        }

        private void onClickUser(OnlineUser user, View view) {
            onItemClick(user.getUserId());
        }

        /**
         * The click listener is set again on every bind because holders are reused for other
         * users. A listener from an earlier bind would act on the wrong user.
         */
        public void bind(final OnlineUser user) {
            nameView.setText(user.getUserName());
            nameView.setTextColor(ApiClient.getStateColor(user.getAdmin()));

            statusView.setText(user.getStatus());
            avatar.setImageDrawable(ImageUtils.createAvatarDrawable(user.getUserName()));

            layout.setOnClickListener((view)-> this.onClickUser(user, view));
        }

        /**
         * Empty hook. The holder created in OnlineUserAdapter.onCreateViewHolder overrides it to
         * reach onUserSelected.
         */
        public void onItemClick(String userId) {
        }
    }

    public class OnlineListLoader extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // getActivity() is null if the dialog was detached before this runs. The resulting
                // exception lands in the catch below, whose posted steps check isAdded before
                // touching the dialog.
                String rawData = ((MainActivity) getActivity()).getApi().getChatOnlineList(roomId);

                // first part is the status object, every further part is one user
                String[] parts = rawData.split("#");

                // If the status part cannot be decoded, ApiClient.ERROR_JSON is parsed instead, so
                // parsing always has a string to work on.
                JSONObject json = new JSONObject(Base64Utils.decodeOrDefault(parts[0],
                        ApiClient.ERROR_JSON));

                if (json.optBoolean("check", false)) {
                    // A missing or undecodable title shows "#ERR" instead of failing the whole
                    // load.
                    updateTitle(Base64Utils.decodeOrDefault(json.optString("chat_title", null), "#ERR"));

                    // Part 0 is the status, so users start at index 1. For "S#A#B" the loop runs
                    // for i = 1 and 2 and adds two users; a reply with no user parts leaves the
                    // list empty.
                    for (int i = 1; i < parts.length; i++) {
                        // A part that is not valid JSON throws and ends the loop in the catch
                        // below. Users already posted stay in the list.
                        JSONObject user = new JSONObject(Base64Utils.decodeBase64(parts[i]));

                        OnlineUser onlineUser = new OnlineUser();
                        onlineUser.setUserName(Base64Utils.decodeOrDefault(user.optString("user_name", null), "#ERR"));
                        // A missing admin value or id falls back to "0", while the name and status
                        // fall back to "#ERR".
                        onlineUser.setAdmin(user.optString("user_admin", "0"));
                        onlineUser.setUserId(user.optString("user_id", "0"));
                        onlineUser.setStatus(Base64Utils.decodeOrDefault(user.optString("user_status", null), "#ERR"));
                        onlineUser.setHasImage(user.optBoolean("user_has_image", false));
                        onlineUser.setImage(Base64Utils.decodeBase64(user.optString("user_image")));

                        addUserOnMainThread(onlineUser);
                    }

                } else {
                    // The check failed, so the error is shown and the dialog is closed. The posted
                    // method checks isAdded itself.
                    handler.post(() -> showErrorAndDismiss());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Both steps are posted, so the error dialog is built before this dialog is
                // dismissed. Each checks isAdded because the dialog may be gone by the time they
                // run.
                handler.post(()-> showError());
                // Posted like the other paths, as dismiss must run on the main thread.
                handler.post(() -> {
                    if (isAdded()) {
                        dismiss();
                    }
                });
            }
        }

        /**
         * Returns early when the fragment is no longer attached, since getActivity would then give
         * no activity for the builder.
         */
        private void showErrorAndDismiss() {
            if(!isAdded()) {
                return;
            }

            new MaterialDialog.Builder(getActivity())
                    .title("Fehler")
                    .content("Die Liste der Nutzer konnte nicht abgerufen oder verarbeitet werden.\n" +
                            "Stelle sicher dass dein Gerät über eine aktive Internetverbindung verfügt und versuche es erneut.")
                    .positiveText(R.string.code_ok)
                    .cancelable(true)
                    .show();

            dismiss();
        }

        /**
         * Shows the same message as showErrorAndDismiss but leaves the dialog open. The catch path
         * in run posts the dismiss separately.
         */
        private void showError() {
            if(!isAdded()) {
                return;
            }

            new MaterialDialog.Builder(getActivity())
                    .title("Fehler")
                    .content("Die Liste der Nutzer konnte nicht abgerufen oder verarbeitet werden.\n" +
                            "Stelle sicher dass dein Gerät über eine aktive Internetverbindung verfügt und versuche es erneut.")
                    .positiveText(R.string.code_ok)
                    .cancelable(true)
                    .show();
        }
    }
}
