/*
 * Lists the account's sessions and lets the user remove them. onCreateView builds a RecyclerView
 * in code, shows a non-cancelable loading dialog and starts FetchSessionsThread. That thread calls
 * "da_get_sessions" and posts either the parsed list or an error message to the main looper. A
 * row's remove button goes from SessionViewHolder.onRemove through the adapter's listener to
 * removeSession, which runs RemoveSessionThread against "da_remove_session" behind a progress
 * dialog and drops the row on success. Server refusals are raised as exceptions inside each
 * thread, so they reach onError along with network failures.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.api.ApiClient2;
import app.api.JsonPayload;
import app.api.JsonResponse;
import app.image.ImageUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public class SessionsDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * The row is later found by the session object itself, so the position argument is not needed
     * for removal.
     */
    private void removeSession(LayoutInflater inflater, SessionsDialogFragment.SessionsAdapter adapter, int position, SessionsDialogFragment.SessionInfo session) {
        final MaterialDialog dialog = new MaterialDialog.Builder(inflater.getContext())
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .build();
        dialog.show();

        new RemoveSessionThread(inflater.getContext(), session, new SessionRemoveCallback() {
            @Override
            public void onSuccess(SessionInfo session) {
                dialog.dismiss();
                // Runs on the main thread, since the thread posts its callbacks through the main
                // looper.
                adapter.removeSession(session);
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                // For a server refusal, the message is either the server's error_message or a
                // "Request failed" line with the response code.
                new MaterialDialog.Builder(inflater.getContext())
                        .content(message)
                        .positiveText(R.string.code_ok).show();
            }
        }).start();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView recyclerView = new RecyclerView(inflater.getContext());

        // A minimum size of 400 by 336 dp, converted to pixels and truncated to int, gives the
        // dialog a size before any rows arrive.
        recyclerView.setMinimumHeight((int) ImageUtils.dpToPx(400.0F, inflater.getContext()));
        recyclerView.setMinimumWidth((int) ImageUtils.dpToPx(336.0F, inflater.getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        // Created with no listener because the listener lambda refers to the adapter, which must
        // exist first; the listener is set on the next line.
        final SessionsDialogFragment.SessionsAdapter adapter = new SessionsDialogFragment.SessionsAdapter(new ArrayList<>(), null);
        adapter.setListener((position, session) -> removeSession(inflater, adapter, position, session));
        recyclerView.setAdapter(adapter);

        // Not cancelable; only the load callbacks below close it.
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(inflater.getContext())
                .progressIndeterminateStyle(true)
                .progress(true, 1)
                .cancelable(false)
                .show();

        new FetchSessionsThread(inflater.getContext(), new SessionsLoadCallback() {
            @Override
            public void onLoaded(ArrayList<SessionInfo> sessions) {
                loadingDialog.dismiss();
                adapter.appendSessions(sessions);
            }

            private void dismissFromDialog(MaterialDialog dialog, DialogAction d) {
                dismissFromThread(SessionsDialogFragment.this);
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();

                // Non-cancelable, so its Cancel button is the only exit, and that button also
                // closes the sessions dialog through dismissFromThread.
                new MaterialDialog.Builder(inflater.getContext())
                        .title(R.string.dialog_sessions_fetching_failed_title)
                        .content(R.string.dialog_sessions_fetching_failed_message, message)
                        .negativeText(R.string.code_cancel)
                        .onNegative((dialog, action) -> dismissFromDialog(dialog, action))
                        .cancelable(false)
                        .show();
            }
        }).start();

        return recyclerView;
    }

    public static void dismissFromThread(SessionsDialogFragment self) {
        self.dismissDialog();
    }

    public final void dismissDialog() {
        // Allowing state loss avoids the exception that dismiss throws once the activity has saved
        // its state, which a late callback could run into.
        dismissAllowingStateLoss();
    }

    /**
     * One row of the list: type picks the icon, and canDelete decides whether the remove button
     * shows.
     */
    public static class SessionInfo {
        public String id;
        public String type;
        public String name;
        public String details;
        public boolean canDelete;

        public SessionInfo(String id, String type, String name, String details, boolean canDelete) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.details = details;
            this.canDelete = canDelete;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDetails() {
            return details;
        }

        public boolean canDelete() {
            return canDelete;
        }
    }

    public interface SessionsLoadCallback {
        void onLoaded(ArrayList<SessionsDialogFragment.SessionInfo> sessions);
        void onError(String message);
    }

    public static class FetchSessionsThread extends Thread {
        public Context context;
        public SessionsLoadCallback callback;
        /**
         * Bound to the main looper at construction, so results reach the callback on the main
         * thread whichever thread built or runs this one.
         */
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        public FetchSessionsThread(Context context, SessionsLoadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        private void notifyLoaded(ArrayList<SessionInfo> sessions) {
            callback.onLoaded(sessions);
        }

        private void notifyError(Exception e) {
            callback.onError(e.getMessage());
        }

        @Override
        public void run() {
            // No Runnable was passed to this Thread, so the base run does nothing.
            super.run();

            try {
                final JsonResponse response = new ApiClient2.ClientBuilder(context)
                        .addPage("da_get_sessions")
                        .fetchResult();

                if (response.isSuccess()) {
                    final ArrayList<SessionInfo> sessions = new ArrayList<>();
                    final JSONArray jsonSessions = response.getJson().getJSONArray("sessions");

                    for (int i = 0; i < jsonSessions.length(); i++){
                        // Each element is re-serialised and wrapped in JsonPayload so it can be
                        // read through that class's getters; details go through getSecureString.
                        final JsonPayload payload = new JsonPayload(jsonSessions.getJSONObject(i).toString());

                        sessions.add(new SessionInfo(
                                payload.getString("session_id"),
                                payload.getString("session_type"),
                                payload.getString("session_name"),
                                payload.getSecureString("session_details"),
                                payload.getBoolean("session_can_delete")
                        ));
                    }

                    // The list is built fully before it is posted, and the thread does not touch
                    // it afterwards.
                    mainHandler.post(() -> notifyLoaded(sessions));
                } else {
                    // A refusal becomes an exception caught just below, so it takes the same error
                    // route as a network failure. With no error_message and a code of 500, the
                    // text is "Request failed: 500".
                    throw new RemoteException(response.getSecureString("error_message", "Request failed: " + response.getCode()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> notifyError(e));
            }
        }
    }

    public interface SessionRemoveCallback {
        void onSuccess(SessionsDialogFragment.SessionInfo session);
        void onError(String message);
    }

    public static class RemoveSessionThread extends Thread {
        public Context context;
        public SessionsDialogFragment.SessionInfo session;
        public SessionRemoveCallback callback;
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        public RemoveSessionThread(Context context, SessionInfo session, SessionRemoveCallback callback) {
            this.context = context;
            this.session = session;
            this.callback = callback;
        }

        private void notifySuccess() {
            callback.onSuccess(session);
        }

        private void notifyError(Exception e) {
            callback.onError(e.getMessage());
        }

        @Override
        public void run() {
            super.run();

            try {
                final JsonResponse response = new ApiClient2.ClientBuilder(context)
                        .addPage("da_remove_session")
                        .addIfNotNull("session_id", session.getId())
                        .fetchResult();

                if (response.isSuccess()) {
                    // The row stays in the list until this success is posted back.
                    mainHandler.post(() -> notifySuccess());
                } else {
                    throw new RemoteException(response.getSecureString("error_message", "Request failed: " + response.getCode()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> notifyError(e));
            }
        }
    }

    public interface SessionRemoveListener {
        void onSessionRemove(int index, SessionsDialogFragment.SessionInfo session);
    }

    public static class SessionsAdapter extends RecyclerView.Adapter<SessionViewHolder> {
        /**
         * The list passed in is used and changed in place, not copied.
         */
        public ArrayList<SessionsDialogFragment.SessionInfo> sessions;
        public SessionRemoveListener listener;

        public SessionsAdapter(ArrayList<SessionInfo> sessions, SessionRemoveListener listener) {
            this.sessions = sessions;
            this.listener = listener;
        }

        public void setListener(SessionRemoveListener listener) {
            this.listener = listener;
        }

        /**
         * Adds after the current rows and notifies only the new range. With 2 rows and 3 new
         * sessions, positions 2 to 4 are announced.
         */
        public final void appendSessions(Collection<SessionInfo> s) {
            final int startAt = sessions.size();
            sessions.addAll(s);
            notifyItemRangeInserted(startAt, s.size());
        }

        public void removeSession(SessionInfo session) {
            try {
                // SessionInfo does not override equals, so indexOf matches this exact object. If
                // the object is absent, the index is -1, remove throws, and the catch below turns
                // the call into a logged no-op.
                final int index = sessions.indexOf(session);
                sessions.remove(index);
                notifyItemRemoved(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onBindViewHolder(SessionsDialogFragment.SessionViewHolder holder, int position) {
            holder.bind(sessions.get(position));
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }

        @Override
        public SessionsDialogFragment.SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder forwards removal to the adapter's listener field as it stands at click
            // time, so a listener set after the holder was created still applies.
            return new SessionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_sessions_item, parent, false)) {
                @Override
                public void onRemove(int index, SessionsDialogFragment.SessionInfo session) {
                    listener.onSessionRemove(index, session);
                }
            };
        }
    }

    /**
     * Holds one row's views; the subclass decides what a remove tap does.
     */
    public static abstract class SessionViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView icon;
        public TextView title;
        public TextView details;
        public AppCompatImageButton removeButton;

        public SessionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.dialog_sessions_item_icon);
            title = itemView.findViewById(R.id.dialog_sessions_item_title);
            removeButton = itemView.findViewById(R.id.dialog_sessions_item_remove);
            details = itemView.findViewById(R.id.dialog_sessions_item_details);
        }

        public abstract void onRemove(int index, SessionsDialogFragment.SessionInfo session);

        public void bind(SessionsDialogFragment.SessionInfo session) {
            // "app" and "web" pick their own icons, and any other type falls back to the question
            // icon.
            switch (session.getType()) {
                case "app":
                    icon.setImageResource(R.drawable.ic_android);
                    break;
                case "web":
                    icon.setImageResource(R.drawable.ic_laptop);
                    break;
                default:
                    icon.setImageResource(R.drawable.ic_question);
            }

            title.setText(session.getName());
            details.setText(session.getDetails());
            // INVISIBLE rather than GONE keeps the button's space, so rows without it stay aligned
            // with the rest.
            removeButton.setVisibility(session.canDelete() ? View.VISIBLE : View.INVISIBLE);
            // Set again on each bind, because recycled holders show different sessions.
            removeButton.setOnClickListener((v) -> onRemoveClicked(session, v));
        }

        private void onRemoveClicked(SessionsDialogFragment.SessionInfo session, View v) {
            // The position is read at click time, since a holder's position changes as rows are
            // removed.
            onRemove(getAdapterPosition(), session);
        }
    }
}
