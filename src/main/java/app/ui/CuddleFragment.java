/*
 * Shows a scrolling list of cuddle requests, personal stats with a chart and a limit message, and
 * global pair stats, all filled by a background loader thread. onActivityCreated builds the
 * RecyclerView around cuddleItems and starts a load unless the cooldown since lastRefresh has not
 * yet passed, and pull-to-refresh applies the same test. CuddleLoader.run makes up to three API
 * calls in turn: requests, then personal stats, then global stats. Each answer is made of
 * '#'-separated Base64 segments, and the first segment is a JSON status object. Rows are built on
 * the loader thread and posted to the UI thread, and the volatile loading flag keeps a second
 * loader from running at the same time.
 */
package app.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cache.CuddleChartCache;
import app.cache.CuddleStatsCache;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.core.TitleFragment;
import app.model2.CuddleHistory;
import app.model2.CuddleStats;
import app.onboarding.OnboardingHelper;
import app.sponsoring.PagerActionMessage;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuddleFragment extends TitleFragment {

    public static final String TAG = CuddleFragment.class.getSimpleName();

    /**
     * Read from remote config once, when the class loads. Both onActivityCreated and
     * onRefreshRequested start a load only when more than this many milliseconds have passed since
     * lastRefresh. Example: with 30000 and a refresh 10 s ago, 10000 > 30000 is false, so the
     * refresh is refused.
     */
    public static final int COOLDOWN_MILLIS = (int) RemoteConfigHelper.getRemoteLong("cuddle_cooldown");

    /**
     * Kept when the view is recreated on the same fragment instance, so its rows are handed to the
     * new adapter when the cooldown blocks a new load.
     */
    public ArrayList<CuddleItem> cuddleItems;
    public CuddleAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Checked and set inside a block synchronized on the fragment at the start of each load, and
     * cleared in that load's finally block. It is volatile so the loader threads see each other's
     * writes.
     */
    public volatile boolean loading;
    /**
     * Wall-clock time of the last load that got through every step. It stays 0 until then, so a
     * fresh fragment passes the cooldown test, and a failed load never sets it.
     */
    public long lastRefresh;
    public CuddleStatsCache globalStats;
    public CuddleChartCache personalStats;
    /**
     * Number of personal stat entries asked of the server. The extend action raises it up to the
     * server's max_count, and the compact action puts it back to the remote default.
     */
    public long itemCount = RemoteConfigHelper.getRemoteLong("cuddle_default_item_count");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader reads and writes cached chart points and global stats through these two
        // caches. Both are rebuilt each time the activity is created.
        this.globalStats = new CuddleStatsCache(this.getActivity());
        this.personalStats = new CuddleChartCache(this.getActivity());
        AnalyticsTracker.setScreen(getActivity(), "CuddleFragment");
        RecyclerView recyclerView = this.getView().findViewById(R.id.frg_cuddle_recycler);
        this.refreshLayout = this.getView().findViewById(R.id.frg_cuddle_refresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        if (this.cuddleItems == null) {
            this.cuddleItems = new ArrayList<>();
        }
        // A new adapter is built on every view creation. The loaders reach it through getAdapter
        // at the moment they run, so they work on the current one.
        recyclerView.setAdapter(this.adapter = new CuddleAdapter(this.getActivity(), this.cuddleItems, true));
        this.refreshLayout.setOnRefreshListener(this::onRefreshRequested);
        // Within the cooldown no load starts, and the list keeps whatever cuddleItems already
        // holds.
        if ((System.currentTimeMillis() - this.lastRefresh) > COOLDOWN_MILLIS) {
            new InitialLoader(this).start();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem onboarding = menu.add(R.string.code_onboarding_menu_label);
        onboarding.setIcon(R.drawable.ic_info_variant);
        // Shown as an action until the user has opened the onboarding once. After that it moves to
        // the overflow the next time the menu is built.
        onboarding.setShowAsAction(Preferences.getBoolean("user_onboarding_cuddle_shown", false) ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        onboarding.setOnMenuItemClickListener(this::onOnboardingClicked);
    }

    private boolean onOnboardingClicked(MenuItem item) {
        // Marks the onboarding as seen before showing it, which demotes the menu item on the next
        // menu build.
        Preferences.putBoolean("user_onboarding_cuddle_shown", true);
        OnboardingHelper.showCuddleOnboarding((MainActivity) getActivity());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cuddle, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The options menu exists only while the fragment is resumed, and onResume turns it back
        // on.
        this.setHasOptionsMenu(false);
        // refreshLayout is assigned only in onActivityCreated, so it can still be null here.
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
            this.refreshLayout.destroyDrawingCache();
            this.refreshLayout.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getActivity is null when the fragment is not attached, and the drawer selection is
        // skipped then.
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).selectDrawerItemAsync(4);
        }
    }

    @Override
    public boolean canRefresh() {
        return true;
    }

    private void insertItem(CuddleItem item) {
        this.adapter.addItem(item);
    }

    /**
     * Uses the same cooldown test as onActivityCreated. A refused refresh shows a warning and
     * stops the spinner the pull gesture started, but only while the fragment is attached.
     */
    private void onRefreshRequested() {
        if ((System.currentTimeMillis() - this.lastRefresh) > COOLDOWN_MILLIS) {
            new RefreshLoader(this).start();
        } else if (this.isAdded()) {
            showWarningRes(R.string.code_cuddle_snack_cool_down);
            this.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Background thread that fills the list. It is an inner class so each loader belongs to one
     * fragment, and subclasses in other files create it with fragment.super(). run calls
     * notifyAdapterChanged once, after the request call returns and before any row of this load is
     * posted.
     */
    public class CuddleLoader extends Thread {

        @Override
        public void run() {
            super.run();
            // The check and the set happen under the fragment's monitor, so two loaders started
            // together cannot both pass. The losing loader returns before the try, touching
            // neither the spinner, the list nor the flag.
            synchronized (CuddleFragment.this) {
                if (isLoading(CuddleFragment.this)) {
                    return;
                }
                setLoading(CuddleFragment.this, true);
            }
            updateRefreshing(CuddleFragment.this, true);
            boolean errorShown = false;
            try {
                // Segment 0 is a Base64 JSON status object, and each later segment is one Base64
                // JSON request. An exception in this call ends the load before the list is
                // cleared.
                String[] requests = CuddleFragment.this.getApi().getCuddleRequests().split("#");
                this.notifyAdapterChanged();

                JSONObject requestResponse = new JSONObject(Base64Utils.decodeBase64(requests[0]));
                // Request rows appear only when the status reports a positive count and check is
                // true. Otherwise this section is skipped and the load goes on with personal
                // stats.
                if (requestResponse.optInt("count", 0) > 0 && requestResponse.optBoolean("check", false)) {
                    // User has something to show
                    CuddleItem cuddleItem = new CuddleItem(4);
                    addItem(CuddleFragment.this, cuddleItem);

                    String cuddleBack = Base64Utils.decodeBase64(requestResponse.optString("button_cuddle_back"));
                    String noCuddle = Base64Utils.decodeBase64(requestResponse.optString("button_cuddle_seen"));

                    final ArrayList<CuddleItem> cuddleItems = new ArrayList<>();
                    // Starts at 1 because segment 0 is the status object. A response with only
                    // that segment yields an empty batch.
                    for (int i = 1; i < requests.length; i++) {
                        // Handle data
                        final JSONObject request = new JSONObject(Base64Utils.decodeBase64(requests[i]));
                        final CuddleItem item = new CuddleItem();
                        item.type = 1;
                        item.name = Base64Utils.decodeBase64(request.optString("user_name", ""));
                        item.state = request.optString("user_admin");
                        item.userId = request.optString("user_id");
                        item.hasImage = request.optBoolean("user_has_own_image", false);
                        item.imageUrl = Base64Utils.decodeBase64(request.optString("user_image", ""));
                        item.info = Base64Utils.decodeBase64(request.optString("text", ""));
                        cuddleItems.add(item);
                    }

                    // The whole batch is posted at once, after the type 4 row was posted by
                    // addItem.
                    postOnUiThread(() -> deliverRequests(cuddleItems));
                }

                // Personal stats item: returns check (boolean, success) and error_message (base64) or a list of user stats.
                String lastChartRefresh = getPersonalStats(CuddleFragment.this).latestItem() == null ? "" : getPersonalStats(CuddleFragment.this).latestItem().getTimestamp();
                // Sends the current itemCount together with the timestamp of the newest cached
                // chart point. When the chart cache holds nothing, an empty string is sent
                // instead.
                String[] personalStatsResponse = CuddleFragment.this.getApi().getCuddleUserStats(String.valueOf(getItemCount(CuddleFragment.this)), lastChartRefresh).split("#");
                JSONObject personalData = new JSONObject(Base64Utils.decodeBase64(personalStatsResponse[0]));
                // A false check goes to the else branch at the end, which shows the server's
                // message and aborts. A true check with only the status segment shows the empty
                // state and still goes on to the global stats.
                if (personalData.optBoolean("check", false)) {
                    // We've got data!
                    // Build items here...
                    // Header for count details
                    if (personalStatsResponse.length == 1) {
                        // Empty data
                        CuddleFragment.this.postOnUiThread(this::showEmptyState);
                    } else {
                        // Header rows are type 5. getString needs an attached fragment, so a
                        // detached fragment leaves the title unset.
                        CuddleItem header = new CuddleItem();
                        header.type = 5;
                        if (CuddleFragment.this.isAdded()) {
                            header.title = CuddleFragment.this.getString(R.string.code_cuddle_personal_stats);
                        }
                        addItem(CuddleFragment.this, header);

                        // Need to parse the graph here.
                        JSONArray chartArray = personalData.getJSONArray("chart_data");
                        // getJSONArray above throws JSONException when chart_data is missing, and
                        // that lands in the processing-error catch. Only a non-empty array is
                        // saved, so an empty one leaves the cached points in place.
                        if (chartArray.length() > 0) {
                            ArrayList<CuddleHistory> history = new ArrayList<>(chartArray.length());
                            for (int j = 0; j < chartArray.length(); j++) {
                                JSONObject chartItem = chartArray.getJSONObject(j);
                                CuddleHistory item = new CuddleHistory();
                                item.setCount(chartItem.optInt("count", -111));
                                item.setTimestamp(chartItem.optString("time", ""));
                                history.add(item);
                            }
                            // Save
                            getPersonalStats(CuddleFragment.this).saveChartItems(history);
                        }

                        // A chart needs more than one data point
                        if (getPersonalStats(CuddleFragment.this).loadChartItems() != null && getPersonalStats(CuddleFragment.this).loadChartItems().length > 1) {
                            // The chart row is built from the cache, not from this response.
                            // Cached points therefore still produce a chart when chart_data is
                            // empty.
                            CuddleItem chartItem = new CuddleItem(8);
                            chartItem.history = Arrays.asList(getPersonalStats(CuddleFragment.this).loadChartItems());
                            addItem(CuddleFragment.this, chartItem);
                        }

                        // Iterate over user stats
                        final ArrayList<CuddleItem> userItems = new ArrayList<>();
                        // Each segment after the status becomes one type 2 user row.
                        for (int i = 1; i < personalStatsResponse.length; i++) {
                            // Got user data
                            JSONObject userObject = new JSONObject(Base64Utils.decodeBase64(personalStatsResponse[i]));
                            CuddleItem userItem = new CuddleItem();
                            userItem.type = 2;
                            userItem.statsName = Base64Utils.decodeBase64(userObject.optString("user_name", ""));
                            userItem.statsState = userObject.optString("user_admin");
                            userItem.statsUserId = userObject.optString("user_id", "0");
                            userItem.rank = userObject.optString("pos");
                            userItem.totalCount = userObject.optString("count_all");
                            userItem.latestCount = Base64Utils.decodeBase64(userObject.optString("count_text"));
                            userItem.statsEnabled = !userObject.optBoolean("disabled", false);
                            userItems.add(userItem);
                        }

                        // This batch is posted before the limit message below is added.
                        CuddleFragment.this.postOnUiThread(() -> deliverStats(userItems));

                        // Check if we can extend personal limits
                        if (personalData.optInt("max_count", 0) > getItemCount(CuddleFragment.this)) {
                            // Offer limit extension
                            CuddleItem limitItem = new CuddleItem(7);
                            // Reached when max_count exceeds itemCount, and the action is then
                            // extendLimit. Otherwise the compact message offers a reset to the
                            // default count.
                            limitItem.messageTitle = CuddleFragment.this.resolveString(R.string.code_cuddle_extend_title);
                            limitItem.messageText = CuddleFragment.this.resolveString(R.string.code_cuddle_extend_message);
                            limitItem.messageButton = CuddleFragment.this.resolveString(R.string.code_cuddle_extend_button);
                            limitItem.messageIcon = R.drawable.ic_cuddle;
                            // The lambda captures personalData so extendLimit can cap the new
                            // count at this response's max_count.
                            limitItem.messageAction = value -> extendLimit(personalData, value);
                            addItem(CuddleFragment.this, limitItem);
                        } else {
                            CuddleItem limitItem = new CuddleItem(7);
                            limitItem.messageTitle = CuddleFragment.this.resolveString(R.string.code_cuddle_compact_title);
                            limitItem.messageText = CuddleFragment.this.resolveString(R.string.code_cuddle_compact_message);
                            limitItem.messageButton = CuddleFragment.this.resolveString(R.string.code_cuddle_compact_button);
                            limitItem.messageIcon = R.drawable.ic_cake;
                            limitItem.messageAction = this::compactLimit;
                            addItem(CuddleFragment.this, limitItem);
                        }
                    }

                    // Now get global stats
                    CuddleItem header = new CuddleItem();
                    // The global section follows in every successful case, including an empty
                    // personal section.
                    header.type = 5;
                    if (CuddleFragment.this.isAdded()) {
                        header.title = CuddleFragment.this.getString(R.string.code_cuddle_global_stats);
                    }
                    addItem(CuddleFragment.this, header);

                    ArrayList<CuddleStats> globalCuddleStats = new ArrayList<>();
                    // Global stats are fetched again once a day, or whenever
                    // the cache is empty.
                    if (((System.currentTimeMillis() - Preferences.getLong("app_cuddle_stats_timestamp", 0)) > DateUtils.DAY_IN_MILLIS) || !getGlobalStats(CuddleFragment.this).hasStats()) {
                        // Refresh
                        getGlobalStats(CuddleFragment.this).clear();
                        // Load
                        String[] globalStatResponse = CuddleFragment.this.getApi().getCuddleGlobalStats().split("#");
                        // The cache was cleared just above, so a failure here leaves no global
                        // stats cached, and the next load fetches again.
                        JSONObject globalData = new JSONObject(Base64Utils.decodeBase64(globalStatResponse[0]));
                        if (!globalData.optBoolean("check", false)) {
                            // The local string is given to decodeOrDefault as the fallback for a
                            // missing server message.
                            CuddleFragment.this.showError(Base64Utils.decodeOrDefault(globalData.optString("error_message", null), CuddleFragment.this.getString(R.string.code_cuddle_error_global_stats)));
                            updateRefreshing(CuddleFragment.this, false);
                            // errorShown stops the generic catch from showing a second message
                            // over this one.
                            errorShown = true;
                            // Aborts the rest of the load. The catch below keeps the message shown
                            // above, and finally resets refreshing and loading.
                            throw new RemoteException();
                        } else {
                            // Each segment after the status holds one pair. Missing names fall
                            // back to "#ERR", and missing ids and ranks fall back to "0".
                            for (int i = 1; i < globalStatResponse.length; i++) {
                                JSONObject dataObject = new JSONObject(Base64Utils.decodeBase64(globalStatResponse[i]));
                                CuddleStats stats = new CuddleStats();
                                stats.setUserAName(Base64Utils.decodeOrDefault(dataObject.optString("user_a_name", null), "#ERR"));
                                stats.setUserARank(dataObject.optString("user_a_admin", "0"));
                                stats.setUserAId(dataObject.optString("user_a_id", "0"));
                                stats.setUserBName(Base64Utils.decodeOrDefault(dataObject.optString("user_b_name", null), "#ERR"));
                                stats.setUserBRank(dataObject.optString("user_b_admin", "0"));
                                stats.setUserBId(dataObject.optString("user_b_id", "0"));
                                stats.setEnabled(!dataObject.optBoolean("disabled", false));
                                stats.setPosition(dataObject.optString("pos"));
                                stats.setCount(dataObject.optString("count"));
                                globalCuddleStats.add(stats);
                            }
                            // Save
                            getGlobalStats(CuddleFragment.this).saveStats(globalCuddleStats);
                            // The timestamp is stored only after a successful save, so a failed
                            // fetch does not push back the next daily refresh.
                            Preferences.putLong("app_cuddle_stats_timestamp", System.currentTimeMillis());
                        }
                    } else {
                        // Reuse cached global stats
                        globalCuddleStats = new ArrayList<>(Arrays.asList(getGlobalStats(CuddleFragment.this).loadStats()));
                    }

                    // Fresh and cached stats go through the same conversion into type 3 rows.
                    final ArrayList<CuddleItem> globalItems = new ArrayList<>();
                    for (int i = 0; i < globalCuddleStats.size(); i++) {
                        // Handle data
                        CuddleStats stats = globalCuddleStats.get(i);
                        CuddleItem item = new CuddleItem(3);
                        item.globalCount = stats.getCount();
                        item.usersEnabled = stats.isEnabled();
                        item.globalRank = stats.getPosition();
                        item.userAName = stats.getUserAName();
                        item.userAState = stats.getUserARank();
                        item.userAId = stats.getUserAId();
                        item.userBName = stats.getUserBName();
                        item.userBState = stats.getUserBRank();
                        item.userBId = stats.getUserBId();
                        globalItems.add(item);
                    }

                    postOnUiThread(() -> deliverGlobalStats(globalItems));

                    // Posted after the global rows, as the final row of a full load.
                    CuddleItem emptyItem = new CuddleItem(6);
                    addItem(CuddleFragment.this, emptyItem);

                    // Set refresh data
                    setLastRefresh(CuddleFragment.this, System.currentTimeMillis());
                } else {
                    // Personal stats failed: the server's message is shown, or a local one when it
                    // is missing, and the load ends through the same RemoteException path as a
                    // global failure.
                    CuddleFragment.this.showError(Base64Utils.decodeOrDefault(personalData.optString("error_message", null), CuddleFragment.this.getString(R.string.code_cuddle_error_personal_stats)));
                    updateRefreshing(CuddleFragment.this, false);
                    errorShown = true;
                    throw new RemoteException();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                // Malformed JSON or a missing chart_data array ends the load with a generic
                // message, and rows that were already posted stay in the list.
                CuddleFragment.this.showErrorRes(R.string.code_cuddle_error_processing_data);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any other failure, including the RemoteException thrown after a server error,
                // shows the generic message only if no message was shown yet.
                if (!errorShown) {
                    CuddleFragment.this.showErrorRes(R.string.code_cuddle_error_processing_data);
                }
            } finally {
                // Runs on every exit after the loading check, including the early aborts, so the
                // spinner stops and a later load can start.
                updateRefreshing(CuddleFragment.this, false);
                setLoading(CuddleFragment.this, false);
            }
        }

        /**
         * The deliver methods run on the UI thread and append a whole batch in one adapter call.
         */
        private void deliverRequests(ArrayList<CuddleItem> items) {
            getAdapter(CuddleFragment.this).addItems(items);
        }

        private void deliverStats(ArrayList<CuddleItem> items) {
            getAdapter(CuddleFragment.this).addItems(items);
        }

        private void deliverGlobalStats(ArrayList<CuddleItem> items) {
            getAdapter(CuddleFragment.this).addItems(items);
        }

        /**
         * Runs on the UI thread. It adds a type 7 message with no button or action, so the row
         * only informs.
         */
        private void showEmptyState() {
            // When loading the page shows no entries, there should be an empty state.
            CuddleItem emptyItem = new CuddleItem();
            emptyItem.type = 7;
            emptyItem.messageAction = null;
            emptyItem.messageButton = null;
            // Set title and message
            emptyItem.messageTitle = CuddleFragment.this.resolveString(R.string.code_cuddle_empty_title);
            emptyItem.messageText = CuddleFragment.this.resolveString(R.string.code_cuddle_empty_message);
            emptyItem.messageIcon = R.drawable.ic_cuddle;
            getAdapter(CuddleFragment.this).addItem(emptyItem);
        }

        /**
         * Raises itemCount by 100 but never past max_count, then reloads. Example: with max 300, a
         * count of 250 gives 350 > 300, so the count becomes 300, while a count of 100 becomes
         * 200. If another load is still running, the new loader returns at once and the new count
         * applies only to a later load.
         */
        private void extendLimit(JSONObject personalData, PagerActionMessage askForLimitIncrease) {
            // Alter limit to extend
            if ((CuddleFragment.this.getItemCount(CuddleFragment.this) + 100) > personalData.optLong("max_count")) {
                CuddleFragment.this.setItemCount(CuddleFragment.this, personalData.optLong("max_count"));
            } else {
                CuddleFragment.this.increaseItemCount(CuddleFragment.this, 100);
            }
            new CuddleLoader() {
                @Override
                public void notifyAdapterChanged() {
                    CuddleFragment.this.postOnUiThread(() -> getAdapter(CuddleFragment.this).clearItems());
                }
            }.start();
        }

        /**
         * Puts itemCount back to the remote default, then reloads through a loader that clears the
         * list the same way extendLimit does.
         */
        private void compactLimit(PagerActionMessage askForLimitIncrease) {
            // Reset limits to original
            CuddleFragment.this.setItemCount(CuddleFragment.this, RemoteConfigHelper.getRemoteLong("cuddle_default_item_count"));
            new CuddleLoader() {
                @Override
                public void notifyAdapterChanged() {
                    CuddleFragment.this.postOnUiThread(() -> getAdapter(CuddleFragment.this).clearItems());
                }
            }.start();
        }

        public void notifyAdapterChanged() {
            // Always overridden by the concrete loaders
            throw null;
        }
    }

    /**
     * These static accessors let the loaders, including subclasses in other files, reach the
     * fragment's state.
     */
    public static CuddleAdapter getAdapter(CuddleFragment fragment) {
        return fragment.adapter;
    }

    public static boolean isLoading(CuddleFragment fragment) {
        return fragment.loading;
    }

    /**
     * Returns the value just assigned, which the loaders ignore.
     */
    public static boolean setLoading(CuddleFragment fragment, boolean loading) {
        return fragment.loading = loading;
    }

    public static void updateRefreshing(CuddleFragment fragment, boolean refreshing) {
        fragment.postRefreshing(refreshing);
    }

    public static void addItem(CuddleFragment fragment, CuddleItem item) {
        fragment.addItemSafely(item);
    }

    public static CuddleChartCache getPersonalStats(CuddleFragment fragment) {
        return fragment.personalStats;
    }

    public static long getItemCount(CuddleFragment fragment) {
        return fragment.itemCount;
    }

    public static long setItemCount(CuddleFragment fragment, long itemCount) {
        return fragment.itemCount = itemCount;
    }

    /**
     * No upper bound is applied here, because extendLimit does the capping before calling it.
     */
    public static long increaseItemCount(CuddleFragment fragment, long increase) {
        return fragment.itemCount += increase;
    }

    public static CuddleStatsCache getGlobalStats(CuddleFragment fragment) {
        return fragment.globalStats;
    }

    public static long setLastRefresh(CuddleFragment fragment, long lastRefresh) {
        return fragment.lastRefresh = lastRefresh;
    }

    /**
     * Synchronized on the fragment, which is the same monitor the loading check uses. A row for a
     * detached fragment is dropped instead of posted.
     */
    public final synchronized void addItemSafely(CuddleItem item) {
        if (this.isAdded()) {
            this.postOnUiThread(() -> insertItem(item));
        }
    }

    /**
     * Touches the view directly, so it must run on the UI thread, and loader threads go through
     * postRefreshing.
     */
    private void setRefreshing(boolean refreshing) {
        this.refreshLayout.setRefreshing(refreshing);
    }

    public final void postRefreshing(boolean refreshing) {
        this.postOnUiThread(() -> setRefreshing(refreshing));
    }

}
