/*
 * Shows a paged, swipe-to-delete list of server notifications and opens a profile, joke or feed
 * screen when one is tapped. Loader threads (PageLoader and its subclasses) fetch a '#'-separated
 * page of Base64 JSON, build CategoryData rows and post adapter changes back to the UI thread. The
 * shared flags loading, endReached and hasFooter coordinate the scroll listener, pull-to-refresh
 * and the undo path. Read and delete requests run on short-lived threads: a swiped row is removed
 * before the reply, while the read mark waits for it. The list outlives the view, so a non-null
 * notifications field means the adapter is rebuilt over it without a new load.
 */
package app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import de.quatanor.MainActivity;
import de.quatanor.R;

import app.comment.JokesPreviewFragment;
import app.comment.SingleJokePagerFragment;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.ResourceHelper;
import app.core.TitleFragment;
import app.onboarding.OnboardingHelper;
import app.typeface.ColorGenerator;
import app.ui.CategoryData.CategoryEntry;
import profile.ProfileFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getApi, postOnUiThread and resolveString are not declared here and are inherited, while the
 * constructor hands the drawer section label up as the title.
 */
public class NotificationsFragment extends TitleFragment {
    public static final String TAG = NotificationsFragment.class.getSimpleName();

    /**
     * Backing list given to the adapter and kept on the fragment instance, so after the view is
     * rebuilt a non-null value means rows already exist and no initial load starts.
     */
    public ArrayList<CategoryData> notifications;
    /**
     * Recreated in every onActivityCreated; posted lambdas read this field when they run, so they
     * reach whichever adapter is current at that time.
     */
    public NotificationListAdapter adapter;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Set once the server flags the last page or returns no items; it blocks scroll-triggered
     * loads until a refresh or undo resets it.
     */
    public boolean endReached;
    /**
     * True while a PageLoader runs; it is set and cleared under the fragment's monitor so only one
     * loader fetches at a time.
     */
    public boolean loading;
    /**
     * Whether the action row was added for the current list; the scroll listener subtracts it from
     * the offset, and a loader adds the row only while this is false.
     */
    public boolean hasFooter;

    public NotificationsFragment() {
        super(ResourceHelper.getString(R.string.code_main_drawer_section_notifications));
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The onboarding item stays in the toolbar until the user opens it once; after the
        // preference is set it moves to the overflow menu the next time the menu is built.
        MenuItem item = menu.add(R.string.code_onboarding_menu_label);
        item.setIcon(R.drawable.ic_info_variant);

        boolean alreadyShown = Preferences.getBoolean("user_onboarding_notifications_shown", false);
        item.setShowAsAction(alreadyShown ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setOnMenuItemClickListener(this::onOnboardingClicked);
    }

    private boolean onOnboardingClicked(MenuItem menuItem) {
        // Recorded before the onboarding opens so the next onCreateOptionsMenu demotes the item;
        // returning true consumes the click.
        Preferences.putBoolean("user_onboarding_notifications_shown", true);
        OnboardingHelper.showNotificationsOnboarding((MainActivity) getActivity());
        return true;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.setScreen(getActivity(), "NotificationsFragment");

        // Flags are reset only for a fresh fragment; with an existing list they keep their values
        // so paging resumes where it stopped.
        if (notifications == null) {
            endReached = false;
            loading = false;
            hasFooter = false;
        }

        refreshLayout = getView().findViewById(R.id.frg_notifications_refresh);
        RecyclerView recyclerView = getView().findViewById(R.id.frg_notifications_container);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        boolean initialized = true;

        if (notifications == null) {
            notifications = new ArrayList<>();
            initialized = false;
        }

        // The adapter is subclassed inline so its row callbacks (delete-all button, tap, long tap)
        // reach this fragment's snackbar, navigation and dialog code.
        adapter = new NotificationListAdapter(getActivity(), notifications) {
            @Override
            public void onDeleteAll() {
                showRemoveAllSnackbar();
            }

            @Override
            public void onNotificationClick(final CategoryData item) {
                // Rows without entries have no action to open, so tapping them does nothing and
                // they are not marked read.
                if (item.entries == null) return;
                if (item.entries.size() == 0) return;

                // The first entry is the tap action and opens at once on the UI thread; the read
                // flag is sent afterwards on a worker, so navigation doesn't wait for the network.
                openItemAction(0, item);
                new Thread() {
                    /** marks the given $item as read **/
                    private void markRead(CategoryData item) {
                        try {
                            // The item is looked up again because the list may have changed while
                            // the request ran; if the adapter rejects it with
                            // IllegalArgumentException the row is left as is and the error is only
                            // logged.
                            int indexOf = adapter.indexOfItem(item);
                            CategoryData data = adapter.getItems().get(indexOf);
                            data.read = true;
                            adapter.setItem(indexOf, data);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void run() {
                        this.setName("NTF_AMR");
                        try {
                            MainActivity mainActivity = (MainActivity) NotificationsFragment.this.getActivity();
                            // Flags "1","0" are the ones this fragment uses for marking read,
                            // while "0","1" is used for removal.
                            getApi().editNotification(item.id, "1", "0");
                            // refreshNavCounters runs on this worker thread; the local row update
                            // is posted to the UI thread only after the request returned without
                            // throwing.
                            mainActivity.refreshNavCounters();
                            postOnUiThread(() -> markRead(item));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            @Override public void onNotificationLongClick(CategoryData item) {
                showOptionsDialog(item);
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int last = layoutManager.findLastVisibleItemPosition();
                int count = adapter.getItemCount();
                if (hasFooter) count--;
                // Example: 20 notifications plus the action row give an item count of 21, so count
                // becomes 20; with the last visible position at 17, remain is 3, which is below 5,
                // so a PageLoader asks for offset 20.
                int remain = count - last;

                if (remain < 5) {
                    // This unsynchronized check only avoids starting extra threads; PageLoader.run
                    // repeats it under the fragment's monitor before fetching.
                    if (!loading && !endReached) {
                        new PageLoader(count).start();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Swipe to delete: the constructor asks for LEFT only, but getMovementFlags below
        // overrides the flags per row.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is disabled, so rows can't be reordered.
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof NotificationListAdapter.NotificationViewHolder) {

                    // Swipe flags LEFT (4) | RIGHT (8), placed in the swipe byte. Only notification
                    // rows get a non-zero value, so the action row and message rows never move,
                    // and the cast in onSwiped relies on that.
                    return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                }
                return 0;
            }

            @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                // The item is read from the holder before removal, since after removeItem the
                // holder's position no longer maps to it.
                final CategoryData item = ((NotificationListAdapter.NotificationViewHolder) viewHolder).getItem();
                // The row disappears at once; the server call follows on a worker, and only an
                // exception puts the item back.
                adapter.removeItem(viewHolder.getAdapterPosition());
                new Thread() {
                    /** removes the first item of the adapter list **/
                    private void removeTop() {
                        adapter.removeItem(0);
                    }

                    private void restoreItem(CategoryData item) {
                        adapter.addItem(item);
                    }

                    @Override
                    public void run() {
                        this.setName("ITH_RM");
                        // Prepares a looper on this worker thread before the server and snackbar
                        // calls below run on it.
                        Looper.prepare();
                        try {
                            // Flags "0","1" request removal of this one notification; the reply is
                            // parsed as plain JSON, unlike the Base64 page data, and only its
                            // error text is decoded.
                            String rawResult = getApi().editNotification(item.id, "0", "1");
                            JSONObject obj = new JSONObject(rawResult);
                            boolean b = obj.optBoolean("check", false);
                            // A reply whose check is false or missing only shows the server's
                            // message, decoded or replaced by a fallback text; the row stays
                            // removed locally.
                            if (!b) {
                                if (getActivity() != null) {
                                    String err = Base64Utils.decodeOrDefault(obj.optString("error_message", null), ResourceHelper.getString(R.string.code_notifications_snack_request_failed));
                                    ((MainActivity) getActivity()).showSnackbarLevel(err, 2);
                                }
                            } else {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).refreshNavCounters();
                                }
                                // remove the first row when at most one notification is left and an action row exists
                                if (adapter.countOfType(1) <= 1 && adapter.countOfType(2) > 0) {
                                    postOnUiThread(this::removeTop);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The restore is posted to the UI thread and goes through addItem, the
                            // same call the loaders use to add rows.
                            postOnUiThread(() -> restoreItem(item));
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showSnackbarResource(R.string.code_notifications_snack_remove_error, 2);
                            }
                        }
                    }
                }.start();

            }
        }).attachToRecyclerView(recyclerView);

        // Only a fresh list triggers the first load from offset 0; InitialLoadTask clears any rows
        // before the page is added.
        if (!initialized) {
            hasFooter = false;
            endReached = false;
            new InitialLoadTask(this, 0).start();
        }
        refreshLayout.setOnRefreshListener(this::refresh);

    }

    @Override public void onStart() {
        // Highlights the drawer entry with id 3 every time the fragment becomes visible.
        super.onStart();
        ((MainActivity) getActivity()).selectDrawerItemAsync(3L);
    }

    @Override public void onResume() {
        super.onResume();
        // The options menu with the onboarding item is contributed only while resumed and
        // withdrawn again in onPause.
        this.setHasOptionsMenu(true);
    }

    @Override public void onPause() {
        super.onPause();
        this.setHasOptionsMenu(false);
    }

    /**
     * removes the existing message items and shows a single message: $message
     *
     * @param message the message to show
     */
    private void showInfoItem(String message) {
        // Must run on the UI thread because it changes the adapter; worker threads reach it
        // through showInfoMessage.
        adapter.removeMessageItems();
        CategoryData data = new CategoryData();
        // type is the row type: 1 is a notification, 2 the action row and 3 a message row.
        data.type = 3;
        data.messageText = message;
        adapter.addItem(data);
    }


    /**
     * asks the server for any new items. If some items are found, they will be added to the bottom of
     * this adapter
     */
    public class PageLoader extends Thread {
        /**
         * Number of notification rows already loaded, sent to the server as the page offset.
         */
        public int offset;

        public PageLoader(int offset) {
            this.offset = offset;
        }

        /**
         * called on the loader thread after the page has been fetched and before it is parsed.
         * default implementation does nothing. This method may be
         * overridden to run some code before the items are added
         */
        public void onBeforeLoad() {

        }

        @Override public void run() {
            super.run();
            // Check and set under the fragment's monitor: of two loaders started together only the
            // first proceeds, and the other returns before the try, so only the first one's
            // finally block clears loading.
            synchronized (NotificationsFragment.this) {
                if (loading || endReached) return;
                loading = true;
            }

            JSONObject obj;
            String results;

            try {
                // The spinner is posted before the network call; the finally block posts its
                // removal on every path that ends the load.
                postRefreshing(true);
                results = getApi().getNotifications(String.valueOf(offset));
                // Example: a reply of the form "S#A#B" splits into three parts, the status object
                // S and two items, so count below is 2.
                String[] items = results.split("#"); // items[0] holds the encoded status object, the rest are the encoded items

                ArrayList<CategoryData> data = new ArrayList<>();
                // Runs after the fetch, so a failed request leaves the current rows in place;
                // subclasses clear the list here, and their clear is posted before the rows added
                // below.
                onBeforeLoad();
                obj = new JSONObject(Base64Utils.decodeBase64(items[0]));

                // A false or missing check counts as failure and shows the server's error at
                // snackbar level 3; nothing is added and endReached stays unchanged.
                if (!obj.optBoolean("check", false)) {
                    if (getActivity() != null) {
                        String message = Base64Utils.decodeOrDefault(obj.optString("error_message", null), getString(R.string.code_notifications_error_processing_data));
                        ((MainActivity) getActivity()).showSnackbarLevel(message, 3);
                    }
                } else {
                    int count = items.length - 1;

                    // A successful reply with no items ends paging; this return still runs the
                    // finally block, which hides the spinner and clears loading.
                    if (count <= 0) {
                        /* no items exist: show a message and mark the end as reached */
                        showInfoMessage(NotificationsFragment.this.getString(R.string.code_notifications_no_notifications));
                        NotificationsFragment.this.endReached = true;
                        return;
                    }

                    // button captions for the action row and the items
                    final String smButtonSeenAll = Base64Utils.decodeBase64(obj.optString("button_seen_all", ""));
                    final String smButtonDeleteAll = Base64Utils.decodeBase64(obj.optString("button_delete_all"));
                    final String smButtonSeen = Base64Utils.decodeBase64(obj.optString("button_seen", ""));
                    final String smButtonDelete = Base64Utils.decodeBase64(obj.optString("button_delete"));

                    // hasFooter is set on this thread right away while the row itself is added
                    // later on the UI thread, so later pages skip it even before it appears.
                    if (!hasFooter) {
                        postOnUiThread(() -> addActionRow(smButtonSeenAll, smButtonDeleteAll)); // add the action row to the adapter
                        hasFooter = true;
                    }

                    for (int i = 1; i < items.length; i++) {
                        JSONObject itemObj = new JSONObject(Base64Utils.decodeBase64(items[i]));
                        CategoryData cn = new CategoryData();
                        cn.type = 1;
                        cn.id = itemObj.optString("id", "0");
                        cn.title = Base64Utils.decodeBase64(itemObj.optString("title", ""));
                        cn.text = Base64Utils.decodeBase64(itemObj.optString("text", ""));
                        cn.read = itemObj.optBoolean("read", false);
                        // Without an indicator field a color is derived from the item, after its
                        // title and text are set: the ColorGenerator value is masked to 24 bits
                        // and formatted, so 0xFF3366CC becomes "#3366CC", which parseColor turns
                        // back into an opaque color.
                        String smRgb = itemObj.optString("indicator", String.format("#%06X", (ColorGenerator.DEFAULT.getColor(cn) & 0xffffff)));
                        cn.indicatorColor = Color.parseColor(smRgb);
                        cn.seenButtonText = smButtonSeen;
                        cn.deleteButtonText = smButtonDelete;

                        ArrayList<String> smObjTags = new ArrayList<>();
                        // The ids of new items are handed to the single-joke screen when that
                        // entry opens; values that can't be read fall back to "-1".
                        JSONArray ja = itemObj.optJSONArray("notification_new_items");
                        if (ja != null) {
                            if (ja.length() > 0) {
                                for (int j = 0; j < ja.length(); j++) {
                                    smObjTags.add(ja.optString(j, "-1"));
                                }
                            }
                        }
                        cn.newItemIds = smObjTags;
                        List<CategoryEntry> entries = new ArrayList<>();
                        try {
                            // options is required: getJSONArray throws when it is absent, and the
                            // catch below drops only this item while the rest of the page still
                            // loads.
                            JSONArray array = itemObj.getJSONArray("options");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject o = array.getJSONObject(j);
                                CategoryEntry e = new CategoryEntry();
                                e.setType(o.optInt("type", 0));
                                // A missing or undecodable caption shows as "#ERR" instead of
                                // dropping the item.
                                e.setName(Base64Utils.decodeOrDefault(o.optString("caption", null), "#ERR"));
                                e.setTarget(o.optString("data"));
                                entries.add(e);
                            }
                            cn.entries = entries;
                            data.add(cn);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // All parsed rows are added in one posted batch after the loop.
                    postOnUiThread(() -> addItems(data));

                    // The last page also shows a message row and stops further scroll-triggered
                    // loads.
                    if (obj.optBoolean("end", false)) {
                        NotificationsFragment.this.endReached = true;
                        String noMoreMessages = NotificationsFragment.this.resolveString(R.string.code_notifications_no_more_notifications);
                        showInfoMessage(noMoreMessages);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Network or parse errors replace any message row with the error text; rows
                // already posted stay in the list.
                showInfoMessage(NotificationsFragment.this.resolveString(R.string.code_notifications_error_message));
            } finally {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setProgressVisible(false);
                }
                postRefreshing(false);
                // loading is cleared last, after the spinner removal is posted, so the scroll
                // listener can start the next page only once this one is finished.
                synchronized (NotificationsFragment.this) {
                    loading = false;
                }
            }

        }

        /**
         * Action row (type 2) holding the mark-all and delete-all captions from the status object.
         */
        private void addActionRow(String smButtonSeenAll, String smButtonDeleteAll) {
            CategoryData data = new CategoryData();
            data.type = 2;
            data.seenButtonText = smButtonSeenAll;
            data.deleteButtonText = smButtonDeleteAll;
            adapter.addItem(data);
        }

        private void addItems(ArrayList data) {
            adapter.addAll(data);
        }
    }


    /**
     * Pull-to-refresh loader, started by refresh() from offset 0.
     */
    public class RefreshTask extends PageLoader {

        public RefreshTask(NotificationsFragment ref, int offset) {
            super(offset);
        }

        /**
         * The list is cleared and the flags reset only after the fetch, so the old rows stay on
         * screen while the request runs. The flags were already reset in refresh(); this resets
         * them again on the loader thread before the page is parsed.
         */
        @Override public void onBeforeLoad() {
            hasFooter = false;
            endReached = false;
            postOnUiThread(() -> {
                adapter.clearItems();
            });

        }
    }

    /**
     * First load for a fresh list; it clears the adapter before the page rows are added but leaves
     * the flags as onActivityCreated set them.
     */
    public class InitialLoadTask extends PageLoader {

        public InitialLoadTask(NotificationsFragment ref, int offset) {
            super(offset);
        }

        @Override public void onBeforeLoad() {
            postOnUiThread(() -> adapter.clearItems());
        }
    }


    /**
     * shows a snackbar message with an undo-button
     */
    public final void showRemoveAllSnackbar() {
        // Everything here runs on the UI thread: rows are cleared and the empty message shown at
        // once, while the server delete waits for the snackbar to go away.
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clearItems();
                showInfoMessage(getString(R.string.code_notifications_no_notifications));
                View view = getView();

                if (view == null) return;

                Snackbar snackbar = Snackbar.make(view, R.string.code_notification_snack_removed_all, Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(getResources().getColor(R.color.orange_500));
                // this::restoreAll refers to the enclosing Runnable's method below, not to the
                // fragment.
                snackbar.setAction(R.string.code_notifications_snack_action_undo, this::restoreAll);
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        // Only a dismissal other than the undo action, such as a timeout or swipe,
                        // sends the delete-all request; after undo nothing reaches the server.
                        if (event != DISMISS_EVENT_ACTION) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // editNotifications with "0","1" applies the removal flags
                                        // to all notifications in one request.
                                        String rawResult = getApi().editNotifications("0", "1");
                                        JSONObject obj = new JSONObject(rawResult);

                                        boolean b = obj.optBoolean("check", false);
                                        if (!b) {
                                            if (getActivity() != null) {
                                                String err = Base64Utils.decodeOrDefault(obj.optString("error_message", null), ResourceHelper.getString(R.string.code_notifications_snack_delete_failed));
                                                ((MainActivity) getActivity()).showSnackbarLevel(err, 2);
                                            }
                                        } else {
                                            if (getActivity() != null) {
                                                ((MainActivity) getActivity()).refreshNavCounters();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (getActivity() != null) {
                                            ((MainActivity) getActivity()).showSnackbarResource(R.string.code_notifications_snack_delete_failed, 2);
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                });
                snackbar.show();
            }

            private void restoreAll(View v) {
                // Undo reloads from offset 0 with all flags reset, so the list is rebuilt from the
                // server rather than from the cleared rows.
                endReached = false;
                loading = false;
                hasFooter = false;
                new PageLoader(0) {
                    @Override
                    public void onBeforeLoad() {
                        postOnUiThread(() -> {
                            adapter.clearItems();
                        });
                    }
                }.start();
            }
        });
    }

    private void refresh() {
        // A pull while a page is loading is ignored; the spinner is then stopped by that running
        // load's finally block.
        if (!loading) {
            hasFooter = false;
            endReached = false;
            new RefreshTask(this, 0).start();
        }
    }


    public final void showOptionsDialog(final CategoryData item) {
        // Tapping an entry both opens it and marks the notification read; position indexes
        // item.entries because the list is filled in the same order.
        MaterialSimpleListAdapter list = new MaterialSimpleListAdapter((dialog, position, listItem) -> markItemRead(item, dialog, position, listItem));
        for (int i = 0; i < item.entries.size(); i++) {
            CategoryEntry entry = item.entries.get(i);
            //noinspection ConstantConditions
            MaterialSimpleListItem.Builder itemBuilder = new MaterialSimpleListItem.Builder(getActivity());
            itemBuilder.content(entry.getName());
            itemBuilder.backgroundColorAttr(R.attr.bg_secondary);
            // Type 0 and any unknown type share the dots icon; types 1 to 3 match the screens
            // openItemAction opens.
            switch (entry.getType()) {
                case 0:
                default:
                    itemBuilder.icon(R.drawable.ic_dots);
                    break;
                case 1:
                    itemBuilder.icon(R.drawable.ic_profile);
                    break;
                case 2:
                    itemBuilder.icon(R.drawable.ic_joke);
                    break;
                case 3:
                    itemBuilder.icon(R.drawable.ic_list);
                    break;
            }
            list.add(itemBuilder.build());
        }
        // The positive button marks the notification read without opening any entry.
        if (getActivity() != null) {
            new MaterialDialog.Builder(getActivity())
                    .title("Notification #" + item.id)
                    .positiveText("Gelesen").onPositive((dialog, action) -> markItemReadOrWarn(item, dialog, action))
                    .adapter(list, null).show();
        }
    }


    /**
     * Marks read without navigation; unlike markItemRead it shows a snackbar when the request
     * throws.
     */
    private void markItemReadOrWarn(final CategoryData item, final MaterialDialog dialog, DialogAction dialogAction) {
        dialog.cancel();
        new Thread() {
            /** marks $item as read in list. This call expects $item not to change **/
            private void markRead(CategoryData result) {
                try {
                    int indexOf = adapter.indexOfItem(result);
                    CategoryData data = adapter.getItems().get(indexOf);
                    data.read = true;
                    adapter.setItem(indexOf, data);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void run() {
                try {
                    getApi().editNotification(item.id, "1", "0");
                    // The row update is posted only after the request returned without throwing;
                    // the server reply itself is not inspected.
                    postOnUiThread(() -> markRead(item));
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).refreshNavCounters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showSnackbarResource(R.string.code_notifications_snack_read_all_failed, 2);
                    }
                }
            }
        }.start();
    }

    private void markItemRead(final CategoryData item, final MaterialDialog dialog, int position, MaterialSimpleListItem listItem) {
        // The chosen entry opens before the dialog closes and before the request; a failing
        // request is only logged, with no snackbar.
        openItemAction(position, item);
        dialog.cancel();
        new Thread() {
            /** marks $item as read in list. This call expects $item not to change **/
            private void markRead(CategoryData result) {
                try {
                    int indexOf = adapter.indexOfItem(result);
                    CategoryData data = adapter.getItems().get(indexOf);
                    data.read = true;
                    adapter.setItem(indexOf, data);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void run() {
                try {
                    getApi().editNotification(item.id, "1", "0");
                    postOnUiThread(() -> markRead(item));
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).refreshNavCounters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }.start();
    }

    /**
     * Overrides the TitleFragment hook to report this screen as refreshable.
     */
    @Override public boolean canRefresh() {
        return true;
    }

    public final void showInfoMessage(String message) {
        // Wraps showInfoItem in a UI-thread post so loader threads can call it.
        postOnUiThread(() -> showInfoItem(message));

    }

    private void setRefreshing(boolean refreshing) {
        // Touches the view, so it must run on the UI thread; loaders go through postRefreshing.
        refreshLayout.setRefreshing(refreshing);
    }

    public final void postRefreshing(boolean refreshing) {
        postOnUiThread(() -> setRefreshing(refreshing));
    }

    public final void openItemAction(int i, CategoryData item) {
        // i indexes item.entries: a row tap passes 0 and the dialog passes the chosen position;
        // the target is the id or keyword the opened screen uses.
        String what = item.entries.get(i).getTarget();
        Fragment fragment;


        switch (item.entries.get(i).getType()) {
            case 1: // UserProfile
                // Each screen is added with a tag made of a prefix plus the target, so target "42"
                // gives "U42" here and "SJ42" or "UF42" below.
                fragment = ProfileFragment.newInstanceById(what);
                ((MainActivity) getActivity()).replaceFragment(fragment, "U" + what);
                break;
            case 2: // Single Joke
                fragment = SingleJokePagerFragment.newInstance(what, item.newItemIds);
                ((MainActivity) getActivity()).replaceFragment(fragment, "SJ" + what);
                break;
            case 3: // UserFeed
                JokesPreviewFragment frg = new JokesPreviewFragment();
                frg.setKeyword(what);
                frg.setFabHidden(true);
                // The feed opens filtered by the target keyword, with feed type 3, sort "3" and
                // its floating button hidden.
                frg.setFeedType(3);
                frg.setSort("3");
                ((MainActivity) getActivity()).replaceFragment(frg, "UF" + what);
                break;
            // Unknown entry types open nothing and only show a snackbar.
            default:
                ((MainActivity) getActivity()).showSnackbarResource(R.string.code_notifications_snack_action_failed, 2);
                break;
        }


    }

}
