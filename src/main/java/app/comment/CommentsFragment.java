/*
 * Shows a paged, pull-to-refresh list of comments, taken either from a user or from favourites,
 * and opens a tapped comment inside its joke. onCreateView reads the source and id from the
 * arguments, wires up the RecyclerView and refresh layout, and starts the first load; scrolling
 * near the bottom asks for more. Each load runs on a CommentsLoadThread that posts its results
 * back to the main looper. loadState is shared by the scroll listener and the callbacks: it keeps
 * one load running at a time and stops loading once the server reports the end. Tapping a comment
 * runs a CommentLookupThread to find its joke id before navigating.
 */
package app.comment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import app.api.ApiClient2;
import app.api.JsonPayload;
import app.api.JsonResponse;
import app.api.ListResponse;

import app.core.TitleFragment;

import app.feed.view.FeedAdapter;

import app.image.ImageUtils;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.jokes.model.User;

import app.model.Comment;
import app.model.InfoCard;
import app.model.Item;
import app.model.Joke;

import java.util.ArrayList;

import org.json.JSONException;

import profile.ProfileFragment;

import votes.VoteTask;

public class CommentsFragment extends TitleFragment {
    public CommentSource source;
    public String sourceId;
    public SwipeRefreshLayout refreshLayout;

    /**
     * IDLE lets loadComments start a request; LOADING and END_REACHED make it return at once until
     * refreshComments resets the state.
     */
    public LoadState loadState = LoadState.IDLE;
    public FeedAdapter adapter = new FeedAdapter(new ArrayList<Item>(), new FeedAdapter.ItemListener() {
        @Override
        public void onJokeLongClick(Joke joke) {

        }

        @Override
        public void onCommentClick(Comment comment) {
            openComment(comment);
        }

        @Override
        public void onCommentSelected(Comment comment, int position) {
            openComment(comment);
        }

        @Override
        public void onCommentVote(Comment comment, String vote, final int position) {
            // A vote of "1" counts as positive and any other string as negative; the request runs
            // on its own thread and its listener rewrites the comment at the given adapter
            // position.
            Thread thread = new VoteTask(VoteTask.VoteTarget.COMMENT, comment.getId(), vote.equals("1") ? VoteTask.VoteType.POSITIVE : VoteTask.VoteType.NEGATIVE, getActivity(), new VoteTask.VoteListener() {
                @Override
                public void onSuccess(VoteTask.VoteResponse vote) {
                    // A refused vote carries no counts, so it is shown like a failed request.
                    if (!vote.isSuccess() || !vote.getBoolean("authorized", true)) {
                        onError(null);
                        return;
                    }
                    // Replace our item with the updated vote counts.
                    comment.setLikes(vote.getNewLikes());
                    comment.setDislikes(vote.getNewDislikes());
                    getAdapter().replaceItem(position, comment);
                }

                @Override
                public void onError(Throwable t) {
                    // Both counts show "ERR", so the row makes the failure visible whether it came
                    // from a thrown error or a refused vote.
                    comment.setLikes("ERR");
                    comment.setDislikes("ERR");
                    getAdapter().replaceItem(position, comment);
                }
            });

            thread.start();
        }

        @Override
        public void onJokeVote(Joke joke, String vote, int position) {

        }

        @Override
        public void onJokeSelected(Joke joke, final int position) {

        }

        @Override
        public void onJokeFavouriteClick(Joke joke) {

        }

        @Override
        public void onJokeClick(Joke joke) {

        }

        @Override
        public void onUserClick(User user, Drawable avatar) {
            openUser(user);
        }

        @Override
        public void onUserImageClick(User user, Drawable avatar) {
            ImageUtils.openFullscreenWithDataWarning(getActivity(), user.getFullImageUrl());
        }

        @Override
        public void onJokeShareClick(Joke joke) {

        }
    });

    private void openComment(Comment comment) {
        resolveAndOpenComment(comment);
    }

    /**
     * The source is stored by its API name, so readArguments can turn it back into the enum from
     * the Bundle.
     */
    public static CommentsFragment newInstance(CommentSource source, String id) {
        CommentsFragment newFragment = new CommentsFragment();
        Bundle commentsFragmentArguments = new Bundle();
        commentsFragmentArguments.putString("source", source.getApiName());
        commentsFragmentArguments.putString("sourceID", id);
        newFragment.setArguments(commentsFragmentArguments);
        return newFragment;
    }

    public final void openUser(User user) {
        // The tag is "U" plus the user id, e.g. "U42" for user 42.
        showFragment(ProfileFragment.newInstanceById(user.getId()), "U" + user.getId());
    }

    public final void loadComments() {
        // Without an activity there is no context for the request or the snackbar, so nothing is
        // loaded.
        if (getActivity() == null) {
            return;
        }

        // Only an IDLE state starts a load, so a scroll event during a running load or after the
        // end was reached does nothing.
        if (loadState == LoadState.IDLE) {
            loadState = LoadState.LOADING;
        } else {
            return;
        }

        // The offset counts only comment items, so an end InfoCard in the adapter doesn't shift
        // the position; after two full pages of 15 it is 30.
        CommentsLoadThread thread = new CommentsLoadThread(source, sourceId, adapter.countItemsOfType(Item.TYPE_COMMENT), getActivity(), new LoadCallback() {
            @Override
            public void onStart() {
                getRefreshLayout().setRefreshing(true);
                loadState = LoadState.LOADING;
            }

            @Override
            public void onLoaded(ArrayList<Comment> comments) {
                loadState = LoadState.IDLE;
                getAdapter().addItems(comments);
            }

            @Override
            public void onError(Throwable t) {
                // Resetting to IDLE lets scrolling or the snackbar's retry start another load.
                loadState = LoadState.IDLE;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showActionSnackbarAsync(resolveString(R.string.code_user_comments_loading_failed), 2, resolveString(R.string.code_retry), this::onRetryClick);
                }
            }

            /**
             * Callback when the retry button in the snackbar is clicked.
             *
             * @param view The view.
             */
            private void onRetryClick(View view) {
                // Retry clears the list and starts over from offset 0 instead of retrying the
                // failed page.
                refreshComments();
            }

            @Override
            public void onEnd() {
                // The thread posts the results before the end notice, so onLoaded has already set
                // IDLE when this runs and the card is added; it is skipped only if onEnd arrives
                // while the state is still END_REACHED.
                if (loadState != LoadState.END_REACHED) {
                    getAdapter().addItem(new InfoCard(resolveString(R.string.code_user_comments_end_title), resolveString(R.string.code_user_comments_end_message), null, R.drawable.ic_comment_multiple, null));
                }

                loadState = LoadState.END_REACHED;
            }

            @Override
            public void onRefreshStop() {
                // Posted from the thread's finally block, so the spinner stops after both success
                // and failure.
                getRefreshLayout().setRefreshing(false);
            }
        });

        thread.start();
    }

    private FeedAdapter getAdapter() {
        return adapter;
    }

    public final void resolveAndOpenComment(Comment comment) {
        new CommentLookupThread(comment.getId(), getActivity(), new LookupListener() {
            // The progress dialog is built when the listener is created, on the caller's thread,
            // and is shown only when the lookup thread posts onStart.
            public MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).cancelable(true).progressIndeterminateStyle(true).progress(true, 1).build();

            @Override
            public void onStart() {
                dialog.show();
            }

            @Override
            public void onResolved(String jokeId, String commentId) {
                // If the user cancelled the dialog, no navigation happens; onFinish still
                // dismisses it.
                if (!dialog.isCancelled()) {
                    // Gathers the ids of every Comment in the adapter in display order, skipping
                    // InfoCards, and passes them with the resolved joke id to the pager; the
                    // fragment tag is "SJP" plus the joke id.
                    ArrayList<String> idList = new ArrayList<>(1);
                    for (Item item : getAdapter().getItems()) {
                        if (item instanceof Comment) {
                            idList.add(((Comment) item).getId());
                        }
                    }

                    ((MainActivity) getActivity()).replaceFragment(SingleJokePagerFragment.newInstance(jokeId, idList), "SJP" + jokeId);
                }
            }

            @Override
            public void onError(Throwable t) {
                // A cancelled dialog also suppresses the error dialog.
                if (!dialog.isCancelled()) {
                    if (getActivity() != null) {
                        new MaterialDialog.Builder(getActivity()).title(R.string.code_comment_view_resolving_failed_title).content(R.string.code_comment_view_resolving_failed_message, t.getMessage()).positiveText(R.string.code_ok).cancelable(true).show();
                    }
                }
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        }).start();
    }

    private SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public final void readArguments() {
        if (getArguments() == null) {
            return;
        }

        // A missing source defaults to USER; an unknown name makes fromApiName return null.
        source = CommentSource.fromApiName(getArguments().getString("source", CommentSource.USER.getApiName()));
        sourceId = getArguments().getString("sourceID");
    }

    public final void refreshComments() {
        // Clearing first makes the next offset 0, and forcing IDLE lets the load start even after
        // END_REACHED.
        adapter.clear();
        loadState = LoadState.IDLE;
        loadComments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments();

        View v = inflater.inflate(R.layout.fragment_comment_view, container, false);
        final RecyclerView recycler = v.findViewById(R.id.container);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once fewer than five items remain past the last visible one:
                // with 15 items, last visible index 11 gives 4 and triggers a load, while index 10
                // gives 5 and doesn't.
                if (getAdapter().getItemCount() - ((LinearLayoutManager) recycler.getLayoutManager()).findLastVisibleItemPosition() < 5 && loadState == LoadState.IDLE) {
                    loadComments();
                }
            }
        });
        refreshLayout = v.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this::refreshComments);

        loadComments();

        return v;
    }

    public enum LoadState {
        IDLE,
        LOADING,
        END_REACHED
    }

    public enum CommentSource {
        /**
         * Each constant's API name is both the Bundle value and the page name sent with the
         * request.
         */
        USER("da_get_user_comments"),
        FAVOURITES("da_get_comment_favourites");

        public final String apiName;

        CommentSource(String apiName) {
            this.apiName = apiName;
        }

        /**
         * Searches the constants linearly and returns null when no API name matches, which
         * includes a null value.
         */
        public static CommentSource fromApiName(String value) {
            for (CommentSource source : CommentSource.values()) {
                if (source.getApiName().equals(value)) {
                    return source;
                }
            }

            return null;
        }

        public String getApiName() {
            return apiName;
        }

        @Override
        public String toString() {
            return getApiName();
        }
    }

    /**
     * All callbacks run on the main looper. A successful last page gives onStart, onLoaded, onEnd,
     * onRefreshStop; a failure gives onStart, onError, onRefreshStop.
     */
    public interface LoadCallback {
        void onLoaded(ArrayList<Comment> data);

        void onError(Throwable throwable);

        void onStart();

        void onEnd();

        void onRefreshStop();
    }

    public static class CommentsLoadThread extends Thread {
        public CommentSource source;
        public String sourceId;
        public int offset;
        public Context context;
        public LoadCallback callback;

        public Handler handler = new Handler(Looper.getMainLooper());

        public CommentsLoadThread(CommentSource source, String sourceId, int offset, Context context, LoadCallback callback) {
            this.source = source;
            this.sourceId = sourceId;
            this.offset = offset;
            this.context = context;
            this.callback = callback;

            // Posting from the constructor queues onStart on the main looper before the thread can
            // post anything, so it always runs first.
            handler.post(callback::onStart);
        }

        @Override
        public void run() {
            super.run();

            try {
                ListResponse response = request();
                // An unsuccessful response becomes a RemoteException, so it takes the same error
                // path as network and parse failures.
                if (response.isSuccess()) {
                    ArrayList<Comment> results = new ArrayList<>();
                    for (JsonPayload item : response.getItems()) {
                        // A single comment missing a required field throws JSONException and fails
                        // the whole page; no partial list is posted.
                        results.add(parseComment(item));
                    }

                    handler.post(() -> notifyLoaded(results));

                    // The end notice is posted after the results, so the callback receives the
                    // last page before it learns the end was reached.
                    if (response.getHeader().optBoolean("end", false)) {
                        handler.post(callback::onEnd);
                    }
                } else {
                    throw new RemoteException(String.format("Fetching data failed: %1$s", response.getHeader().optSecureString("error_message", "Unknown error.")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> notifyError(e));
            } finally {
                handler.post(callback::onRefreshStop);
            }
        }

        public final ListResponse request() throws ListResponse.ParseFailure, java.io.IOException {
            // Requests 15 comments starting at position offset; the id parameter is added only
            // when sourceId is not null.
            return new ApiClient2.ClientBuilder(context).addPage(source.getApiName()).setIncludeDefaults(true).addInt("pos", offset).addIfNotNull("id", sourceId).addInt("count", 15).fetchList();
        }

        public final Comment parseComment(JsonPayload item) throws JSONException {
            String commentId = item.getString("id");
            String commentText = item.getSecureString("text");
            String commentLikes = item.getString("likes");
            String commentDislikes = item.getString("dislikes");
            String commentDate = item.optSecureString("timestamp_text", null);
            String userId = item.getString("user_id");
            String userName = item.getSecureString("user_name");
            String userAdmin = item.getString("user_admin");
            // Avatar URLs are read only when user_hasimage is true; otherwise both stay null.
            String userAvatarString = item.optBoolean("user_hasimage", false) ? item.getSecureString("user_image") : null;
            String userAvatarFull = item.optBoolean("user_hasimage", false) ? item.getSecureString("user_image_full") : null;
            User user = new User(userId, userName, userAdmin, null, userAvatarString, userAvatarFull);
            // A missing can_vote counts as false, which gives 2.
            int userVote = item.optBoolean("can_vote", false) ? 0 : 2;
            boolean canDelete = item.optBoolean("can_delete", false);
            boolean editable = item.optBoolean("editable", false);
            // is_favourite defaults to true when absent, unlike the other flags, which default to
            // false.
            boolean faved = item.optBoolean("is_favourite", true);
            return new Comment(commentId, commentText, commentLikes, commentDislikes, null, commentDate, user, 0, userVote, canDelete, editable, faved, false);
        }

        private void notifyLoaded(ArrayList<Comment> results) {
            callback.onLoaded(results);
        }

        private void notifyError(Exception e) {
            callback.onError(e);
        }
    }

    public interface LookupListener {
        void onStart();

        void onResolved(String jokeId, String commentId);

        void onError(Throwable t);

        void onFinish();
    }

    public static class CommentLookupThread extends Thread {
        public String commentId;
        public Context context;
        public LookupListener listener;

        public Handler handler = new Handler(Looper.getMainLooper());

        public CommentLookupThread(String id, Context context, LookupListener listener) {
            this.commentId = id;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();
            // Unlike CommentsLoadThread, onStart is posted from run, so the dialog appears only
            // once the thread is running.
            handler.post(listener::onStart);

            try {
                JsonResponse response = lookup();

                if (response.isSuccess()) {
                    String jokeId = response.getJson().getString("joke_id");
                    handler.post(() -> notifySuccess(jokeId));
                } else {
                    throw new RemoteException(response.getSecureString("error_message", "Parsing error."));
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> notifyFailure(e));
            } finally {
                // onFinish is queued after the success or failure callback, so the dialog is
                // dismissed only after that callback has run.
                handler.post(listener::onFinish);
            }
        }

        public final JsonResponse lookup() throws JsonResponse.ResponseException, java.io.IOException {
            return new ApiClient2.ClientBuilder(context).addPage("da_comment_lookup").setIncludeDefaults(true).addIfNotNull("id", commentId).fetchResult();
        }

        private void notifySuccess(String jokeId) {
            listener.onResolved(jokeId, commentId);
        }

        private void notifyFailure(Exception e) {
            listener.onError(e);
        }
    }
}
