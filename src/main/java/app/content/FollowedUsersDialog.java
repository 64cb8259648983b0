/*
 * Lists the followed users fetched from the "da_get_followed_users" page and lets each row open a
 * profile or be dropped from the list. onCreateView builds the list with an empty UserAdapter and
 * starts a FollowedUsersLoader thread. The thread fetches and parses the users away from the main
 * thread, then posts them back through a main-looper Handler into addUsers. Tapping a name calls
 * openUserProfile. The remove button calls followUser, which sends "da_edit_follow" with set 0
 * behind a progress dialog. The adapter field is the state that both paths update.
 */
package app.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonPayload;
import app.api.ListResponse;
import app.api.ResultCallback;
import app.core.ResourceHelper;
import de.quatanor.MainActivity;
import de.quatanor.R;
import com.afollestad.materialdialogs.MaterialDialog;
import profile.ProfileFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class FollowedUsersDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Stays null until onCreateView first runs, which sets it before starting the loader.
     */
    public UserAdapter adapter;

    public interface OnUserClickListener {
        void onClick(FollowedUser user);
    }

    public interface OnRemoveListener {
        void onRemove(FollowedUser user);
    }

    /**
     * The context comes from the inflater that onCreateView captured, not from getContext(), so
     * this works without an attached fragment.
     */
    public static void showError(LayoutInflater inflater, Throwable error) {
        Toast toast = Toast.makeText(inflater.getContext(), error.getMessage(), Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_simple_list, container, false);
        RecyclerView list = view.findViewById(R.id.content);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Both listeners capture this fragment, and UserViewHolder.bind hands each row's
        // FollowedUser to them.
        OnUserClickListener userClick = user -> openUserProfile(user);
        OnRemoveListener removeClick = user -> followUser(user);

        // The adapter is stored before the loader thread starts. Results reach addUsers only
        // through a main-thread post, so they always find the adapter set.
        list.setAdapter(adapter = new UserAdapter(userClick, removeClick));
        (new FollowedUsersLoader(inflater.getContext(), err -> FollowedUsersDialog.showError(inflater, err), this::addUsers)).start();

        return view;
    }

    /**
     * Runs on the main thread, posted by FollowedUsersLoader.postSuccess, and appends after any
     * rows already shown.
     */
    private void addUsers(ArrayList<FollowedUsersDialog.FollowedUser> users) {
        adapter.addUsers(users);
    }

    /**
     * Does nothing unless the host is a MainActivity. The fragment tag is "U" plus the user id, so
     * id 42 gives "U42".
     */
    public final void openUserProfile(FollowedUser user) {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).replaceFragment(
                    ProfileFragment.newInstanceById(user.getUserId()),
                "U" + user.getUserId()
            );
            // Allowing state loss keeps the dismiss from throwing if the host has already saved
            // its state.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Returns early when detached, because both the progress dialog and the request builder need a
     * context. The row stays in the list until the success listener removes it, so a failed call
     * leaves it visible.
     */
    public final void followUser(FollowedUser user) {
        if(getContext() == null) return;

        // An indeterminate spinner that stays open until one of the two listeners below dismisses
        // it.
        MaterialDialog loadingDialog = (new MaterialDialog.Builder(getContext()))
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .show();

        (new ApiClient2.ClientBuilder(getContext()))
                .setIncludeDefaults(true)
                .addPage("da_edit_follow")
                .addIfNotNull("id", user.getUserId())
                .addInt("set", 0)
                .addInt("lookup", 0)
                .setListener(() -> {
                    // Runs only on success. The row is removed after the toast is shown. Once
                    // detached, the host's windows are gone and dismiss would throw.
                    if(getContext() != null) loadingDialog.dismiss();
                    showFollowedToast(user.getUserName());
                    adapter.removeUser(user);
                })
                .setErrorListener(err -> {
                    // The loading dialog is dismissed on failure too, as on success.
                    if(getContext() != null) loadingDialog.dismiss();
                    // showFollowError itself skips the toast when the fragment has been detached.
                    showFollowError(err);
                })
                .executeAsync();
    }

    private void showFollowError(Throwable err) {
        if(getContext() == null) return;
        Toast toast = Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Builds a toast with a green background and bold white text, placed near the top of the
     * screen and carrying the formatted message. Returns without showing anything when detached.
     */
    public final void showFollowedToast(String userName) {
        if(getContext() == null) return;

        Toast toast = Toast.makeText(
                getContext(),
                ResourceHelper.getFormattedString(R.string.code_manage_followed_users_message, userName),
                Toast.LENGTH_SHORT
        );

        // From Android 11 on a text toast has no view of its own: the styled one is set here.
        TextView messageView = new TextView(getContext());
        // This id is what lets the findViewById call below succeed, since findViewById also
        // matches the view itself. Without it, text would be null and setTextColor would throw.
        messageView.setId(android.R.id.message);
        messageView.setText(ResourceHelper.getFormattedString(R.string.code_manage_followed_users_message, userName));
        toast.setView(messageView);

        // The toast is centred horizontally and offset 50 pixels down from the top.
        toast.setGravity(
            Gravity.CENTER_HORIZONTAL | Gravity.TOP, 
            0, 
            50
        );
        // getView() returns the messageView set above, so the green chip becomes the message's own
        // background.
        toast.getView().setBackgroundResource(R.drawable.chip_green);

        TextView text = toast
            .getView()
            .findViewById(android.R.id.message);

        text.setTextColor(Color.WHITE);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        toast.show();
    }

    /**
     * Keeps rows in load order. Each change to users is paired with a matching notify call, so
     * RecyclerView positions stay in step with the list.
     */
    public static class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
        public final OnUserClickListener clickListener;
        public final OnRemoveListener removeListener;
        public final ArrayList<FollowedUser> users;

        public UserAdapter(OnUserClickListener listener, OnRemoveListener remove) {
            users = new ArrayList<>();
            clickListener = listener;
            removeListener = remove;
        }

        public void addUsers(Collection<FollowedUser> newUsers) {
            // start is read before addAll. With 3 rows and 2 new users, start is 3, and rows 3 and
            // 4 are announced as inserted.
            int start = users.size();
            users.addAll(newUsers);
            notifyItemRangeInserted(start, newUsers.size());
        }

        @Override
        public void onBindViewHolder( UserViewHolder holder, int position) {
            holder.bind(users.get(position), clickListener, removeListener);
        }

        @Override
        public UserViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            
            return new UserViewHolder(
                inflater.inflate(
                    R.layout.followed_user_chip,
                    parent,
                    false 
                )
            );
        }

        /**
         * Looks the user up by equals, which FollowedUser does not override, so only the same
         * instance matches. A user already removed gives -1 and nothing changes.
         */
        public void removeUser(FollowedUser user) {
            int index = users.indexOf(user);
            if(index > -1) {
                users.remove(user);
                // The index was taken before removal, so the notification names the row's old
                // position.
                notifyItemRemoved(index);
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * Fetches and parses the list on its own thread, then hands the outcome to the main thread. A
     * run posts either the parsed list or the caught exception, and each post is skipped when its
     * callback is null.
     */
    public static class FollowedUsersLoader extends Thread {
        public ResultCallback<ArrayList<FollowedUser>> successCallback;
        /**
         * Bound to the main looper, so both callbacks run on the UI thread, where the adapter may
         * be touched.
         */
        public Handler mainHandler = new Handler(Looper.getMainLooper());
        public ErrorListener errorCallback;
        public Context context;

        public FollowedUsersLoader(Context context, ErrorListener onError, ResultCallback<ArrayList<FollowedUser>> onSuccess) {
            this.context = context;
            errorCallback = onError;
            successCallback = onSuccess;
        }

        private void notifyError(Throwable err) {
            errorCallback.onError(err);
        }

        private void notifySuccess(ArrayList<FollowedUser> users) {
            successCallback.onResult(users);
        }

        public final ListResponse requestFollowedUsers() throws ListResponse.ParseFailure, IOException {
            return (new ApiClient2.ClientBuilder(context))
                    .setIncludeDefaults(true)
                    .addPage("da_get_followed_users")
                    .fetchList();
        }

        /**
         * Reads user_id and user_admin with getString and user_name with getSecureString. Any
         * JSONException aborts the whole list, and no partial list is posted.
         */
        public final FollowedUser parseUser(JsonPayload data) throws JSONException {
            return new FollowedUser(
                data.getString("user_id"),
                data.getString("user_admin"),
                data.getSecureString("user_name")
            );
        }

        public final void postError(Throwable err) {
            if(errorCallback != null) {
                mainHandler.post(
                        () -> notifyError(err)
                );
            }
        }

        public final void postSuccess(ArrayList<FollowedUser> users) {
            if(successCallback != null) {
                mainHandler.post(
                    () -> notifySuccess(users)
                );
            }
        }

        @Override
        public void run() {
            super.run();

            try {
                ListResponse response = requestFollowedUsers();
                // A response that does not report success becomes a RemoteException. It carries
                // the header's error_message, or "Remote error." when that is absent, and takes
                // the same error path as I/O and parse failures.
                if(!response.isSuccess()) {
                    throw new RemoteException(response.getHeader().optSecureString(
                        "error_message", "Remote error."
                    ));
                }

                ArrayList<FollowedUser> followed = new ArrayList<>();
                for(JsonPayload item : response.getItems()) {
                    followed.add(parseUser(item));
                }
                postSuccess(followed);
            }
            catch(Exception e) {
                e.printStackTrace();
                postError(e);
            }
        }
    }

    /**
     * Holds the three payload strings unchanged. userAdmin sets the row colour through
     * ApiClient.getStateColor.
     */
    public static class FollowedUser {
        public String userAdmin;
        public String userName;
        public String userId;

        public FollowedUser(String id, String admin, String name) {
            userId = id;
            userAdmin = admin;
            userName = name;
        }

        public String getUserAdmin() {
            return userAdmin;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder{
        public View container;
        public TextView nameView;
        public ImageButton removeButton;

        public UserViewHolder( View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            nameView = itemView.findViewById(R.id.user_name);
            removeButton = itemView.findViewById(R.id.remove);
        }

        /**
         * Rows are recycled, so each bind resets the text, colour and both click listeners for the
         * current user. The background is mutated before recolouring so the change stays on this
         * row's drawable. It must be a GradientDrawable, or the cast fails.
         */
        public void bind(FollowedUser user, OnUserClickListener clickListener, OnRemoveListener removeListener) {
            nameView.setText(user.getUserName());
            ((GradientDrawable)container.getBackground().mutate()).setColor(
                ApiClient.getStateColor(user.getUserAdmin())
            );
            nameView.setOnClickListener(
                view -> clickListener.onClick(user)
            );
            removeButton.setOnClickListener(
                view -> removeListener.onRemove(user)
            );
        }
    }
}
