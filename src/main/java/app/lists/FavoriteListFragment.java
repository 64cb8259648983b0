/*
 * Shows, in a paged RecyclerView, either a set of lists (mode 1) or the entries of one list (mode
 * 2). newInstance puts the mode, the id string and a read-only flag into the arguments, and
 * onCreateView reads them back. loadFavorites picks the loader for the mode and wires its row
 * callbacks: some update the shared ItemAdapter, others open fragments through MainActivity. The
 * loading and endReached flags gate endless scrolling, and swipe-to-refresh clears the rows and
 * starts again. The floating button opens a bottom sheet for creating a joke or comment list
 * through EditListDialog, and the view reloads once the list is created.
 */
package app.lists;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kennyc.bottomsheet.BottomSheet;

import de.quatanor.MainActivity;
import de.quatanor.R;

import app.api.ErrorListener;
import app.api.ResultCallback;
import app.comment.SingleJokePagerFragment;
import app.core.ScrollDirectionListener;
import app.favorites.EndListener;
import app.favorites.FavoriteListEntriesLoader;
import app.favorites.FavoriteListsLoader;
import app.list.EndlessScrollListener;
import app.list.EntryDeleteMenu;
import app.list.EntryOptionsMenu;
import app.list.JokeVoteListener;
import app.list.ListCardMenu;
import app.sheet.SheetItem;
import app.sheet.SheetListener;
import app.ui.feed.ItemAdapter;
import profile.ProfileFragment;

import app.model.CommentItem;
import app.model.FavoriteListEntry;
import app.model.FeedItem;
import app.model.ItemType;
import app.model.JokeItem;
import app.model.ListEntry;
import app.model.MessageItem;

import java.util.List;

public class FavoriteListFragment extends app.core.TitleFragment {

    /**
     * The same keys are used for the arguments bundle and in onSaveInstanceState.
     */
    private static final String LIST_MODE = "mode";

    private static final String LIST_DATA = "data";

    private static final String LIST_READONLY = "read_only";

    /**
     * 1 loads lists and 2 loads one list's entries; any other value starts no request.
     */
    public int mode;

    /**
     * In mode 2 this is the id of the list whose entries are shown; in mode 1 it goes to
     * FavoriteListsLoader unchanged. When it is non-empty, the add button is hidden.
     */
    public String data;

    public boolean readOnly;

    public ItemAdapter adapter;

    public SwipeRefreshLayout refreshLayout;

    /**
     * True from the start of a request until its page or error callback runs; it blocks both
     * paging and the initial load.
     */
    public boolean loading = false;

    /**
     * Set when the loader reports the end; reset clears it so paging resumes.
     */
    public boolean endReached = false;

    /**
     * Lists opened this way are not read-only.
     */
    public static FavoriteListFragment newInstance(int mode, String id) {
        return newInstance(mode, id, false);
    }

    public static FavoriteListFragment newInstance(int mode, String id, boolean readOnly) {
        FavoriteListFragment fragment = new FavoriteListFragment();
        Bundle args = new Bundle();
        args.putInt(LIST_MODE, mode);
        args.putString(LIST_DATA, id);
        args.putBoolean(LIST_READONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after EditListDialog creates a list, so the new list shows up after a full reset.
     */
    private void reload(Context context) {
        reset(context);
    }

    private void onJokeRemoved(ListEntry entry, int position) {
        adapter.removeItem(entry);
    }

    /**
     * Votes only change the row's state, so the item is refreshed in place rather than reloaded.
     */
    private void onJokeVoted(JokeItem item, int position) {
        adapter.refreshItem(item);
    }

    private void onJokeChanged(JokeItem item, int position) {
        adapter.refreshItem(item);
    }

    private void openComments(Context context, CommentItem item, int position) {
        openFragment(context, SingleJokePagerFragment.newInstance(item.getComment().getJokeId(), null), "comment");
    }

    private void onCommentDeleted(ListEntry entry, int position) {
        adapter.removeItem(entry);
    }

    private void showError(Throwable throwable) {
        showWarning(throwable.getMessage());
        // Clearing loading lets the next scroll try again; endReached is left unchanged.
        loading = false;
        setRefreshing(false);
    }

    private void showEndReached(Context context) {
        endReached = true;
        // The end message becomes a row of its own, and it disappears only when reset clears the
        // adapter.
        adapter.addItem(new MessageItem(context.getString(R.string.code_lists_end_reached_message)));
    }

    private void openFavoriteList(Context context, FavoriteListEntry entry, int position) {
        // Opens mode 2 for the tapped list, keeps its read-only flag, and uses the tag "FavList"
        // plus the list id.
        openFavoriteListFragment(context, 2, entry.getId(), entry.isReadOnly());
    }

    private void openUserDetails(Context context, FavoriteListEntry list, int position) {
        openFragment(context, ProfileFragment.newInstanceById(list.getUser().getId()), "UserDetails");
    }

    private void onFavoriteRemoved(FavoriteListEntry entry, int position) {
        adapter.removeItem(entry);
    }

    private void onFavoriteMoved(FavoriteListEntry entry, int position) {
        // Replaces the row at the reported position with the updated entry.
        adapter.replaceItem(position, entry);
    }

    private void openJoke(Context context, JokeItem item, int position) {
        openFragment(context, SingleJokePagerFragment.newInstance(item.getJoke().getId(), null), "joke");
    }

    private void onRefresh(LayoutInflater inflater) {
        reset(inflater.getContext());
    }

    private void onFirstPageLoaded(List items) {
        adapter.addItems(items);
        loading = false;
        setRefreshing(false);
    }

    private void onAddClicked(LayoutInflater inflater, View view) {
        showCreateMenu(inflater.getContext());
    }


    /**
     * Does the same as onFirstPageLoaded; reset uses this one for its reload.
     */
    private void onNextPageLoaded(List items) {
        adapter.addItems(items);
        loading = false;
        setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        readArguments();
        // The adapter outlives the view, so returning from the back stack keeps the loaded rows,
        // and the load at the end is skipped.
        if (adapter == null) {
            adapter = new ItemAdapter();
        }
        RecyclerView recyclerView = root.findViewById(R.id.container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        refreshLayout = root.findViewById(R.id.container_container);
        refreshLayout.setOnRefreshListener(() -> onRefresh(inflater));
        // Despite its handler's name, this callback is shared by the initial load and every
        // scroll-triggered page.
        ResultCallback<List<FeedItem>> callback = items -> onFirstPageLoaded(items);
        // loading and endReached keep this from starting a second request while one is running or
        // after the last page.
        // The offset counts every loaded row (jokes and comments alike); the end message is only
        // added once endReached stops paging.
        recyclerView.addOnScrollListener(new EndlessScrollListener(adapter, layoutManager, 10) {
            @Override
            public void onLoadMore() {
                if (!loading && !endReached) {
                    loading = true;
                    // The offset is the current row count. For example, after a first page of 10
                    // rows the next request asks from offset 10.
                    loadFavorites(inflater.getContext(), adapter.getItemCount(), callback);
                }
            }
        });
        FloatingActionButton add = root.findViewById(R.id.add);
        // With data set, the add button stays hidden; otherwise it hides while scrolling down and
        // comes back when scrolling up.
        if (!TextUtils.isEmpty(data)) {
            add.hide();
        } else {
            recyclerView.addOnScrollListener(new ScrollDirectionListener() {
                @Override
                public void onScrolledDown() {
                    add.hide();
                }

                @Override
                public void onScrolledUp() {
                    add.show();
                }
            });
        }
        add.setOnClickListener(view -> onAddClicked(inflater, view));
        // Loads only when there are no rows and no request is running, for example on the first
        // view creation.
        if (adapter.getItemCount() == 0 && !loading) {
            loading = true;
            setRefreshing(true);
            loadFavorites(inflater.getContext(), adapter.getItemCount(), callback);
        }
        return root;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only mode and data are written here; readOnly is not.
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_MODE, mode);
        outState.putString(LIST_DATA, data);
    }

    public final void readArguments() {
        // Without arguments the fields keep their defaults, and mode 0 loads nothing.
        if (getArguments() != null) {
            mode = getArguments().getInt(LIST_MODE);
            data = getArguments().getString(LIST_DATA);
            readOnly = getArguments().getBoolean(LIST_READONLY);
        }
    }

    public final void openFavoriteListFragment(Context context, int mode, String listId,
                                          boolean readOnly) {
        openFragment(context, FavoriteListFragment.newInstance(mode,
                listId,
                readOnly), "FavList" + listId);
    }

    public final void openFragment(Context context, Fragment fragment, String tag) {
        // Navigation works only when the context is MainActivity; otherwise the tap does nothing.
        if (context instanceof MainActivity) {
            ((MainActivity) context).replaceFragment(fragment, tag);
        }
    }

    public final void reset(Context context) {

        // Clearing the rows and endReached and then loading from offset 0 rebuilds the list from
        // scratch. loading is set first, so a scroll event cannot start a parallel request.
        adapter.clearItems();
        endReached = false;
        loading = true;
        loadFavorites(context, 0, items -> onNextPageLoaded(items));
    }

    public final void setRefreshing(boolean enabled) {
        // Needs refreshLayout from onCreateView, so it must not run before the view exists.
        refreshLayout.setRefreshing(enabled);
    }

    public final void showCreateMenu(Context context) {
        // menu item ids: 1 = joke list, 2 = comment list
        new BottomSheet.Builder(context)
                .setTitle(R.string.code_list_dialog_title_create)
                .addMenuItem(new SheetItem(context,
                        1,
                        getString(R.string.code_lists_add_list_type_joke),
                        R.drawable.ic_text))
                .addMenuItem(new SheetItem(context,
                        2,
                        getString(R.string.code_lists_add_list_type_comment),
                        R.drawable.ic_comment_multiple))
                .setListener(new SheetListener() {
                    @Override
                    public void onSelect(BottomSheet bottomSheetMenu, MenuItem menuItem, Object object) {
                        // Jokes is the default; only item id 2 switches to comments.
                        ItemType type = ItemType.TYPE_JOKES;
                        switch (menuItem.getItemId()) {
                            case 2: {
                                type = ItemType.TYPE_COMMENTS;
                            }
                            break;
                        }
                        showCreateDialog(context, type);
                    }

                    @Override
                    public void onShow(BottomSheet bottomSheetMenu, Object object) {
                    }

                    @Override
                    public void onDismiss(BottomSheet bottomSheetMenu, Object object, int i) {
                    }
                })
                .show();

    }

    public final void loadFavorites(Context context, int offset, ResultCallback<List<FeedItem>> callback) {
        // The indicator is turned on for every load; the page callbacks or showError turn it off.
        setRefreshing(true);
        ErrorListener errorListener = throwable -> showError(throwable);
        EndListener endListener = () -> showEndReached(context);
        // mode 2 shows the entries of one list, mode 1 the lists themselves
        switch (mode) {
            case 2: {
                // Entries of list data from the given offset. The two JokeVoteListener instances
                // differ only in the string passed ("1" or "0") and in their adapter callback, and
                // both refresh the row. EntryOptionsMenu receives the read-only flag.
                new FavoriteListEntriesLoader(context,
                        data,
                        offset,
                        (item, position) -> openJoke(context, item, position),
                        new EntryOptionsMenu(context,
                                readOnly,
                                (entry, position) -> onJokeRemoved(entry, position)),
                        new JokeVoteListener(context,
                                "1",
                                (item, position) -> {
                                    onJokeVoted(item, position);
                                }),
                        new JokeVoteListener(context,
                                "0",
                                (item, position) -> {
                                    onJokeChanged(item, position);
                                }),
                        (comment, position) -> {
                            openComments(context, comment, position);
                        },
                        new EntryDeleteMenu(context,
                                (entry, position) -> onCommentDeleted(entry, position)),
                        null,
                        null,
                        errorListener,
                        endListener,
                        callback).start();
                break;
            }
            case 1: {
                // This loader takes no offset, so the offset argument matters only in mode 2.
                // Tapping a list opens its entries, and tapping its user opens the profile.
                new FavoriteListsLoader(context,
                        data,
                        (entry, pos) -> openFavoriteList(context, entry, pos),
                        (entry, pos) -> openUserDetails(context, entry, pos),
                        new ListCardMenu(context,
                                (entry, pos) -> onFavoriteRemoved(entry, pos),
                                (entry, pos) -> onFavoriteMoved(entry, pos)),
                        endListener,
                        errorListener,
                        callback).start();
            }
            break;

            default: {
                break;
            }

        }

    }


    public final void showCreateDialog(Context context, ItemType type) {
        // Without a fragment manager the fragment is not attached, so no dialog is shown.
        if (getFragmentManager() == null) {
            return;
        }
        // The chosen type becomes the new list's type, and a successful create resets this view.
        EditListDialog createDialog = EditListDialog.newCreate(() -> reload(context), type);
        createDialog.show(getFragmentManager(), "CreateListDialog");
    }


}
