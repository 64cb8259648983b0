/*
 * Keeps the users that can be mentioned in a local mentionable_users table. MentionSyncThread
 * fetches the list from the API, replaces all stored rows with it, and reports start, success or
 * failure to a MentionCallback on the main thread. loadAll reads the rows back and clearAll
 * empties the table.
 */
package app.model2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import app.api.ApiClient;
import app.core.Base64Utils;
import app.core.Preferences;
import database.DataStore;
import orm.Column;
import orm.Table;

@Table(name = "mentionable_users")
public class MentionableUser {

	public static interface MentionCallback {

		void onStart();
		void onSuccess();
		void onError(String message);
	}

	/**
	 * The handler is bound to the main looper, so the callback methods run on the UI thread while
	 * the network and database work runs on this thread.
	 */
	public static class MentionSyncThread extends Thread {

		public Context context;
		public ApiClient api;
		public MentionCallback callback;

		public Handler handler;

		public MentionSyncThread(Context ctx, ApiClient client, MentionCallback listener) {
			context = ctx;
			api = client;
			callback = listener;

			handler = new Handler(Looper.getMainLooper());
		}

		public final void syncMentionableUsers() throws RemoteException {
			try {
				// The response is a list of "#"-separated Base64 segments. Segment 0 holds a JSON
				// header whose "check" flag must be true, and each later segment holds one user as
				// JSON.
				String[] result = api.postRequest("da_get_mentionable_users").split("#");

				JSONObject first = new JSONObject(Base64Utils.decodeBase64(result[0]));
				if (!first.optBoolean("check", false)) {
					throw new RemoteException("Invalid data.");
				}

				// remove all
				DataStore.getInstance(context).delete(MentionableUser.class).execute();

				// insert all
				ArrayList<MentionableUser> userList = new ArrayList<>();
				// For a response "H#U1#U2" the loop reads indices 1 and 2 and builds two users; a
				// response with only a header builds none.
				for (int i = 1; i < result.length; i++) {
					JSONObject obj = new JSONObject(Base64Utils.decodeBase64(result[i]));

					// user_name and user_image go through Base64Utils.decodeOrDefault, with "#ERR"
					// and null as fallbacks. user_id and user_admin are stored as read, defaulting
					// to "-1" and "0", and user_admin fills the userRank column.
					userList.add(new MentionableUser(Base64Utils.decodeOrDefault(obj.optString("user_name", null), "#ERR"),
						obj.optString("user_id", "-1"),
						obj.optString("user_admin", "0"),
						Base64Utils.decodeOrDefault(obj.optString("user_image", null), null)));
				}

				DataStore.getInstance(context).insert(MentionableUser.class)
					.objects(userList)
					.execute();

			} catch (Exception ex) {
				ex.printStackTrace();
				// Every failure, including the "Invalid data." check, leaves this method as a
				// RemoteException that carries the message, and run turns it into onError.
				throw new RemoteException(ex.getMessage());
			}
		}

		private void notifyStart() {
			callback.onStart();
		}

		private void notifySuccess() {
			callback.onSuccess();
		}

		private void notifyError(RemoteException ex) {
			callback.onError(ex.getMessage());
		}

		@Override
		public void run() {
			try {
				// All the notifications go through the same main-thread handler queue, so onStart
				// is delivered before onSuccess or onError even if the sync finishes first.
				handler.post(this::notifyStart);
				syncMentionableUsers();

				// The sync time is saved only after a sync succeeds.
				Preferences.putLong("app_mentionable_users_time", System.currentTimeMillis());
				handler.post(this::notifySuccess);
			} catch (RemoteException ex) {
				ex.printStackTrace();
				handler.post(() -> notifyError(ex));
			}
		}
	}

	@Column(name = "user_name")
	public String userName;

	@Column(name = "user_id")
	public String userId;

	@Column(name = "user_rank")
	public String userRank;

	@Column(name = "user_image")
	public String userImage;

	public MentionableUser(String userName, String userId, String userRank, String userImage) {
		super();
		this.userName = userName;
		this.userId = userId;
		this.userRank = userRank;
		this.userImage = userImage;
	}

	public MentionableUser() {
		super();
	}

	@Override
	public String toString() {
		return getUserId() + ": " + getUserName();
	}

	public static void clearAll(Context ctx) {
		try {
			DataStore.getInstance(ctx)
				.delete(MentionableUser.class)
				.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// If deleting the rows fails, the whole "quatanor" database is dropped, which
				// takes every other table with it.
				ctx.deleteDatabase("quatanor");
			} catch (Exception orsly) {
				orsly.printStackTrace();
			}
		}
	}

	/**
	 * Never returns null: a null fetch result, an empty table or an exception each give an empty
	 * list.
	 */
	public static ArrayList<MentionableUser> loadAll(Context ctx) {
		ArrayList<MentionableUser> users = new ArrayList<>();

		try {
			MentionableUser[] temp = DataStore.getInstance(ctx)
				.select(MentionableUser.class)
				.fetchAll();
			if (temp != null && temp.length > 0) {
				Collections.addAll(users, temp);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return users;
	}

	public String getUserRank() {
		return userRank;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserImage() {
		return userImage;
	}

	public String getUserName() {
		return userName;
	}
}
