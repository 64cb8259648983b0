/*
 * Shows a paged list of jokes for the chosen feed type. It fetches twenty at a time and appends
 * them to an adapter as the user nears the end of the list. The setters must run before the view
 * is created, because onCreateView tracks the screen and starts the first fetch from feedType and
 * keyword. triggerFetch, the scroll listener, swipe-to-refresh and the load callback all share
 * loadState, which keeps a new fetch from starting while one is loading or after the end is
 * reported. The adapter's actions handle voting, opening a pager over the loaded jokes and
 * restoring the list position when the fragment resumes.
 */
package app.comment;

import app.ui.SearchFragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import votes.VoteTask;

import app.feed.view.JokesAdapter;

import app.model.InfoCard;
import app.model.Item;
import app.model.Joke;

import app.content.CategoryExcludeController;
import app.content.FollowedUsersDialog;

import app.core.AnalyticsTracker;
import app.core.ScrollDirectionListener;
import app.core.TitleFragment;

import z5.ActivityHelper;

public class JokesPreviewFragment extends TitleFragment {

    /**
     * Created only when null, so loaded jokes survive a rebuild of the view, and reused on each
     * later onCreateView.
     */
    private JokesAdapter adapter;
    private String keyword;
    /**
     * Chooses the joke source and the menu. The code handles values 1 to 8, and 0 makes
     * triggerFetch do nothing.
     */
    private int feedType;
    private String sort;
    private String query;
    private boolean hideFab;
    private RecyclerView recyclerView;
    /**
     * Asked to hide or show its own button when the list scrolls down or up; it may be null.
     */
    private SingleJokeFragment.ActionCallback scrollListener;
    /**
     * Adapter position to scroll to on the next onResume; -1 means there is nothing to restore.
     */
    private int pendingScrollPosition = -1;
    /**
     * Starts as IDLE so the first triggerFetch from onCreateView can run.
     */
    private LoadState loadState = LoadState.IDLE;
    private SwipeRefreshLayout swipeRefresh;

    public void setScrollListener(SingleJokeFragment.ActionCallback scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setQuery(String query) {
        this.query = query;
        // The query is also the title, and triggerFetch passes it as the category name.
        setTitle(query);
    }

    private void setRefreshing(boolean enabled) {
        // Posted rather than applied at once, so applyRefreshing runs later and needs swipeRefresh
        // to be set by onCreateView by then.
        postOnUiThread(() -> applyRefreshing(enabled));
    }

    private void applyRefreshing(boolean enabled) {
        swipeRefresh.setRefreshing(enabled);
    }

    public void setFabHidden(boolean hidden) {
        this.hideFab = hidden;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setFeedType(int type) {
        this.feedType = type;
    }

    private void trackScreen() {
        // Logs one list-view event per feedType. Case 5 sends a null item id, and values outside 1
        // to 8 log nothing.
        switch (feedType) {
            case 1:
                AnalyticsTracker.logViewItemList("category", keyword);
                break;
            case 2:
                AnalyticsTracker.logViewItemList("favourites", "fav");
                break;
            case 3:
                AnalyticsTracker.logViewItemList("user", keyword);
                break;
            case 4:
                AnalyticsTracker.logViewItemList("feed", "feed");
                break;
            case 5:
                AnalyticsTracker.logViewItemList("none", null);
                break;
            case 6:
                AnalyticsTracker.logViewItemList("random", "random");
                break;
            case 7:
                AnalyticsTracker.logViewItemList("liked", "liked");
                break;
            case 8:
                AnalyticsTracker.logViewItemList("all", "all");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_jokes_preview, container, false);
        recyclerView = v.findViewById(R.id.frg_jokes_preview_container);
        FloatingActionButton fab = v.findViewById(R.id.frg_jokes_preview_add);
        setFab(fab);
        setHasOptionsMenu(true);
        // Kept from an earlier view if present, so going back to this fragment shows the jokes
        // already loaded instead of an empty list.
        if (adapter == null) {
            adapter = new JokesAdapter(new ArrayList<>(), new AdapterActionListener());
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Drives paging: every scroll event may call triggerFetch, which its loadState guard turns
        // into at most one fetch at a time.
        recyclerView.addOnScrollListener(new LoadMoreScrollListener());
        recyclerView.addOnScrollListener(new FabScrollListener(fab));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));
        fab.setOnClickListener(this::onAddJokeClicked);
        // The FAB is hidden here and also stays hidden when scrolling up, because
        // FabScrollListener checks hideFab too.
        if (hideFab) fab.hide();
        trackScreen();
        if (getActivity() != null) ActivityHelper.apply(getActivity());
        swipeRefresh = v.findViewById(R.id.frg_jokes_preview_refresh);
        // swipeRefresh is assigned before triggerFetch, because the callback's setRefreshing needs
        // it.
        swipeRefresh.setOnRefreshListener(this::resetAndFetch);
        triggerFetch();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes this fragment's menu items while paused; onResume adds them back.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by the pager's page-selected listener, so the list comes back with the last viewed
        // joke at the top. A failed cast or null layout manager is printed and ignored, and the
        // position is cleared in both cases.
        if (pendingScrollPosition != -1) {
            try {
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(pendingScrollPosition, 0);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            pendingScrollPosition = -1;
        }
        // feed (4) and favourites (2) highlight their drawer entries
        if (feedType == 4 && getActivity() != null)
            ((MainActivity) getActivity()).selectDrawerItemAsync(5L);
        else if (feedType == 2 && getActivity() != null)
            ((MainActivity) getActivity()).selectDrawerItemAsync(8L);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean canRefresh() {
        // Types 2 to 7 allow a refresh; 1, 8 and any other value do not.
        switch (feedType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Types 1 and 3 get a search-in-this-list item, 4 gets the followed-users dialog and 8
        // gets the category exclude filter; other types add nothing.
        switch (feedType) {
            case 1: {
                final MenuItem newMenuItem = menu.add(R.string.code_preview_menu_search_here);
                newMenuItem.setVisible(true);
                newMenuItem.setIcon(R.drawable.ic_database_search);
                newMenuItem.setAlphabeticShortcut('s');
                newMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                newMenuItem.setOnMenuItemClickListener(this::onSearchHereClicked);
                break;
            }
            case 3: {
                final MenuItem newMenuItem = menu.add(R.string.code_preview_menu_search_here);
                newMenuItem.setVisible(true);
                newMenuItem.setIcon(R.drawable.ic_database_search);
                newMenuItem.setAlphabeticShortcut('s');
                newMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                newMenuItem.setOnMenuItemClickListener(this::onSearchHereClicked);
                break;
            }
            case 4: {
                final MenuItem newMenuItem = menu.add(R.string.code_preview_menu_manage_following);
                newMenuItem.setVisible(true);
                newMenuItem.setIcon(R.drawable.ic_user_details);
                newMenuItem.setAlphabeticShortcut('L');
                newMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                newMenuItem.setOnMenuItemClickListener(this::onFollowingClicked);
                break;
            }
            case 8: {
                final MenuItem newMenuItem = menu.add(R.string.code_preview_exclude_menu_title);
                newMenuItem.setVisible(true);
                newMenuItem.setIcon(R.drawable.ic_filter_remove);
                newMenuItem.setAlphabeticShortcut('f');
                newMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (newMenuItem.getIcon() != null) {
                    // Tints only the exclude icon white; the other items keep their drawable
                    // colours.
                    newMenuItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                newMenuItem.setOnMenuItemClickListener(this::onExcludeClicked);
                break;
            }
        }
    }

    private boolean onFollowingClicked(MenuItem item) {
        // Without a fragment manager nothing is shown, but the click still counts as handled.
        if (getFragmentManager() != null) {
            FollowedUsersDialog dialog = new FollowedUsersDialog();
            dialog.show(getFragmentManager(), "FollowedUsers");
        }
        return true;
    }

    private boolean onSearchHereClicked(MenuItem item) {
        SearchFragment f = new SearchFragment();
        // Type 1 searches by category and any other type by user. For example, feedType 1 with
        // keyword 42 gives the query !CAT:42!.
        String prefix = feedType == 1 ? "CAT" : "USER";
        f.setQuery("!" + prefix + ":" + keyword + "!");
        showFragment(f, "SEARCH" + keyword);
        return true;
    }

    private boolean onExcludeClicked(MenuItem item) {
        showExcludeDialog();
        return true;
    }

    private void onAddJokeClicked(View view) {
        ((MainActivity) getActivity()).getOrCreateExtras().putString("aj_cat", keyword);
        ((MainActivity) getActivity()).showFragmentByName("AddJokeFragment");
    }

    private void triggerFetch() {
        // Skips the call if a fetch is running or the end was reached; resetAndFetch is the way to
        // clear END_REACHED.
        if (loadState != LoadState.IDLE) return;
        if (feedType == 0) return;
        loadState = LoadState.LOADING;
        List<Joke> lastJokes = new ArrayList<>();
        // The paging offset and the end-of-list message both use adapter.countOf(Item.TYPE_JOKE). The
        // tail of existing jokes is only collected once that count exceeds 2.
        if (adapter.countOf(Item.TYPE_JOKE) > 2) {
            // Walks back over the last 20 adapter slots, skipping negative indexes, and keeps only
            // jokes, newest first. For example, with 25 items it checks indexes 24 down to 5; with
            // 10 items it checks 9 to 0.
            for (int i = adapter.getItems().size() - 1; i > adapter.getItems().size() - 21; i--) {
                if (i < 0) continue;
                if (adapter.getItems().get(i) instanceof Joke) {
                    lastJokes.add((Joke) adapter.getItems().get(i));
                }
            }
        }
        if (getActivity() == null) {
            // Resets to IDLE so a later scroll or refresh can try again once an activity is
            // attached.
            loadState = LoadState.IDLE;
            return;
        }
        // Asks for 20 jokes starting after those already loaded; with 40 jokes in the adapter, the
        // position is 40.
        new JokeFetcher.FetchBuilder(getActivity())
                .setSourceMode(feedType)
                .setItemCount(20)
                .setSorting(sort)
                .setPosition(adapter.countOf(Item.TYPE_JOKE))
                .setCategoryName(query)
                .setCategoryId(keyword)
                .setExistingItems(lastJokes)
                .setCallback(new JokesLoadCallback())
                .execute();
    }

    private void resetAndFetch() {
        // Clearing first makes the offset and the tail of existing jokes start from zero.
        // Resetting to IDLE lets the fetch run even after LOADING or END_REACHED.
        adapter.clear();
        loadState = LoadState.IDLE;
        triggerFetch();
    }

    private void showExcludeDialog() {
        if (getContext() == null) return;
        // Given resetAndFetch to run when it needs the list reloaded from the start.
        new CategoryExcludeController(getContext(), this::resetAndFetch).load();
    }

    /**
     * IDLE lets triggerFetch start; LOADING and END_REACHED make it return without fetching.
     */
    private enum LoadState {
        IDLE,
        LOADING,
        END_REACHED
    }

    /**
     * The fetch reports through onStart, then one of onLoaded, onError or onEnd.
     */
    public interface LoadCallback {
        void onStart();
        void onLoaded(ArrayList<Joke> jokes);
        void onError(Throwable throwable);
        void onEnd();
    }

    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Reads the fragment's own recyclerView field, not the parameter, and assumes a
            // LinearLayoutManager.
            int lastVisiblePosition = ((LinearLayoutManager) JokesPreviewFragment.this
                    .recyclerView.getLayoutManager())
                    .findLastVisibleItemPosition();
            // For example, with 30 items and item 23 last visible, 7 remain, so a fetch starts; at
            // item 22 there are 8, and nothing happens.
            int remainingItems = adapter.getItemCount() - lastVisiblePosition;
            if (remainingItems < 8) triggerFetch();
        }
    }

    private class FabScrollListener extends ScrollDirectionListener {
        private final FloatingActionButton fab;
        FabScrollListener(FloatingActionButton fab) {
            this.fab = fab;
        }
        @Override
        public void onScrolledDown() {
            if (scrollListener != null) scrollListener.onHideButton();
            fab.hide();
        }
        @Override
        public void onScrolledUp() {
            if (scrollListener != null) scrollListener.onShowButton();
            // The FAB comes back only if hideFab is false, while the outer listener is always told
            // to show its button.
            if (!hideFab) fab.show();
        }
    }

    private class JokesLoadCallback implements LoadCallback {
        private void removeItem(int position) {
            adapter.removeItem(position);
        }

        /**
         * Used by the retry card: it removes the card at its position, then resets to IDLE,
         * because onError leaves loadState unchanged and triggerFetch would otherwise return.
         */
        private void removeAndRetry(int position) {
            adapter.removeItem(position);
            loadState = LoadState.IDLE;
            triggerFetch();
        }

        @Override
        public void onStart() {
            setRefreshing(true);
            // Marks LOADING again, since a fetch may also start from elsewhere.
            loadState = LoadState.LOADING;
        }

        @Override
        public void onLoaded(ArrayList<Joke> jokes) {
            setRefreshing(false);
            adapter.addItems(jokes);
            // Back to IDLE only after the jokes are added, so the next scroll measures against the
            // longer list.
            loadState = LoadState.IDLE;
        }

        @Override
        public void onError(Throwable throwable) {
            setRefreshing(false);
            // Replaces paging with an error card whose action retries from the same offset.
            adapter.setInfoCard(new InfoCard(
                    resolveString(R.string.code_error),
                    resolveString(R.string.code_joke_preview_processing_failed),
                    resolveString(R.string.code_retry),
                    R.drawable.ic_flash, this::removeAndRetry));
        }

        @Override
        public void onEnd() {
            // Stops all further paging until resetAndFetch. The message is formatted with the
            // number of jokes now in the adapter.
            loadState = LoadState.END_REACHED;
            adapter.setInfoCard(new InfoCard(
                    resolveString(R.string.code_jokes_preview_end_reached_title),
                    String.format(
                            resolveString(R.string.code_jokes_preview_end_reached_message),
                            adapter.countOf(Item.TYPE_JOKE)
                    ), resolveString(R.string.code_ok),
                    R.drawable.ic_check_all,
                    index -> removeItem(index)));
        }
    }

    private class AdapterActionListener implements JokesAdapter.ActionListener {
        private void setPendingScroll(int position) {
            pendingScrollPosition = position;
        }

        private void applyVoteResult(Joke joke, int position, VoteTask.VoteResponse r) {
            // A refused vote (check false or authorized false) carries no counts, so it is shown like a failed request.
            if (!r.isSuccess() || !r.getBoolean("authorized", true)) {
                applyVoteFailure(joke, position, null);
                return;
            }
            // Takes the new counts from the response and clears the joke's pending vote, then
            // redraws that row.
            joke.setLikes(r.getNewLikes());
            joke.setDislikes(r.getNewDislikes());
            joke.setVote(0);
            adapter.updateItem(position, joke);
        }

        private void applyVoteFailure(Joke joke, int position, Throwable throwable) {
            // A question mark in both counts shows that the real totals are unknown after a
            // failure.
            joke.setLikes("?");
            joke.setDislikes("?");
            joke.setVote(0);
            adapter.updateItem(position, joke);
        }

        @Override
        public void onJokeVote(int position, Joke joke, String type) {
            // Guests are shown a dialog instead of voting; non-guests and non-MainActivity hosts
            // go on to send the vote.
            if (getActivity() != null && getActivity()
                    instanceof MainActivity && ((MainActivity) getActivity()).isGuest()) {
                ((MainActivity) getActivity()).showGuestDialogAsync();
            } else {
                new VoteTask(
                        VoteTask.VoteTarget.JOKE,
                        joke.getId(),
                        VoteTask.VoteType.parse(type),
                        getContext(),
                        r -> applyVoteResult(joke, position, r),
                        throwable -> applyVoteFailure(joke, position, throwable)
                ).start();
            }
        }

        @Override
        public void onOpenPager(int position, int startIndex, Joke joke) {
            // Only jokes are passed to the pager, in adapter order, so info cards are left out of
            // its list.
            ArrayList<Joke> jokes = new ArrayList<>();
            for (Item item : adapter.getItems()) {
                if (item instanceof Joke) jokes.add((Joke) item);
            }
            SingleJokePagerFragment frg = SingleJokePagerFragment.createInstance(
                    feedType, keyword, query, sort, hideFab, jokes, startIndex);
            // More jokes that the pager loads are appended here too, and changes it makes update
            // the matching adapter position, so both lists stay in step.
            frg.setItemListener(new ItemListener<Joke>() {
                @Override
                public void onItemsLoaded(Collection<Joke> itemsLoaded) {
                    adapter.addItems(itemsLoaded);
                }

                @Override
                public void onItemChanged(int position, Joke item) {
                    adapter.updateItem(position, item);
                }
            });
            // The page last selected becomes the scroll target applied when this fragment resumes.
            frg.setPageSelectedListener(this::setPendingScroll);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).replaceFragment(frg, "jPager" + keyword);
            }
        }
    }

}
