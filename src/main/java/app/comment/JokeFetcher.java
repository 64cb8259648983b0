/*
 * Fetches one page of jokes from a remote list endpoint on a background thread and reports the
 * result to a LoadCallback on the main thread. FetchBuilder fills the private fields and checks
 * them. run() then builds the request, parses each payload into a Joke and drops duplicates and
 * entries without an id. It then posts onStart, onLoaded and possibly onEnd, or onError instead,
 * through a main-looper Handler.
 */
package app.comment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import app.api.ApiClient2;
import app.api.JsonPayload;
import app.api.ListResponse;

import app.core.Preferences;

import org.json.JSONException;

import app.model.Joke;

public class JokeFetcher extends Thread {
	private int sourceMode;
	private int itemCount;
	private int position;
	private String categoryId;
	private String categoryName;
	private String sorting;
	private Collection<Joke> existingItems;
	private Context context;
	private Handler handler;
	private JokesPreviewFragment.LoadCallback callback;

	private JokeFetcher() {
		// The Handler is bound to the main looper, so every callback runs on the UI thread
		// whichever thread created the builder.
		handler = new Handler(Looper.getMainLooper());
	}

	private void notifyStarted() {
		callback.onStart();
	}

	private void notifyItems(ArrayList<Joke> items) {
		callback.onLoaded(items);
	}

	private void notifyEnded() {
		callback.onEnd();
	}

	private void notifyFailed(Exception error) {
		callback.onError(error);
	}

	private ListResponse buildRequest() throws ListResponse.ParseFailure, java.io.IOException {
		// getEndpoint() is evaluated first in this chain, so its mode 6 overrides of categoryId,
		// sorting and position are the values the later pos, cat, id and sort parameters send. The
		// category id is sent under both cat and id.
		return new ApiClient2.ClientBuilder(context).addPage(getEndpoint()).setIncludeDefaults(true).addInt("pos", position).addIfNotNull("cat", categoryId).addIfNotNull("id", categoryId).addIfNotNull("sort", sorting).addInt("count", itemCount).addIfNotNull("cat_filter", getExcludedCategories()).fetchList();
	}

	private String getExcludedCategories() {
		// Joins the excluded categories, each followed by a separator, in the set's iteration
		// order; e.g. {"a","b"} becomes "a;b;".
		Set<String> excluded = Preferences.getStringSet("user_excluded_categories", new androidx.collection.ArraySet<>());
		StringBuilder builder = new StringBuilder();
		for (String cat : excluded) {
			builder.append(cat).append(";");
		}
		return builder.toString();
	}

	@Override
	public void run() {
		super.run();
		// Posts through one Handler keep their order on the main queue, so the callback sees
		// onStart before onLoaded and onEnd.
		handler.post(this::notifyStarted);
		try {
			ListResponse response = buildRequest();
			// An unsuccessful response is turned into an exception so it reaches onError through
			// the catch below.
			if (!response.isSuccess()) throw new RemoteException(response.getHeader().optSecureString("error_message", "Remote service error."));
			ArrayList<Joke> items = new ArrayList<>(response.getItems().size());
			for (JsonPayload item : response.getItems()) {
				Joke joke = parseItem(item);
				// Entries with a null id are skipped, so parseItem's fallback Joke is kept only if
				// its id is non-null.
				if (!isDuplicate(joke) && joke.getId() != null)
					items.add(joke);
			}
			handler.post(() -> notifyItems(items));
			// Only end_reached or an empty raw page ends paging; a page whose entries were all
			// filtered as duplicates does not.
			if(response.getHeader().optBoolean("end_reached", false) || response.getItems().size() == 0) handler.post(this::notifyEnded);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported once through onError, and onLoaded and onEnd are not posted
			// in that case.
			handler.post(() -> notifyFailed(e));
		}
	}


	private String getEndpoint() {
		// Modes 0, 5 and unknown values give an empty endpoint; build() rejects 0 and execute()
		// never starts mode 5.
		switch (sourceMode) {
			case 8:
				return "da_cat_overview";
			case 7:
				return "da_get_liked";
			case 6:
				// Mode 6 always requests the first page with fixed category and sorting values,
				// replacing whatever the builder set.
				categoryId = "-1";
				sorting = "1";
				position = 0;
				return "da_cat_overview";
			case 4: // feed
				return "da_get_followed_users_feed";
			case 3: // user jokes
				return "da_get_user_jokes";
			case 2: // bookmarks
				return "da_get_joke_favourites";
			case 1:
				return "da_cat_overvie" + "w";
			case 0:
			case 5:
			default:
				return "";
		}
	}

	/**
	 * Compares ids against every existing joke, and null existingItems turns filtering off. Each
	 * existing joke needs a non-null id, because equals is called on it.
	 */
	private boolean isDuplicate(Joke item) {
		if (existingItems == null) {
			return false;
		}
		boolean duplicate = false;
		for (Joke other : this.existingItems) {
			if (other.getId().equals(item.getId())) duplicate = true;
		}
		return duplicate;
	}

	private Joke parseItem(JsonPayload itemJson) {
		Joke item;
		try {
			// can_vote true maps to 0 and false to 2, and category_name falls back to the
			// builder's categoryName. A missing required field leads to the catch and an empty
			// Joke.
			item = new Joke(itemJson.getString("id"), itemJson.getSecureString("text"), categoryId, itemJson.optSecureString("category_name", categoryName), itemJson.getString("likes"), itemJson.getString("dislikes"), itemJson.getString("comments"), itemJson.getBoolean("can_vote") ? 0 : 2, itemJson.optBoolean("read_more", false));
		} catch (JSONException e) {
			e.printStackTrace();
			item = new Joke();
		}
		return item;
	}

	public static class FetchBuilder {
		private JokeFetcher worker;

		public FetchBuilder(Context context) {
			worker = new JokeFetcher();
			worker.context = context;
		}

		/**
		 * Requires a non-zero source mode, a positive item count and a callback. It returns the
		 * same JokeFetcher each time, and a Thread can be started only once, so each builder
		 * supports one execute().
		 */
		public JokeFetcher build() {
			if (worker.sourceMode == 0)
				throw new IllegalStateException("Source mode is not set for this instance.");
			if (worker.itemCount <= 0)
				throw new IllegalStateException("Expected item count cannot be negative or 0.");
			if (worker.callback == null) throw new IllegalStateException("No result listener set.");
			return worker;
		}

		public void execute() {
			// Mode 5 returns without starting a thread or calling any callback.
			if (worker.sourceMode == 5) return;
			JokeFetcher jf = build();
			jf.start();
		}

		public FetchBuilder setCategoryId(String categoryId) {
			worker.categoryId = categoryId;
			return this;
		}

		public FetchBuilder setCategoryName(String categoryName) {
			worker.categoryName = categoryName;
			return this;
		}

		public FetchBuilder setItemCount(int itemCount) {
			if (itemCount <= 0)
				throw new IllegalArgumentException("Item count cannot be negative or 0.");
			worker.itemCount = itemCount;
			return this;
		}

		public FetchBuilder setExistingItems(Collection<Joke> items) {
			worker.existingItems = items;
			return this;
		}

		public FetchBuilder setPosition(int position) {
			if (position < 0)
				throw new IllegalArgumentException("Client position cannot be negative.");
			worker.position = position;
			return this;
		}

		public FetchBuilder setCallback(JokesPreviewFragment.LoadCallback callback) {
			worker.callback = callback;
			return this;
		}

		public FetchBuilder setSorting(String sorting) {
			worker.sorting = sorting;
			return this;
		}

		public FetchBuilder setSourceMode(int sourceMode) {
			worker.sourceMode = sourceMode;
			return this;
		}
	}
}
