/*
 * Builds and refreshes the home screen list, a RecyclerView of HomeItem cards filled from several
 * remote calls. DataLoadThread runs a full load on its own thread. It clears the adapter, then
 * posts a notice, gallery, categories, donors, info card, online users and birthdays through
 * postOnUiThread in that order. The shared loading flag makes a second load return at once while
 * one is running. A single-thread scheduled executor separately re-fetches only the gallery and
 * online users and patches the existing cards in place through updateGallery and updateUsers.
 * Swipe-to-refresh, a successful pin change and some configuration changes start new full loads,
 * and onDestroy replaces the executor so that a reattached fragment schedules again.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.ResourceHelper;
import app.core.ScrollDirectionListener;
import app.core.TitleFragment;
import app.model2.Category;
import app.onboarding.OnboardingHelper;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HomeFragment extends TitleFragment {

    public static final String TAG = HomeFragment.class.getSimpleName();

    public SwipeRefreshLayout refreshLayout;
    /**
     * Kept across view recreation: onCreateView only allocates it when null, and only that case
     * starts the initial load.
     */
    public ArrayList<HomeItem> items;
    public HomeAdapter adapter;
    /**
     * True from the locked check at the start of DataLoadThread.run until its finally block;
     * callers read it to avoid starting a thread that would return at once.
     */
    public boolean loading;
    /**
     * One worker thread, so scheduled online refreshes never overlap each other; onDestroy swaps
     * it for a fresh one.
     */
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null means the periodic refresh is already scheduled; onDestroy resets it to null.
     */
    public ScheduledFuture<?> refreshTask;
    /**
     * The online-users card added by the latest full load, which updateUsers uses to find that
     * exact object again.
     */
    private HomeItem onlineUsersItem;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsTracker.setScreen(getActivity(), "HomeFragment");

        setHasOptionsMenu(true);
        // Assumed true and cleared below when the list has to be created, so a recreated view
        // passes the existing list to the new adapter without reloading.
        boolean preItems = true;
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.frg_home_main_layout);
        RecyclerView itemContainer = (RecyclerView) view.findViewById(R.id.frg_home_container);
        if(items == null) {
            items = new ArrayList<>();
            preItems = false;
        }
        // The adapter override sends the pin change off the UI thread. A reply whose check flag is
        // false becomes an exception, so it takes the same warning path as a network or parse
        // failure. On success a full reload runs unless one is already in progress, so the list
        // shows the new pinned state.
        adapter = new HomeAdapter(getActivity(), items) {
            @Override
            public void setCategoryPinned(final String id, final boolean pinned) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try{
                            JSONObject result = new JSONObject(HomeFragment.this.getApi().setCategoryPinned(id, pinned));
                            if(result.optBoolean("check", false)){
                                if (!HomeFragment.this.loading)
                                {
                                    new DataLoadThread().start();
                                }
                            }
                            else {
                                throw new Exception("Remote error.");
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            showWarningRes(R.string.code_home_pinning_failed);
                        }
                    }
                }.start();
            }
        };
        itemContainer.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemContainer.setAdapter(adapter);
        // A swipe starts a reload and refreshes the navigation counters; see onRefreshRequested.
        refreshLayout.setOnRefreshListener(this::onRefreshRequested);

        final FloatingActionButton localeFab = view.findViewById(R.id.frg_home_locale);
        setFab(localeFab);

        // Hides the language button while scrolling down and shows it again on the way up.
        itemContainer.addOnScrollListener(new ScrollDirectionListener() {
            @Override
            public void onScrolledDown() {
                localeFab.hide();
            }

            @Override
            public void onScrolledUp() {
                localeFab.show();
            }
        });
        localeFab.setOnClickListener(this::onLocaleClicked);

        if(!preItems) {
            new DataLoadThread().start();
        }

        if(refreshTask==null){
            // Scheduled once until onDestroy, because refreshTask survives view
            // recreation. The first run comes after 10 minutes, then 15 minutes after each run
            // ends; loadOnlineData catches its own exceptions, so a failed run does not cancel
            // later ones.
            refreshTask = executor.scheduleWithFixedDelay(this::loadOnlineData, 10, 15, TimeUnit.MINUTES);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view may not exist yet; otherwise the spinner is stopped so it is not left running
        // when the fragment resumes.
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    /**
     * Replaces the stories of the existing gallery card in place instead of rebuilding the list.
     * The position is looked up by 8, the type addGallery gives its card. If no such card exists,
     * the lookup or get fails, and the exception is only printed, so the update is dropped until a
     * full load adds the card again.
     */
    private void updateGallery(ArrayList<PostDraft> section){
        try{
            int galleryPos = adapter.indexOfType(8);
            HomeItem layout = adapter.getItems().get(galleryPos);
            layout.jokes = section;
            adapter.setItem(galleryPos, layout);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void updateUsers(ArrayList<HomeItem.UserEntry> list){
        try{
            // Type 5 is also used by the birthday card, so the card is found as the item the last
            // load added for the online users.
            int userPos = adapter.getItems().indexOf(onlineUsersItem);
            // If onlineUsersItem is null, or a reload has cleared the list and not yet re-added
            // the card, indexOf gives -1 and get throws. The catch then drops this update.
            HomeItem layout = adapter.getItems().get(userPos);
            layout.users = list.toArray(new HomeItem.UserEntry[list.size()]);
            adapter.setItem(userPos, layout);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor thread. Both replies share one layout: split on '#', element 0 is a
     * Base64 header whose check flag gates the rest, and each later element is one Base64 JSON
     * entry. For example, 'H#A#B' yields two entries, and a reply without '#' yields an empty
     * list. The two halves have separate try blocks, so a failed gallery fetch still lets the user
     * list refresh.
     */
    private void loadOnlineData(){
        try{
            // retrieve the gallery data
            String[] galleryList = getApi().getOfferJokes().split("#");
            JSONObject galleryResult = new JSONObject(Base64Utils.decodeBase64(galleryList[0]));
            if(galleryResult.optBoolean("check", false)) {
                ArrayList<PostDraft> gallery = new ArrayList<>();
                for(int i = 1; i < galleryList.length; i++){
                    JSONObject entry = new JSONObject(Base64Utils.decodeBase64(galleryList[i]));
                    // Missing title or text shows #ERR, and counters stay strings with #ERR as
                    // their fallback; read_more is read both as text and as a flag.
                    PostDraft newsItem = new PostDraft(
                            entry.optString("id", "0"),
                            Base64Utils.decodeOrDefault(entry.optString("title", null), "#ERR"),
                            Base64Utils.decodeOrDefault(entry.optString("text", null), "#ERR"),
                            Base64Utils.decodeOrDefault(entry.optString("read_more", null), ""),
                            entry.optString("likes", "#ERR"),
                            entry.optString("dislikes", "#ERR"),
                            entry.optString("comments", "#ERR"),
                            entry.optBoolean("can_vote", true),
                            entry.optBoolean("read_more", false));
                    gallery.add(newsItem);
                }
                // The list is fully built on this thread, and the adapter item is changed only
                // inside updateGallery.
                postOnUiThread(() -> updateGallery(gallery));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        try {
            // retrieve the online users
            String[] userList = getApi().getActiveUsers().split("#");
            JSONObject userResult = new JSONObject(Base64Utils.decodeBase64(userList[0]));
            if (userResult.optBoolean("check", false)) {

                ArrayList<HomeItem.UserEntry> users = new ArrayList<>();
                for (int i = 1; i < userList.length; i++) {
                    JSONObject entry = new JSONObject(Base64Utils.decodeBase64(userList[i]));
                    // A missing user name becomes an empty string here, while the full load
                    // decodes it without a fallback.
                    HomeItem.UserEntry userEntry = new HomeItem.UserEntry(
                            entry.optString("user_id"),
                            Base64Utils.decodeOrDefault(entry.optString("user_name", null), ""),
                            entry.optString("user_admin"),
                            entry.optBoolean("user_invisible", false)
                    );
                    users.add(userEntry);
                }

                postOnUiThread(() -> updateUsers(users));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Skips starting a thread while a load is running, and the thread rechecks under the lock
     * anyway. The nav counter refresh is guarded by isAdded before the activity is cast to
     * MainActivity.
     */
    private void onRefreshRequested(){
        if (!loading)
        {
            new DataLoadThread().start();
        }
        if (isAdded()) {
            MainActivity activity = (MainActivity) getActivity();
            activity.refreshNavCounters();
        }
    }

    /**
     * Performs one full rebuild of the list. Each add helper below creates one HomeItem with a
     * fixed type, and run calls them through postOnUiThread in the order the cards should appear.
     */
    public class DataLoadThread extends Thread {

        public DataLoadThread() {
        }

        /**
         * Type 6 card. A missing title falls back to a fixed default, missing text or data to
         * #ERR, and a missing action to none.
         */
        private void addNotice(JSONObject notice){
            HomeItem noticeItem = new HomeItem();
            noticeItem.type = 6;
            noticeItem.infoText = Base64Utils.decodeOrDefault(notice.optString("text", null), "#ERR");
            noticeItem.infoTitle = Base64Utils.decodeOrDefault(notice.optString("title", null), "Systemmeldung");
            noticeItem.infoAction = notice.optString("action", "none");
            noticeItem.infoData = Base64Utils.decodeOrDefault(notice.optString("data", null), "#ERR");
            adapter.addItem(noticeItem);
        }

        private void addGallery(ArrayList<PostDraft> gallery){
            HomeItem layout = new HomeItem();
            layout.type = 8;
            layout.jokes = gallery;
            adapter.addItem(layout);
        }

        private void clearAdapter(){
            adapter.clearItems();
        }

        private void setItems(ArrayList<HomeItem> additions){
            adapter.addItems(additions);
        }

        /**
         * Type 9 card whose title comes from string resources rather than from the server.
         */
        private void addDonors(ArrayList<Donator> donators){
            HomeItem item = new HomeItem();
            item.type = 9;
            item.donators = donators;
            item.donorTitle = ResourceHelper.getString(R.string.code_donors);
            adapter.addItem(item);
        }

        /**
         * Type 4 card. The title stays null when absent, and image and data are taken as plain
         * strings without Base64 decoding.
         */
        private void addInfo(JSONObject info) {
            HomeItem infoCard = new HomeItem();
            infoCard.type = 4;
            infoCard.cardTitle = Base64Utils.decodeOrDefault(info.optString("title", null), null);
            infoCard.image = info.optString("image", "");
            infoCard.actionType = info.optString("action", "none");
            infoCard.actionTarget = info.optString("data", "");
            adapter.addItem(infoCard);
        }

        private void addItem(HomeItem item) {
            adapter.addItem(item);
        }

        private void addBirthdays(HomeItem item) {
            adapter.addItem(item);
        }

        /**
         * Type 7 closes the list and is posted only when the birthday header reports success.
         */
        private void addEnd() {
            HomeItem item = new HomeItem();
            item.type = 7;
            adapter.addItem(item);
        }

        @Override
        public void run() {
            super.run();
            // Each load runs on a new thread, so prepare is called once per thread and never meets
            // an existing looper.
            Looper.prepare();

            // Check and set happen under the fragment's lock, so two threads started together
            // cannot both pass. The losing thread returns before the try and leaves loading and
            // the spinner to the running load.
            synchronized (HomeFragment.this) {
                if (loading) {
                    return;
                }
                loading = true;
            }
            try{
                setRefreshing(true);

                // Cleared before any section is fetched, so the new cards replace the old ones
                // instead of being appended; until the posts below arrive, the list is empty.
                postOnUiThread(this::clearAdapter);
                String raw;

                // Notice
                JSONObject notice = new JSONObject(getApi().getBanner());
                if (notice.optBoolean("check", false) && notice.optBoolean("show", false)) {
                    postOnUiThread(() -> addNotice(notice));
                }

                // gallery

                raw = getApi().getOfferJokes();
                String[] galleryList = raw.split("#");
                JSONObject galleryResult = new JSONObject(Base64Utils.decodeBase64(galleryList[0]));
                // A false check skips only the gallery; the load continues with categories.
                if(galleryResult.optBoolean("check", false)){
                    ArrayList<PostDraft> gallery = new ArrayList<>();
                    for(int i = 1; i < galleryList.length; i++){
                        JSONObject entry = new JSONObject(Base64Utils.decodeBase64(galleryList[i]));
                        PostDraft newsItem = new PostDraft(
                                entry.optString("id", "0"),
                                Base64Utils.decodeOrDefault(entry.optString("title", null), "#ERR"),
                                Base64Utils.decodeOrDefault(entry.optString("text", null), "#ERR"),
                                Base64Utils.decodeOrDefault(entry.optString("read_more", null), ""),
                                entry.optString("likes", "#ERR"),
                                entry.optString("dislikes", "#ERR"),
                                entry.optString("comments", "#ERR"),
                                entry.optBoolean("can_vote", true),
                                entry.optBoolean("read_more", false));
                        gallery.add(newsItem);
                    }
                    postOnUiThread(() -> addGallery(gallery));
                }

                // categories
                raw = getApi().getCats();
                String[] categoryList = raw.split("#");
                ArrayList<Category> holder = new ArrayList<>();
                JSONObject localResult = new JSONObject(Base64Utils.decodeBase64(categoryList[0]));
                // Categories are required: a false check throws, and the catch shows the receive
                // error. The donors, info, users and birthdays sections are then not loaded, while
                // the notice and gallery posts made before remain.
                if (!localResult.optBoolean("check", false)) {
                    throw new Exception(
                            String.format("Failed getting categories from remote:\n%1$s", Base64Utils.decodeOrDefault(localResult.optString("error_message", null), "Unknown error."))
                    );
                }
                // One random 64-bit id, the high half of a random UUID, is given to every category
                // of this load; the next load draws a new value.
                long loadId = UUID.randomUUID().getMostSignificantBits();
                for (int i = 1; i < categoryList.length; i++) {
                    JSONObject category = new JSONObject(Base64Utils.decodeBase64(categoryList[i]));
                    Category category_holder = new Category();
                    category_holder.setId(loadId);
                    category_holder.setCatId(category.optString("cat_id", "-1"));
                    category_holder.setCaption(Base64Utils.decodeOrDefault(category.optString("name", null), "#ERR"));
                    category_holder.setIcon(Base64Utils.decodeBase64(category.optString("icon")));
                    category_holder.setCount(category.optString("counter", "#ERR"));
                    category_holder.setRemoteIcon(category.optBoolean("remote_icon", false));
                    category_holder.setReadOnly(category.optBoolean("read_only", false));
                    category_holder.setAll(category.optBoolean("mode_all", false));
                    // Entries of type 2 become section headers; a missing type defaults to 1, an
                    // ordinary category.
                    category_holder.setHeader(category.optInt("type", 1) == 2);
                    category_holder.setPinned(category.optBoolean("pinned", false));

                    holder.add(category_holder);
                }

                ArrayList<HomeItem> additions = new ArrayList<>();
                // Headers become type 3 title rows, and every other category becomes a row built
                // by the HomeItem constructor. All rows go to the adapter in one batch.
                for (Category category : holder) {
                    if (category.isHeader()) {
                        HomeItem item = new HomeItem();
                        item.type = 3;
                        item.sectionTitle = category.getCaption();
                        additions.add(item);
                    } else {
                        HomeItem item = new HomeItem(category.getCaption(), category.getIcon(), category.getCatId(),
                                category.getCount(), category.isRemoteIcon(), category.isReadOnly(), category.isAll(), category.isPinned());
                        additions.add(item);
                    }
                }
                postOnUiThread(() -> setItems(additions));

                // donors
                String[] pair = getApi().postRequest("da_get_donors").split("#");
                // Donor names fall back to #ERR, ids to -1 and admin level to 0, and clickable
                // defaults to false.
                JSONObject result = new JSONObject(Base64Utils.decodeBase64(pair[0]));
                if(result.optBoolean("check", false)){
                    ArrayList<Donator> donors = new ArrayList<>();
                    for(int i = 1; i < pair.length; i++){
                        JSONObject entry = new JSONObject(Base64Utils.decodeBase64(pair[i]));
                        Donator donator = new Donator(
                                Base64Utils.decodeOrDefault(entry.optString("user_name", null), "#ERR"),
                                entry.optString("user_admin", "0"),
                                entry.optString("user_id", "-1"),
                                entry.optBoolean("clickable", false)
                        );
                        donors.add(donator);
                    }
                    // Donors appear in a new random order on every load.
                    Collections.shuffle(donors);
                    postOnUiThread(() -> addDonors(donors));
                }

                // Infobox
                String infoData = getApi().getSystemInfo();
                JSONObject info = new JSONObject(infoData);
                if (info.optBoolean("check", false)) {
                    postOnUiThread(() -> addInfo(info));
                }

                // online users
                String[] aList = getApi().getActiveUsers().split("#");
                result = new JSONObject(new String(Base64.decode(aList[0], Base64.DEFAULT)));
                if (result.optBoolean("check", false)) {

                    ArrayList<HomeItem.UserEntry> users = new ArrayList<>();
                    for (int i = 1; i < aList.length; i++) {
                        JSONObject entry = new JSONObject(new String(Base64.decode(aList[i], Base64.DEFAULT)));
                        HomeItem.UserEntry userEntry = new HomeItem.UserEntry(
                                entry.optString("user_id"),
                                Base64Utils.decodeBase64(entry.optString("user_name")),
                                entry.optString("user_admin"),
                                entry.optBoolean("user_invisible", false)
                        );
                        users.add(userEntry);
                    }

                    // retrieve the data-entries for the titled sections
                    HomeItem section = new HomeItem();
                    section.type = 5;
                    HomeItem.UserEntry[] userList = users.toArray(new HomeItem.UserEntry[users.size()]);
                    // The card title comes from the header's title field, not from the entries.
                    String userTitle = Base64Utils.decodeBase64(result.optString("title"));
                    section.header = userTitle;
                    section.users = userList;
                    // Assigned in the same posted action that adds the card, so onlineUsersItem
                    // only points at an item that was handed to the adapter.
                    postOnUiThread(() -> {
                        onlineUsersItem = section;
                        addItem(section);
                    });
                }
                else if (isAdded())
                {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showSnackbarLevel(getString(R.string.code_home_error_processing_online_list), 2);
                }

                // birthdays
                raw = getApi().getBirthdayUsers();
                String[] birthdayList = raw.split("#");
                // When the fallback text is used, it parses as an object whose check is false.
                // That leads to the error snackbar below rather than to an exception.
                result = new JSONObject(Base64Utils.decodeOrDefault(birthdayList[0], "{'check':false}"));
                if(result.optBoolean("check", false)){
                    // With check true but a count of zero, no birthday card is added, yet the end
                    // card still is.
                    if (result.optInt("count", 0) > 0) {
                        ArrayList<HomeItem.UserEntry> birthdayKids = new ArrayList<>();
                        for (int i = 1; i < birthdayList.length; i++) {
                            JSONObject entry = new JSONObject(Base64Utils.decodeBase64(birthdayList[i]));
                            HomeItem.UserEntry kid = new HomeItem.UserEntry(
                                    entry.optString("user_id", "0"),
                                    Base64Utils.decodeOrDefault(entry.optString("user_name", null), "ERR"),
                                    entry.optString("user_admin", "0"),
                                    entry.optBoolean("user_invisible", true)
                            );
                            birthdayKids.add(kid);
                        }

                        HomeItem birthdays = new HomeItem();
                        birthdays.type = 5;
                        // The birthday card reuses type 5, with a header that falls back to a
                        // fixed default.
                        birthdays.header = Base64Utils.decodeOrDefault(result.optString("title", null), "Geburtstage");
                        birthdays.users = birthdayKids.toArray(new HomeItem.UserEntry[birthdayKids.size()]);
                        postOnUiThread(() -> addBirthdays(birthdays));
                    }
                    postOnUiThread(() -> addEnd());
                }
                else
                {
                    if (isAdded())
                    {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showSnackbarLevel(Base64Utils.decodeOrDefault(result.optString("error_message", null), "Geburtstage nicht verfügbar"), 2);
                    }
                    setRefreshing(false);
                    loading = false;
                }
            }
            catch(AssertionError | Exception e){
                e.printStackTrace();
                if (getActivity() != null)
                {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showSnackbarLevel(getString(R.string.code_home_error_receiving_data) +" »» R", 3);
                }
            }
            finally{
                loading = false;
                setRefreshing(false);
            }
        }
    }

    /**
     * Touches refreshLayout directly, so it assumes a view has been created.
     */
    private void applyRefreshing(boolean refreshing)
    {
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * The load thread calls this rather than applyRefreshing, so the change is routed through
     * postOnUiThread.
     */
    public final void setRefreshing(boolean refreshing)
    {
        postOnUiThread(() -> applyRefreshing(refreshing));
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads only when the list holds more than one item and position 0 reports view type 8;
        // otherwise the existing cards are kept.
        if (adapter != null && adapter.getItems() != null && adapter.getItems().size() > 1 && adapter.getItemViewType(0) == 8) {
            new DataLoadThread().start();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Checkable toggle for the gallery timer preference, default on. A click flips the stored
        // value: with nothing stored it reads true, so the first click stores false and unchecks
        // the item.
        final MenuItem gallery = menu.add(R.string.code_home_enable_gallery_timer);
        gallery.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        gallery.setCheckable(true);
        gallery.setChecked(Preferences.getBoolean("user_enable_gallery_timer", true));
        gallery.setOnMenuItemClickListener(menuItem -> {
            gallery.setChecked(!Preferences.getBoolean("user_enable_gallery_timer", true));
            Preferences.putBoolean("user_enable_gallery_timer", gallery.isChecked());
            return true;
        });

        MenuItem onboardingItem = menu.add(R.string.code_onboarding_menu_label);
        // Placed in the action bar if there is room until onboarding has been opened once; after
        // that it goes to the overflow the next time the menu is built.
        onboardingItem.setShowAsAction(Preferences.getBoolean("user_onboarding_home_shown", false) ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        onboardingItem.setIcon(R.drawable.ic_info_variant);
        onboardingItem.setOnMenuItemClickListener(this::onOnboardingClicked);
    }

    private boolean onOnboardingClicked(MenuItem item) {
        Preferences.putBoolean("user_onboarding_home_shown", true);
        OnboardingHelper.showHomeOnboarding((MainActivity) getActivity());
        return true;
    }

    /**
     * Opens the language selector. On success, both category cache keys are removed before the
     * activity is recreated; dismissing does nothing, and an error shows a warning with its
     * message.
     */
    private void onLocaleClicked(View v){
        if (getContext() != null) {
            new LanguageSelector.LanguageSelectorBuilder(getContext(), getApi())
                    .withListener(new LanguageSelector.LanguageDialogListener() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onSuccess() {
                            Preferences.remove("app_categories_cache_id");
                            Preferences.remove("app_category_cache_time");
                            if (getActivity() != null) {
                                getActivity().recreate();
                            }
                        }

                        @Override
                        public void onError(String err) {
                            showWarning(String.format("Something went wrong: %1$s", err));
                        }
                    }).getSelector().loadLanguages();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the periodic refresh and interrupts one in progress before the executor is
        // replaced.
        super.onDestroy();
        // MainActivity keeps this instance and may add it again, so its next view schedules the
        // refresh anew on a fresh executor.
        executor.shutdownNow();
        executor = Executors.newSingleThreadScheduledExecutor();
        refreshTask = null;
    }

    @Override
    public void onStart() {
        // Selects drawer entry 1L on the activity each time the fragment starts, guarded against a
        // detached fragment.
        super.onStart();
        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.selectDrawerItemAsync(1L);
        }
    }
}
