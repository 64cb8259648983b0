/*
 * Shows one joke as the first row of a RecyclerView, followed by its comments, which are loaded a
 * page at a time from the server; it also handles voting, copying, notifications, reporting,
 * deleting and a moderator switch for comments. onCreateView builds the CommentAdapter once per
 * fragment instance and starts a JokeLoader and a CommentLoader thread. Both threads do network
 * work off the UI thread and hand every view change back through the shared Handler. Comment
 * loaders coordinate through sortOrder, endReached, loading and commentGeneration, and
 * loadComments bumps the generation so a page still in flight is dropped. The pager sets joke,
 * position and the listeners, and joke must be set before onCreateView because the adapter, the
 * loaders and the menu read it.
 */
package app.comment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiClient;
import app.api.ApiClient2;
import app.api.JsonPayload;
import app.api.JsonResponse;
import app.api.ListResponse;
import app.content.ContentActions;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.ResourceHelper;
import app.core.ScrollDirectionListener;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.feed.view.CommentAdapter;
import app.image.ImageUtils;
import app.lists.AddToListDialog;
import app.model.Comment;
import app.model.InfoCard;
import app.model.Item;
import app.model.Joke;
import app.model.ReportInfo;
import app.onboarding.OnboardingHelper;
import app.model.ItemType;
import app.ui.GuestUpgradeFragment;
import app.ui.ReportDialogFragment;
import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.jokes.model.User;
import de.quatanor.jokes.util.AddCommentDialog;
import profile.ProfileFragment;
import votes.VoteTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance owns one joke object that the adapter, the loaders and the menu all read and
 * mutate in place. A change made here is therefore visible to the pager through the same
 * reference, and onItemChanged reports it there.
 */
public class SingleJokeFragment extends Fragment {

    /**
     * The activity this fragment is attached to, under the name the fragment calls it by.
     */

    public static final String TAG = SingleJokeFragment.class.getSimpleName();
    /**
     * Sent as the "sort" parameter of every comment page. loadComments replaces it, and publishing
     * a comment resets it to "3" through loadComments("3").
     */
    public String sortOrder = "3";
    /**
     * Set when the server reports "end" or "no_comments", or when a page fails. While it is set,
     * every new CommentLoader exits at once, until loadComments or the retry action clears it.
     */
    public boolean endReached = false;
    /**
     * True while one CommentLoader is fetching. It is checked and set under the fragment's
     * monitor, so only one page request runs at a time.
     */
    public boolean loading = false;
    /**
     * Incremented by every reset in loadComments. Each loader keeps a copy from its start, and a
     * mismatch later means its page belongs to a list that has since been cleared. It is volatile
     * so loader threads see increments made on the UI thread.
     */
    private volatile int commentGeneration = 0;

    /**
     * Index of this page in the pager, passed back through onItemChanged and onTitleChanged. It
     * stays -1 until setPosition is called.
     */
    public int position = -1;

    public Joke joke;
    public ActionCallback pagingListener;
    public SingleJokePagerFragment.OnItemChangedListener resultListener;

    /**
     * Scrolling down reports onHideButton and scrolling up reports onShowButton to the pager.
     * JokeLoader also calls onShowButton after applying fresh data.
     */
    public interface ActionCallback {

        void onHideButton();

        void onShowButton();

    }

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public CommentAdapter commentAdapter;

    /**
     * Handler() without arguments binds to the looper of the thread that constructs the fragment.
     * Every background thread here posts its UI work through this handler.
     */
    public final Handler handler = new Handler();
    /**
     * Delay in milliseconds before a failed JokeLoader runs again. It grows by 500 per retry and
     * is capped at 7500 when posted, so the delays run 2500, 3000, … and then stay at 7500 from
     * the eleventh retry onward.
     */
    public int retryDelay = 2500;

    public ApiClient api;
    /**
     * Assigned only in onCreateOptionsMenu, so they are null until the menu exists;
     * updateMenuItems checks for that.
     */
    public MenuItem deleteMenuItem, reportMenuItem, commentsMenuItem;

    // Sets the refreshing state on the UI thread.
    public final void postRefreshing(final boolean b) {
        // Loader threads call this, so the spinner change is deferred to the handler's thread
        // instead of touching the view directly.
        handler.post(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(b);
            }

        });
    }

    // Posts an InfoCard to the UI thread.
    public final void postInfoCard(final Item card) {
        // CommentLoader uses this for the end, empty, disabled and error cards, so each card lands
        // after any page of comments posted earlier.
        handler.post(new Runnable() {

            @Override
            public void run() {
                addToAdapter(card);
            }


        });
    }

    private void addToAdapter(Item card) {
        commentAdapter.addItem(card);
    }

    public SingleJokePagerFragment.TitleListener jokeListener;

    public void setJokeListener(SingleJokePagerFragment.TitleListener jokeListener) {
        this.jokeListener = jokeListener;
    }

    public void setJoke(Joke joke) {
        this.joke = joke;
    }

    // Sets the listener for the results.
    public void setResultListener(SingleJokePagerFragment.OnItemChangedListener resultListener) {
        this.resultListener = resultListener;
    }

    // Sets the listener for the interactions with the ViewPager.
    public void setPagingListener(ActionCallback pagingListener) {
        this.pagingListener = pagingListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes the host activity is MainActivity; any other host fails this cast.
        api = ((MainActivity) getActivity()).getApi();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_single_joke, container, false);
        setHasOptionsMenu(true);

        recyclerView = rootView.findViewById(R.id.single_joke_container);

        // Becomes true when the fragment's view is recreated while the instance still holds its
        // adapter. In that case the existing rows are reused and no loader is started again.
        boolean recycler = false;
        if(commentAdapter == null) {
            commentAdapter = new CommentAdapter(new ArrayList<>(), new CommentAdapter.Listener() {
                @Override
                public void onCommentVote(final Comment comment, String type, final int position) {
                    // A vote value of 0 means the item can still be voted on. Both loaders and
                    // clearCommentVote set 2 to block voting, so any nonzero value ends the click
                    // here.
                    if(comment.getVote() != 0 || getContext() == null) {
                        return;
                    }

                    // "1" maps to a positive vote, and every other type string maps to a negative
                    // one.
                    VoteTask.VoteType voteType = type.equals("1") ? VoteTask.VoteType.POSITIVE : VoteTask.VoteType.NEGATIVE;
                    VoteTask task = new VoteTask(VoteTask.VoteTarget.COMMENT, comment.getId(), voteType, getContext(), new VoteTask.VoteListener() {

                        @Override
                        public void onSuccess(VoteTask.VoteResponse result) {
                            // Only successful responses reach handleCommentResponse.
                            if(result.isSuccess()) {
                                handleCommentResponse(result, comment, position);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).showSnackbarLevel(error.getMessage(), 2);
                            }
                        }

                    });

                    task.start();
                }


                @Override
                public void onUserClick(User user, Drawable image) {
                    ((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstance(user), "U" + user.toString());
                }

                @Override
                public void onUserImageClick(User user, Drawable image) {
                    if(user.getImageUrl() != null) {
                        ImageUtils.openFullscreenWithDataWarning(getContext(), user.getFullImageUrl());
                    }
                }

                @Override
                public void onJokeVote(final Joke joke, String type, final int position) {
                    // It is not allowed to change a vote at this point.
                    if(joke.getVote() != 0 || getContext() == null) {
                        return;
                    }

                    VoteTask.VoteType voteType = type.equals("1") ? VoteTask.VoteType.POSITIVE : VoteTask.VoteType.NEGATIVE;
                    VoteTask task = new VoteTask(VoteTask.VoteTarget.JOKE, joke.getId(), voteType, getContext(), new VoteTask.VoteListener() {

                        @Override
                        public void onSuccess(VoteTask.VoteResponse result) {
                            // Every response is passed on, so handleJokeResponse can show the
                            // premium dialog when "authorized" is false.
                            handleJokeResponse(result, joke, position);
                        }

                        @Override
                        public void onError(Throwable error) {
                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).showSnackbarLevel(error.getMessage(), 2);
                            }
                        }

                    });

                    task.start();
                }

                @Override
                public void onCopy(Joke joke) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is the joke id, and the text is the configurable prefix
                        // plus the id. With the default prefix and id 123, the text is
                        // "@joke:123".
                        ClipData clip = ClipData.newPlainText(joke.getId(), Preferences.getString("d_joke_id_prefix", "@joke:") + joke.getId());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), R.string.code_single_joke_copied_message, Toast.LENGTH_SHORT).show();
                    } catch (Exception | AssertionError error) {
                        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }

                @Override
                public void onNotify(Joke joke) {
                    // Guests get the guest dialog instead of the action. The same guard also runs
                    // before add-to-list, move and the comment dialog.
                    if(getActivity() != null && ((MainActivity) getActivity()).isGuest()) {
                        ((MainActivity) getActivity()).showGuestDialogAsync();
                        return;
                    }

                    // Requests the opposite of the current flag. The joke's own flag changes only
                    // after the server confirms, in NotificationToggler.
                    new NotificationToggler(!joke.isNotifications()).start();
                }

                @Override
                public void onAddToList(Joke joke, int position) {
                    if(getActivity() != null && ((MainActivity) getActivity()).isGuest()) {
                        ((MainActivity) getActivity()).showGuestDialogAsync();
                        return;
                    }

                    if(getContext() != null) {
                        new AddToListDialog(getContext(), ItemType.TYPE_JOKES, joke.getId(), ItemType.TYPE_JOKES).loadLists();
                    }
                }

                @Override
                public void onCommentMenu(final Comment comment, final int position) {
                    // The comment menu reports back through this listener. onDeleted drops the
                    // adapter row at the given position, onEdit reopens the comment dialog
                    // prefilled with the comment's text and id, and onAnswer opens it with the
                    // comment's reply prefix.
                    new ContentActions(getContext(), api).showCommentMenu(joke, comment, position, getActivity().getSupportFragmentManager(),
                            new ContentActions.CommentActionListener() {

                        @Override
                        public void onFinished() {
                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).showSnackbarLevel("Operation failed.", 3);
                            }
                        }

                        @Override
                        public void onDeleted(int position) {
                            commentAdapter.removeItem(position);
                        }

                        @Override
                        public void onEdit(Comment comment) {
                            showAddCommentDialog("", comment.getContent(), comment.getId());
                        }

                        @Override
                        public void onAnswer(Comment comment) {
                            if(getActivity() == null) {
                                return;
                            }

                            showAddCommentDialog(comment.getReplyPrefix() == null ? "" : comment.getReplyPrefix(), null, null);
                        }


                    });
                }

                @Override
                public void onReply(Comment comment) {
                    // A null reply prefix becomes an empty one, so the dialog always receives a
                    // string.
                    showAddCommentDialog(comment.getReplyPrefix() == null ? "" : comment.getReplyPrefix(), null, null);
                }

                @Override
                public void onMove(Joke joke) {
                    if(getActivity() != null && ((MainActivity) getActivity()).isGuest()) {
                        ((MainActivity) getActivity()).showGuestDialogAsync();
                        return;
                    }

                    // Outcome is shown only as a snackbar; the joke and list are not reloaded
                    // here.
                    new ContentActions(getActivity(), api).showMoveDialog(joke, new ContentActions.OutcomeListener() {

                        @Override
                        public void onSuccess() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showSnackbarResource(R.string.code_single_joke_move_success, 4);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showSnackbarResource(R.string.code_single_joke_move_fail, 2);
                            }
                        }
                    });
                }

                @Override
                public void onShare(Joke joke) {
                    ContentActions actions = new ContentActions(getActivity(), api);
                    actions.showShareMenu(joke, getActivity());
                }
            });
        } else {
            recycler = true;
        }

        // The layout manager and the scroll listeners are attached on every view creation, because
        // each new RecyclerView starts without them.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(commentAdapter);
        // Paging trigger: when the scroll state changes and fewer than 5 rows follow the last
        // visible position, a page is requested. For example, with 20 items and position 16 last
        // visible, 20 − 16 = 4 < 5 starts a loader. Duplicate starts are turned away by the
        // loader's own synchronized check.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public boolean loadingMore = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int lastCompletePos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

                if(commentAdapter.getItemCount() - lastCompletePos < 5 && !loadingMore && !endReached) {
                    new CommentLoader().start();
                }
            }

        });

        // The direction listener is added only when the pager set pagingListener before the view
        // was created.
        if(pagingListener != null) {
            recyclerView.addOnScrollListener(new ScrollDirectionListener() {

                @Override
                public void onScrolledDown() {
                    pagingListener.onHideButton();
                }

                @Override
                public void onScrolledUp() {
                    pagingListener.onShowButton();
                }

            });
        }

        swipeRefresh = rootView.findViewById(R.id.single_joke_refresh);
        // The colour is ARGB, so the AA alpha gives a partly transparent white behind the refresh
        // spinner.
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#AAFFFFFF"));
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        // On first creation the joke becomes adapter row 0, which is the index updateItem(0, joke)
        // relies on elsewhere. Its author becomes row 1 only when the author has an image. Both
        // loaders then run in parallel.
        if(!recycler) {
            commentAdapter.addItem(joke);
            if(joke != null && joke.getUser() != null && joke.getUser().getImageUrl() != null) {
                commentAdapter.addItem(joke.getUser());
            }

            // Check if the joke has to be updated.
            new JokeLoader().start();

            // Load all associated comments.
            new CommentLoader().start();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_single_joke, menu);
        deleteMenuItem = menu.findItem(R.id.menu_single_joke_delete);
        reportMenuItem = menu.findItem(R.id.menu_single_joke_report);
        // Unlike updateMenuItems, this line dereferences joke without a null check.
        deleteMenuItem.setVisible(joke.canDelete());

        deleteMenuItem.setOnMenuItemClickListener(item -> onDeleteClicked(item));
        reportMenuItem.setOnMenuItemClickListener(item -> onReportClicked(item));

        MenuItem onboardingItem = menu.add(R.string.code_onboarding_menu_label);
        onboardingItem.setIcon(R.drawable.ic_info_variant);
        // The help item sits in the action bar until the user has opened onboarding once. After
        // that the preference flag is set, and the next time the menu is built the item moves to
        // the overflow.
        onboardingItem.setShowAsAction(Preferences.getBoolean("user_onboarding_joke_shown", false) ?
                MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        onboardingItem.setOnMenuItemClickListener(item -> onOnboardingClicked(item));

        // The moderator switch starts hidden and checked; updateMenuItems shows it only to
        // moderators and syncs it with joke.isCommentsEnabled.
        commentsMenuItem = menu.add(R.string.code_single_joke_menu_comments_enabled);
        commentsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        commentsMenuItem.setCheckable(true);
        commentsMenuItem.setVisible(false);
        commentsMenuItem.setChecked(true);
        commentsMenuItem.setOnMenuItemClickListener(item -> toggleCommentsAllowed(item));

        updateMenuItems();
    }

    public final void showMessage(int resource) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showSnackbarResource(resource, 1);
        }
    }

    public final void showPremiumDialog() {
        if(getActivity() != null) {
            GuestUpgradeFragment fragment = new GuestUpgradeFragment();
            fragment.show(getActivity().getSupportFragmentManager(), "GUD");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused this fragment contributes no options menu. onResume adds it back and
        // refreshes visibility from the current joke state.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        updateMenuItems();
    }

    /**
     * Safe to call before the menu exists or without an activity, because each part is skipped
     * when its item, the joke or a MainActivity host is missing.
     */
    public final void updateMenuItems() {
        if(deleteMenuItem != null && joke != null) {
            deleteMenuItem.setVisible(joke.canDelete());
        }

        if(commentsMenuItem != null && joke != null && getActivity() != null && getActivity() instanceof MainActivity) {
            commentsMenuItem.setVisible(((MainActivity) getActivity()).isMod());
            commentsMenuItem.setChecked(joke.isCommentsEnabled());
        }
    }

    /**
     * Clears the list and starts over with the given order. Bumping the generation makes any
     * in-flight loader drop its page, and clearing endReached lets a new loader pass its guard. If
     * a loader is still running, the loader started here returns immediately because loading is
     * true, and the running one restarts the load from its finally block.
     */
    public void loadComments(String order) {
        if(commentAdapter == null) {
            return;
        }

        commentAdapter.reset();
        commentGeneration++;
        sortOrder = order;
        endReached = false;

        new CommentLoader().start();
    }

    /**
     * A missing "authorized" value counts as true, so only an explicit false opens the premium
     * dialog. On success the counts are written into the shared joke, the row is refreshed, and
     * the pager is told using the fragment's pager position rather than the adapter row.
     */
    public final void handleJokeResponse(VoteTask.VoteResponse response, Joke joke, int position) {
        if(!response.getBoolean("authorized", true)) {
            showPremiumDialog();
        }
        else if(response.isSuccess()) {
            joke.setLikes(response.getNewLikes());
            joke.setDislikes(response.getNewDislikes());

            commentAdapter.updateItem(position, joke);

            if(resultListener != null) {
                resultListener.onItemChanged(this.position, joke);
            }

            // Ten seconds after a successful vote, the vote value is set to 2, which blocks any
            // further vote on this joke.
            handler.postDelayed(() -> clearJokeVote(joke, position), 10000);
        }
    }

    public final void handleCommentResponse(VoteTask.VoteResponse response, Comment comment, int position) {
        if(!response.getBoolean("authorized", true)) {
            showPremiumDialog();
        }
        else if(response.isSuccess()) {
            comment.setLikes(response.getNewLikes());
            comment.setDislikes(response.getNewDislikes());
            commentAdapter.updateItem(position, comment);

            // Same ten-second lock as for jokes, applied to the comment's row.
            handler.postDelayed(() -> clearCommentVote(comment, position), 10000);
        }
    }

    // Marks the comment as not votable after a vote.
    private void clearCommentVote(Comment comment, int position) {
        // 2 is also the value both loaders assign when the server reports the item cannot be voted
        // on, so the click handlers treat both cases alike.
        comment.setVote(2);
        commentAdapter.updateItem(position, comment);
    }

    // Marks the joke as not votable after a vote.
    private void clearJokeVote(Joke joke, int position) {
        joke.setVote(2);
        commentAdapter.updateItem(position, joke);
        if(resultListener != null) {
            resultListener.onItemChanged(this.position, joke);
        }
    }

    /**
     * Used by pull-to-refresh and after the comment switch changes. It restarts comments with the
     * current sort and fetches the joke again.
     */
    public final void reloadAll() {
        loadComments(sortOrder);
        new JokeLoader().start();
    }

    /**
     * Fetches the joke from "da_get_joke" and copies the fields into the shared joke object on
     * this background thread. A deleted joke gets an unavailable card, a response without "check"
     * is treated as an error, and any error schedules another attempt for as long as an activity
     * is attached.
     */
    public class JokeLoader extends Thread {

        /**
         * Runs on the handler's thread after the fields are written. It assumes the joke is
         * adapter row 0. Exceptions are printed rather than thrown, so a view torn down in the
         * meantime does not crash the app.
         */
        private void applyJokeData() {
            try {
                if(resultListener != null) {
                    resultListener.onItemChanged(position, joke);
                }

                if(pagingListener != null) {
                    pagingListener.onShowButton();
                }

                commentAdapter.updateItem(0, joke);
                commentAdapter.updateUser(joke.getUser());
                updateMenuItems();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the whole list with the card and disables pull-to-refresh, so reloadAll can no
         * longer be triggered from the gesture; it also hides the pager's button.
         */
        private void showUnavailable(InfoCard card) {
            commentAdapter.clear();
            commentAdapter.addItem(card);
            swipeRefresh.setEnabled(false);
            if(pagingListener != null) {
                pagingListener.onHideButton();
            }
        }

        @Override
        public void run() {
            super.run();

            try {
                ApiClient2.ClientBuilder builder = new ApiClient2.ClientBuilder(getContext())
                        .addPage("da_get_joke")
                        .addIfNotNull("id", joke.getId());

                JsonResponse response = builder.fetchResult();
                // "joke_exists" defaults to true, so only an explicit false shows the card. The
                // title and message are built from the response's unavailable_title and
                // unavailable_message, with string resources passed alongside.
                if(!response.getBoolean("joke_exists", true)) {
                    InfoCard card = new InfoCard(Base64Utils.decodeWithResId(response.getString("unavailable_title", null),
                            R.string.code_single_joke_deleted_title),
                            Base64Utils.decodeWithResId(response.getString("unavailable_message", null),
                                    R.string.code_single_joke_deleted_message),
                            null, R.drawable.ic_post_unavailable, null);

                    handler.post(() -> showUnavailable(card));

                    return;
                }

                // Fields are written here, off the UI thread, into the object the adapter also
                // holds; the row itself is only refreshed later, inside applyJokeData.
                if(response.getBoolean("check", false)) {
                    joke.setLikes(response.getString("joke_likes", joke.getLikes()));
                    joke.setDislikes(response.getString("joke_dislikes", joke.getDislikes()));
                    joke.setFavourite(response.getBoolean("joke_is_favourite", false));
                    joke.setTimestamp(response.getSecureString("joke_timestamp_text", ""));
                    joke.setText(response.getSecureString("joke_text", ""));
                    joke.setCategory(response.getSecureString("joke_category_text", null));
                    joke.setCanDelete(response.getBoolean("joke_can_delete", false));
                    // Maps a true "joke_can_vote" to 0, meaning votable, and false to 2, meaning
                    // blocked, matching the onJokeVote check.
                    joke.setVote(response.getBoolean("joke_can_vote", true) ? 0 : 2);
                    joke.setNotifications(response.getBoolean("joke_notifications", false));
                    joke.setCommentsEnabled(response.getBoolean("comments_enabled", true));
                    joke.setAnonymousMode(response.getJson().optInt("joke_anonymous", 0));
                    joke.setShareLink(response.getSecureString("share_link", null));

                    if(joke.getUser() == null) {
                        joke.setUser(new User());
                    }

                    joke.getUser().setName(response.getSecureString("user_name", null));
                    joke.getUser().setId(response.getString("user_id", ""));
                    // Image URLs stay null unless "user_hasimage" is true; onUserImageClick relies
                    // on that null to ignore taps.
                    joke.getUser().setImageUrl(response.getBoolean("user_hasimage", false) ? response.getSecureString("user_image", null) : null);
                    joke.getUser().setFullImageUrl(response.getBoolean("user_hasimage", false) ? response.getSecureString("user_image_full", null) : null);
                    joke.getUser().setAbout(response.getSecureString("user_about", ""));
                    joke.getUser().setRank(response.getString("user_admin", "0"));

                    if(response.getJson().has("report_text")) {
                        ReportInfo report = new ReportInfo();
                        report.setText(response.getSecureString("report_text", "Invalid data."));
                        // Color.parseColor throws on a malformed value, and that exception sends
                        // the whole load into the retry path.
                        report.setColor(Color.parseColor(response.getString("report_color", "#FFD32F2F")));
                        joke.setReport(report);
                    }

                    // The title callback runs directly on this loader thread, not through the
                    // handler.
                    if(joke.getText() != null && jokeListener != null) {
                        jokeListener.onTitleChanged(position, joke.getText());
                    }

                    handler.post(() -> applyJokeData());
                }
                else {
                    // A response without "check" set to true joins the same catch path as network
                    // errors, so it is retried.
                    throw new Exception("Remote error.");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Once detached, no retry is scheduled, which ends the retry chain.
                if(getActivity() == null) {
                    return;
                }

                // Waits for retryDelay milliseconds, capped at 7500: a delay of 2500 waits 2500,
                // and a delay of 9000 still waits 7500.
                handler.postDelayed(() -> retryLoad(), retryDelay >= 7500 ? 7500 : retryDelay);
            }
        }

        /**
         * Runs on the handler's thread; the longer delay applies to the next failure, not to this
         * start.
         */
        private void retryLoad() {
            new JokeLoader().start();
            retryDelay += 500;
        }

    }

    /**
     * Loads one page of eight comments per run, starting at the adapter's next position. The
     * static comment above the synchronized block describes how concurrent runs and resets are
     * handled.
     */
    public class CommentLoader extends Thread {

        /**
         * Snapshot of commentGeneration taken under the lock at start; every later comparison uses
         * it to detect a reset.
         */
        private int generation;

        /**
         * Runs on the handler's thread, and drops the page if loadComments reset the list after
         * this loader started.
         */
        private void addComments(ArrayList<Comment> comments) {
            if(generation == commentGeneration) {
                commentAdapter.addItems(comments);
            }
        }

        /**
         * Action of the error card, where position is the card's own row. The card is removed
         * first, and endReached, which the error path set, is cleared so the new loader is allowed
         * to run.
         */
        private void retryLoadComments(int position) {
            endReached = false;
            commentAdapter.removeItem(position);
            new CommentLoader().start();
        }

        /**
         * Action of the empty-list card. It builds the mention list from the joke's author
         * followed by each comment author whose id is not yet present, then opens the comment
         * dialog with an empty reply prefix.
         */
        private void showAddCommentFromEmpty(int position) {
            ArrayList<User> users = new ArrayList<>();
            if(joke.getUser() != null) {
                users.add(joke.getUser());
            }

            for(Comment comment : getComments()) {
                boolean added = false;
                for(User user : users) {
                    if(user.getId().equals(comment.getAuthor().getId())) {
                        added = true;
                    }
                }

                if(!added) {
                    users.add(comment.getAuthor());
                }
            }

            AddCommentDialog dialog = new AddCommentDialog();
            dialog.setAnswerTo("");
            dialog.setJokeId(getJokeId());
            dialog.setTitle(ResourceHelper.getString(R.string.code_single_joke_add_comment_title));
            dialog.setUsers(users);
            dialog.setAnonymousMode(joke.getAnonymousMode());
            dialog.setListener(new AddCommentDialog.PublishListener() {

                @Override
                public void onSuccess() {
                    loadComments("3");
                }

                @Override
                public void onFailure(Throwable error) {
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).showSnackbarLevel(error.getMessage(), 2);
                    }
                }

            });

            dialog.show(getFragmentManager(), "ACD" + dialog.hashCode());
        }

        /**
         * The card's action button opens the new-comment dialog through showAddCommentFromEmpty.
         */
        public final void showNoComments() {
            InfoCard card = new InfoCard(ResourceHelper.getString(R.string.code_single_joke_no_comments_title),
                    ResourceHelper.getString(R.string.code_single_joke_no_comments_message),
                    ResourceHelper.getString(R.string.code_single_joke_no_comments_action),
                    R.drawable.ic_comment_text, CommentLoader.this::showAddCommentFromEmpty);

            postInfoCard(card);
        }

        /**
         * This card has no action, so it only informs.
         */
        public final void showCommentsDisabled() {
            InfoCard card = new InfoCard(getString(R.string.code_single_joke_info_comments_disabled_title),
                    getString(R.string.code_single_joke_info_comments_disabled_message),
                    null, R.drawable.ic_message_lock, null);

            postInfoCard(card);
        }

        @Override
        public void run() {
            super.run();

            // loading and endReached are shared by every CommentLoader thread. A loader started
            // while another is running, or after the end is reached, exits here without touching
            // the list. After a reset through loadComments during a running load, the running
            // loader drops its page and starts a new load.
            synchronized (SingleJokeFragment.this) {
                if(endReached || loading) {
                    return;
                }

                loading = true;
                generation = commentGeneration;
            }
            // Shows the spinner; the finally block hides it again on every exit path after this
            // point.
            postRefreshing(true);

            try {
                Context context = getContext();
                // "pos" is the offset the adapter reports and "count" asks for 8 items, so
                // repeated runs walk through the list page by page.
                ApiClient2.ClientBuilder builder = new ApiClient2.ClientBuilder(context)
                        .addPage("da_get_comments")
                        .addIfNotNull("id", joke.getId())
                        .addIfNotNull("sort", sortOrder)
                        .addInt("pos", commentAdapter.getNextPosition())
                        .addInt("count", 8);

                ListResponse response = builder.fetchList();
                // A reset happened during the request. Returning still runs the finally block,
                // which starts a fresh loader for the new list.
                if(generation != commentGeneration) {
                    return;
                }
                // Processing continues after the disabled card, so a response can still set
                // no_comments or end.
                if (!response.getHeader().optBoolean("comments_enabled", true)) {
                    showCommentsDisabled();
                }

                // The empty card ends paging. loading is cleared here and again in the finally
                // block.
                if(response.getHeader().optBoolean("no_comments", false)) {
                    endReached = true;
                    loading = false;
                    showNoComments();
                    return;
                }

                if(response.isSuccess()) {
                    ArrayList<Comment> toAdd = new ArrayList<>();

                    List<JsonPayload> jsonComments = response.getItems();
                    // Missing fields get defaults: "#ERR" for text, counts, timestamp and user
                    // name, "-1" for the user id and "0" for the admin rank.
                    for(JsonPayload commentJson : jsonComments) {
                        String commentId = commentJson.optString("id");
                        String commentText = commentJson.optSecureString("text", "#ERR");
                        String commentLikes = commentJson.optString("likes", "#ERR");
                        String commentDislikes = commentJson.optString("dislikes", "#ERR");
                        String commentAnswerTo = commentJson.optString("answer_to", null);
                        String commentTimeString = commentJson.optSecureString("comment_timestamp_text", "#ERR");

                        String userId = commentJson.optString("user_id", "-1");
                        String userName = commentJson.optSecureString("user_name", "#ERR");
                        String userAdmin = commentJson.optString("user_admin", "0");

                        // Without "user_hasimage" the URLs are null. With it set but a URL
                        // missing, they become an empty string.
                        String userImage = !commentJson.optBoolean("user_hasimage", false) ? null : commentJson.optSecureString("user_image", "");
                        String userImageFull = !commentJson.optBoolean("user_hasimage", false) ? null : commentJson.optSecureString("user_image_full", "");

                        User user = new User(userId, userName, userAdmin, null, userImage, userImageFull);

                        int level = commentJson.optInt("level", 0);
                        // "can_vote" defaults to false, so a comment is votable (0) only when the
                        // server says so; otherwise it is blocked (2).
                        int canVote = commentJson.optBoolean("can_vote", false) ? 0 : 2;

                        boolean canDelete = commentJson.optBoolean("can_delete", false);
                        boolean canEdit = commentJson.optBoolean("editable", false);

                        boolean isFavourite = commentJson.optBoolean("is_favourite", false);
                        // Marked when the comment id appears in the joke's favourite comment ids;
                        // a null id list marks nothing.
                        boolean favouriteMarked = joke.getFavouriteCommentIds() != null
                                && joke.getFavouriteCommentIds().contains(commentJson.optString("id"));

                        Comment comment = new Comment(commentId, commentText, commentLikes, commentDislikes,
                                commentAnswerTo, commentTimeString, user, level, canVote, canDelete, canEdit, isFavourite, favouriteMarked);

                        if(commentJson.has("report_text")) {
                            ReportInfo report = new ReportInfo();
                            report.setText(commentJson.optSecureString("report_text", "Invalid data."));
                            // A malformed colour throws here, and the whole page then ends in the
                            // error card.
                            report.setColor(Color.parseColor(commentJson.optString("report_color", "#FFD32F2F")));
                            comment.setReport(report);
                        }

                        toAdd.add(comment);
                    }

                    // The list is built off the UI thread and added on it. Because the handler
                    // runs posts in order, an end card posted below appears after these comments.
                    handler.post(() -> addComments(toAdd));
                }

                // A page can carry comments and the end flag at once; both are then shown,
                // comments first.
                if(response.getHeader().optBoolean("end", false)) {
                    endReached = true;

                    // Show an info card when the end has been reached.
                    String title = ResourceHelper.getString(R.string.code_joke_no_more_comments_message);
                    String message = ResourceHelper.getString(R.string.code_joke_no_more_comments_description);
                    postInfoCard(new InfoCard(title, message, "", R.drawable.ic_eye, null));
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                // A failure from a list that has since been reset is ignored; the finally block
                // restarts loading.
                if(generation != commentGeneration) {
                    return;
                }
                // endReached stops scroll-triggered retries until the user taps the error card's
                // retry action.
                endReached = true;

                String title = ResourceHelper.getString(R.string.code_error);
                String message = ResourceHelper.getString(R.string.code_single_joke_processing_failed);
                String action = ResourceHelper.getString(R.string.code_retry);
                postInfoCard(new InfoCard(title, message, action, R.drawable.ic_flash, CommentLoader.this::retryLoadComments));
            }
            finally {
                // loading is cleared before the generation check, so the loader restarted after a
                // reset passes the guard in its run.
                loading = false;
                postRefreshing(false);
                if(generation != commentGeneration) {
                    new CommentLoader().start();
                }
            }
        }

    }

    /**
     * Only rows of type TYPE_COMMENT are returned; the joke, the author row and any info cards are
     * skipped.
     */
    public ArrayList<Comment> getComments() {
        ArrayList<Comment> result = new ArrayList<>();
        for(Item item : commentAdapter.getItems()) {
            if(item.getType() == Item.TYPE_COMMENT) {
                result.add((Comment) item);
            }
        }

        return result;
    }

    public String getJokeId() {
        return joke.getId();
    }

    public String getJokeText() {
        return joke.getText();
    }

    /**
     * Opens the comment dialog. answerTo is the reply prefix, while commentText and commentId are
     * filled only when editing and are null for a new comment. The mention list holds the joke's
     * author first, then each comment author whose id is not yet present. After publishing, the
     * list reloads with sort "3".
     */
    public final void showAddCommentDialog(String answerTo, String commentText, String commentId) {
        if(getActivity() != null && ((MainActivity) getActivity()).isGuest()) {
            ((MainActivity) getActivity()).showGuestDialogAsync();
            return;
        }

        ArrayList<User> users = new ArrayList<>();
        if(joke.getUser() != null) {
            users.add(joke.getUser());
        }

        for(Comment comment : getComments()) {
            boolean added = false;
            for(User user : users) {
                if(user.getId().equals(comment.getAuthor().getId())) {
                    added = true;
                }
            }

            if(!added) {
                users.add(comment.getAuthor());
            }
        }

        AddCommentDialog dialog = new AddCommentDialog();
        dialog.setAnswerTo(answerTo);
        dialog.setJokeId(getJokeId());
        dialog.setTitle(ResourceHelper.getString(R.string.code_single_joke_add_comment_title));
        dialog.setUsers(users);
        dialog.setEditedText(commentText);
        dialog.setCommentId(commentId);
        dialog.setAnonymousMode(joke.getAnonymousMode());
        dialog.setListener(new AddCommentDialog.PublishListener() {

            @Override
            public void onSuccess() {
                loadComments("3");
            }

            @Override
            public void onFailure(Throwable error) {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).showSnackbarLevel(error.getMessage(), 2);
                }
            }

        });

        // DialogFragment.show commits a fragment transaction, which throws once the state is
        // saved, so the dialog is skipped when detached or after onSaveInstanceState.
        if(getActivity() != null && !isStateSaved() && getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "ACD" + dialog.hashCode());
        }
    }

    /**
     * Sends the requested notification state off the UI thread. A false result is turned into a
     * RemoteException, so it takes the same path as network errors.
     */
    public class NotificationToggler extends Thread {

        public boolean enabled;

        public NotificationToggler(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Row 0 is the joke, so its notification control redraws with the confirmed state.
         */
        private void applyNotificationState() {
            joke.setNotifications(enabled);
            commentAdapter.updateItem(0, joke);
        }

        @Override
        public void run() {
            super.run();

            try {
                boolean success = api.setJokeNotification(joke.getId(), enabled);
                if(success) {
                    handler.post(() -> applyNotificationState());
                }
                else {
                    throw new RemoteException();
                }
            } catch(Exception e) {
                e.printStackTrace();
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).showSnackbarLevel(ResourceHelper.getString(R.string.code_single_joke_toggle_notifications_failed), 2);
                }
            }
        }

    }

    /**
     * Checkable options-menu items do not toggle themselves, so the check mark is flipped here
     * before the request, and item then reads the new value. The item stays disabled until the
     * request completes.
     */
    private boolean toggleCommentsAllowed(MenuItem item) {
        commentsMenuItem.setChecked(!commentsMenuItem.isChecked());
        commentsMenuItem.setEnabled(false);

        new ApiClient2.ClientBuilder(getActivity())
                .addPage("damod_set_joke_comments_allowed")
                .addIfNotNull("joke_id", joke.getId())
                .addBoolean("comments_allowed", item.isChecked())
                .setListener(() -> onCommentsToggled())
                .setErrorListener(error -> onCommentsToggleFailed(error))
                .setCompleteListener(() -> onCommentsToggleFinished())
                .executeAsync();

        return true;
    }

    private void onCommentsToggled() {
        showMessage(R.string.code_updated_successfully);
    }

    // Reverts the checked state when the update failed.
    private void onCommentsToggleFailed(Throwable error) {
        showMessage(R.string.code_updating_value_failed);
        commentsMenuItem.setChecked(!commentsMenuItem.isChecked());
    }

    /**
     * Runs after both success and failure. reloadAll fetches the joke again, and updateMenuItems
     * then sets the check mark from the server's comments_enabled value.
     */
    private void onCommentsToggleFinished() {
        commentsMenuItem.setEnabled(true);
        reloadAll();
    }

    /**
     * A successful delete leaves the screen through onBackPressed, since the joke no longer
     * exists; a failure only shows a snackbar.
     */
    private void onDeleteConfirmed(MaterialDialog dialog, DialogAction which) {
        new ContentActions(getActivity(), api).deleteJoke(joke, new ContentActions.OutcomeListener() {

            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnackbarResource(R.string.code_single_joke_delete_fail, 1);
                }
            }
        });
    }

    private boolean onDeleteClicked(MenuItem item) {
        if(getActivity() == null) {
            return false;
        }

        // The joke id is formatted into the confirmation text; only the positive button triggers
        // the delete.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.code_single_joke_delete_title)
                .content(String.format(getString(R.string.code_single_joke_delete_message), joke.getId()))
                .positiveText(R.string.code_yes)
                .onPositive((dialog, which) -> onDeleteConfirmed(dialog, which))
                .cancelable(true)
                .show();
        return true;
    }

    /**
     * Report type 1 with the joke id as target; the title is set after show is called.
     */
    private boolean onReportClicked(MenuItem item) {
        ReportDialogFragment dialog = new ReportDialogFragment();
        dialog.setReportType(1);
        dialog.setReportService(api);
        dialog.setTargetId(joke.getId());
        dialog.show(getFragmentManager(), "report" + joke.getId());
        dialog.setTitle(String.format(getString(R.string.code_report_dialog_title), joke.getId()));
        return true;
    }

    /**
     * Sets the flag that moves this item to the overflow the next time the menu is created.
     */
    private boolean onOnboardingClicked(MenuItem item) {
        Preferences.putBoolean("user_onboarding_joke_shown", true);
        OnboardingHelper.showJokeOnboarding((MainActivity) getActivity());
        return true;
    }


    /**
     * Pull-to-refresh reloads both the joke and the comments.
     */
    private void onRefresh() {
        reloadAll();
    }

    /**
     * Used for the pager callbacks; it can be set after creation because it is read only when
     * those callbacks fire.
     */
    public void setPosition(int position) {
        this.position = position;
    }

}
