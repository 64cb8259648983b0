/*
 * Hosts the app's main screen. It reads the login bundle, builds the toolbar, progress bar and
 * navigation drawer, and swaps fragments in the main_content container when drawer items, menu
 * actions or notification intents ask for them. Navigation goes through replaceFragment,
 * openFragment or showFragmentByName. Each resets the toolbar, hides the keyboard and progress
 * bar, then commits a back-stacked replace, using commitAllowingStateLoss while the static paused
 * flag is set. Background threads fetch drawer badge counts, the points chart and mentionable
 * users, and hand UI changes back through the shared main-thread handler. onCreate must build the
 * drawer after info and toolbar exist, and each onResume reopens the database, checks the login
 * token and may reload the chart.
 */
package de.quatanor;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.about.AboutDetailDialog;
import app.about.AboutOverviewFragment;
import app.api.ApiClient;
import app.cache.CuddleStatsCache;
import app.cache.PointsChartCache;
import app.chat.ChatFragment;
import app.chat.ChatOverviewFragment;
import app.comment.JokesPreviewFragment;
import app.comment.SingleJokePagerFragment;
import app.core.AnalyticsTracker;
import app.core.AppInit;
import app.core.Base64Utils;
import app.core.ChangelogChecker;
import app.core.HtmlTagHandler;
import app.core.LoaderThread;
import app.core.NetworkUtils;
import app.core.NotificationIntents;
import app.core.PollfishSurvey;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.core.ResourceHelper;
import app.core.ThemeResolver;
import app.core.TitleFragment;
import app.image.ImageUtils;
import app.model.Joke;
import lifecycle.ResumeHandler;
import app.lists.FavoriteListFragment;
import app.model2.MentionableUser;
import app.model2.PointsHistory;
import app.ui.providers.ProviderListFragment;
import profile.ProfileFragment;
import app.settings.GeneralPreferencesFragment;
import app.settings.GuestPreferencesFragment;
import app.sponsoring.SponsoringFragment;
import app.ui.AddJokeFragment;
import app.ui.CuddleFragment;
import app.ui.GuestUpgradeFragment;
import app.ui.HomeFragment;
import app.ui.NotificationsFragment;
import app.ui.PointsChartHelper;
import app.ui.RankingFragment;
import app.ui.SearchFragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.pollfish.Pollfish;
import com.pollfish.callback.SurveyInfo;
import com.squareup.picasso.Picasso;

import de.quatanor.loader.LoginActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.util.ArrayList;

import org.json.JSONObject;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.DimenHolder;
import com.mikepenz.materialdrawer.model.ContainerDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import database.DataStore;

import navigation.PreferenceNavigation;

import timber.log.Timber;

/**
 * This class is responsible for setup and managing the drawer as well as managing the current fragment that is shown in
 * the main content.
 */
public class MainActivity extends AppCompatActivity implements TitleFragment.TitleChangeListener, PreferenceNavigation.Callbacks, PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it. Set true in onStart, and false in onDestroy or in
     * onStop when the activity is finishing.
     */
    public static boolean foreground = false;
    /**
     * Starts true, is cleared only in onResume and is set again in onPause. Fragment commits and
     * the badge-count thread read it to avoid committing normally or fetching while the activity
     * is not resumed.
     */
    public static boolean paused = true;
    /**
     * Login bundle from the starting intent's "info" extra. Keys read here are userID, userName,
     * userImage, userHeader, userState, userSex, userGuest, userMod, verified and api. An empty
     * bundle replaces a missing one, and that empty bundle then fails the verified check in
     * onCreate.
     */
    public Bundle info;
    public String userId;
    /**
     * Taken from userGuest and userMod in onCreate. guest puts chat, cuddle, the followed feed,
     * lists and joke creation behind the guest dialog; mod adds the moderation drawer item.
     */
    public boolean guest;
    public boolean mod;
    //Toolbar
    public Toolbar toolbar;
    //ActionBar-Drawer instance
    public Drawer drawer;
    //Fragments
    public HomeFragment homeFragment;
    /**
     * Cached screen instances, created on first use by showStartFragment (home also by
     * handleIntentAction) and reused on later navigations, so the same objects come back on each
     * visit.
     */
    public CuddleFragment cuddleFragment;
    public RankingFragment rankingFragment;
    public SearchFragment searchFragment;
    public GeneralPreferencesFragment preferencesFragment;
    public AboutOverviewFragment aboutFragment;
    //Handler
    public Handler handler;
    //UI-Elements
    public SmoothProgressBar progressBar;
    /**
     * Badge button inside the counter menu item's action view. It is null until
     * onCreateOptionsMenu runs, so refreshNavCounters checks it before use.
     */
    public Button counterButton;
    //API-Instance
    public ApiClient api;
    //Counter-Button
    public MenuItem counterItem;
    /**
     * Last total count received, kept so that a menu inflated after the fetch still shows it. It
     * starts as "0", which hides the counter item.
     */
    public String counterText;

    //Time of the last activity chart update
    public long lastChartUpdate;
    /**
     * Night theme style applied in onCreate; onResume compares it with the current resolution to
     * detect a theme change and recreate.
     */
    public int themeRes;

    /**
     * Shared bundle for values handed to the next screen, such as chat_overview_mode. It is
     * created lazily by getOrCreateExtras and nothing here clears it.
     */
    public Bundle extras;

    /**
     * Created in onCreate and used by onPreferenceStartScreen to open nested preference screens.
     */
    public PreferenceNavigation navHelper;

    /**
     * @return the current api instance
     */
    public ApiClient getApi() {
        // Creates a client lazily, keyed by the device's Android ID, only when none exists yet;
        // onCreate normally sets the field first.
        if(api == null) {
            api = new ApiClient(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return api;
    }

    public Bundle getOrCreateExtras() {
        if(extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    // Not getUserId(): android-all's (hidden) Context.getUserId() returns int and would clash.
    public String getCurrentUserId() {
        return userId;
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or a fresh, unattached View
     * when nothing has focus. Any exception is only printed, so callers can invoke it at any
     * point.
     */
    public static void hideKeyboard(Activity act) {
        try {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
            View currentFocus = act.getCurrentFocus();
            if (currentFocus == null) {
                currentFocus = new View(act);
            }
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run after info and toolbar are set, since the header and the drawer read both.
     * Identifiers 1 to 13 assigned here are the cases switched on in onDrawerItemSelected, and
     * items 2, 3 and 4 are the badge targets in refreshNavCounters.
     */
    public final void setupNavigationDrawer() {
        //Set the status-bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This runs after onCreate's colorPrimaryDark step, so the window's status bar color
            // is overwritten with transparent and the layout is extended under the bar.
            Timber.tag(TAG).d("Setting up translucent mode...");
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //Setup the Image-Loader for the drawer (AccountHeader)
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void cancel(ImageView imageView) {
                Picasso.get().cancelRequest(imageView);
            }

            @Override
            public Drawable placeholder(Context context) {
                // The placeholder is an avatar built from the user name, falling back to two
                // spaces when info holds no name.
                return ImageUtils.createAvatarDrawable(info.getString("userName", "  "));
            }

            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                // Loads the profile image through Picasso at high priority. On error it shows a
                // name avatar, using the code_error string when no user name is known.
                Picasso.get()
                        .load(uri)
                        .error(ImageUtils.createAvatarDrawable(
                                info.getString("userName", getString(R.string.code_error))
                        )).priority(Picasso.Priority.HIGH).into(imageView);
            }
        });
        //Creates the Account-Header
        AccountHeader accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.img_default_wallpaper)
                .withTextColorRes(R.color.white)
                .withProfileImagesClickable(true)
                .withCurrentProfileHiddenInList(true)
                .withDividerBelowHeader(false).withCloseDrawerOnProfileListClick(true)
                .withSelectionListEnabledForSingleProfile(false)
                .withOnAccountHeaderListener(this::onProfileImageClick)
                .addProfiles(new ProfileDrawerItem()
                        .withName(info.getString("userName", getString(R.string.code_error)))
                        .withIcon(info.getString("userImage", "."))
                        .withEmail(ApiClient.getStateText(
                                info.getString("userState"),
                                info.getBoolean("userSex", false)
                        ))
                ).build();

        // A custom header background is loaded only for a non-empty URL; otherwise the default
        // wallpaper from the builder stays. Load exceptions are printed, not thrown.
        String header = info.getString("userHeader", null);
        if(header != null && !header.isEmpty()) {
            try {
                Picasso.get()
                        .load(header)
                        .fit()
                        .into(accountHeader.getHeaderBackgroundView());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //Creates the drawer
        drawer = new DrawerBuilder(this)
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggleAnimated(true)
                .withFullscreen(false)
                .withAccountHeader(accountHeader)
                .withDisplayBelowStatusBar(true)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_home)
                                .withIcon(R.drawable.ic_home)
                                .withIdentifier(1),
                        new PrimaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_private_messages)
                                .withIcon(R.drawable.ic_messages)
                                .withIdentifier(2),
                        new PrimaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_notifications)
                                .withIcon(R.drawable.ic_notifications)
                                .withIdentifier(3),
                        new PrimaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_cuddle)
                                .withIcon(R.drawable.ic_cuddle)
                                .withIdentifier(4),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_follow)
                                .withIcon(R.drawable.ic_binoculars)
                                .withIdentifier(5),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_search)
                                .withIcon(R.drawable.ic_search)
                                .withIdentifier(6),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_ranking)
                                .withIcon(R.drawable.ic_ranking)
                                .withIdentifier(7),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_lists)
                                .withIcon(R.drawable.ic_bookmark)
                                .withIdentifier(8),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_settings)
                                .withIcon(R.drawable.ic_settings)
                                .withIdentifier(9),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_sponsoring)
                                .withIcon(R.drawable.ic_star_blue)
                                .withIconColor(0xFFF44336)
                                .withIdentifier(13),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_about)
                                .withIcon(R.drawable.ic_about)
                                .withIdentifier(10),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_privacy_policy)
                                .withIcon(R.drawable.ic_security)
                                .withIdentifier(11),
                        new SecondaryDrawerItem()
                                .withName(R.string.code_main_drawer_section_imprint)
                                .withIdentifier(12)
                ).withOnDrawerItemClickListener(this::onDrawerItemSelected).build();

        // The moderation item gets no identifier and carries its own click listener,
        // onModerationSelected.
        if(mod) {
            drawer.addItem(
                    new SecondaryDrawerItem()
                            .withName("Moderation")
                            .withIcon(R.drawable.ic_account_star)
                            .withIconColorRes(R.color.pink_700)
                            .withOnDrawerItemClickListener(this::onModerationSelected)
            );
        }
    }

    /**
     * Opens the signed-in user's own profile under the tag "U" plus the user ID, and returns true
     * to mark the header click as handled.
     */
    private boolean onProfileImageClick(View view, IProfile profile, boolean current) {
        drawer.closeDrawer();
        replaceFragment(ProfileFragment.newInstanceById(userId), "U" + userId);
        return true;
    }

    /**
     * Maps drawer identifiers to screens. Returns true once something is opened. Returns false for
     * guests blocked from the feed or lists, and for any identifier outside 1 to 13.
     */
    private boolean onDrawerItemSelected(View view, int position, IDrawerItem drawerItem) {
        drawer.closeDrawer();
        switch ((int) drawerItem.getIdentifier()) {
            case 1: {
                //clear the stack (pop inclusive)
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Home is added by a posted transaction after the stack is emptied, so it ends up
                // as the only back stack entry.
                showFragmentByName("HomeFragment");
                break;
            }
            case 2:
                // Mode 2 is stored in the shared extras before the overview opens. The intent path
                // stores 1 for MAIN_CHAT and 2 for MAIN_PM.
                getOrCreateExtras().putInt("chat_overview_mode", 2);
                showFragmentByName("ChatOverviewFragment");
                break;
            case 3:
                showFragmentByName("NotificationsFragment");
                break;
            case 4:
                showFragmentByName("CuddleFragment");
                break;
            case 5:
                // Guests get the upgrade dialog instead of the followed feed. Members get a
                // JokesPreviewFragment of feed type 4 with sort "3" and its floating button
                // hidden.
                if(guest) {
                    showGuestDialogAsync();
                    return false;
                } else {
                    JokesPreviewFragment jokesFragment = new JokesPreviewFragment();
                    jokesFragment.setFeedType(4);
                    jokesFragment.setSort("3");
                    jokesFragment.setQuery(getString(R.string.code_feed_title));
                    jokesFragment.setFabHidden(true);
                    replaceFragment(jokesFragment, "FEED");
                }
                break;
            case 6:
                showFragmentByName("SearchFragment");
                break;
            case 7:
                showFragmentByName("RankingFragment");
                break;
            case 8:
                // Same guest gate as the feed. Members get the favorite lists, created with
                // arguments 1 and null.
                if(isGuest()) {
                    showGuestDialogAsync();
                    return false;
                }
                replaceFragment(FavoriteListFragment.newInstance(1, null), "Lists");
                break;
            case 9:
                showFragmentByName("PreferencesFragment");
                break;
            case 10:
                showFragmentByName("AboutOverviewFragment");
                break;
            case 11:
                // Privacy policy and imprint appear as dialogs over the current screen, with
                // detail keys "5" and "6", so they add no back stack entry.
                AboutDetailDialog detail = new AboutDetailDialog();
                detail.setDetailKey("5");
                detail.show(getSupportFragmentManager(), "p");
                break;
            case 12:
                AboutDetailDialog imprint = new AboutDetailDialog();
                imprint.setDetailKey("6");
                imprint.show(getSupportFragmentManager(), "im");
                break;
            case 13:
                replaceFragment(new SponsoringFragment(), "Sponsoring");
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Opens a provider list for the "categories" provider under the tag "mod", going through
     * replaceFragment like other screens.
     */
    private boolean onModerationSelected(View view, int position, IDrawerItem drawerItem) {
        Bundle args = new Bundle();
        args.putString("provider", "categories");
        replaceFragment(ProviderListFragment.newInstance(args), "mod");
        return true;
    }

    public void refreshActivityChart() {
        // Loading is skipped only when the chart item 24827 is already in the drawer and the
        // stored update time plus three hours (3*60*60*1000 = 10,800,000 ms) still lies in the
        // future, i.e. the chart is fresh. In every other case a new loader starts.
        if(drawer.getDrawerItem(24827L) != null &&
                Preferences.getLong("user_data_last_activity_chart_update", 0) + 3*60*60*1000 > System.currentTimeMillis()) {
            return;
        }
        // The same cache object is read in onLoaded and passed to every reload, so the loader
        // fills it and the callback reads it back.
        PointsChartCache cache = new PointsChartCache(this);
        PointsChartHelper.ChartCallback chartCallback = new PointsChartHelper.ChartCallback() {
            // Inserts a non-selectable "unavailable" item at position 1. Tapping it calls
            // reloadChart with the same cache.
            private void showUnavailableItem(PointsChartCache cache) {
                drawer.addItemAtPosition(
                        new SecondaryDrawerItem()
                                .withName(R.string.code_drawer_chart_unavailable_title)
                                .withDescription(R.string.code_drawer_chart_unavailable_message)
                                .withIdentifier(24826)
                                .withSelectable(false)
                                .withOnDrawerItemClickListener((view, position, drawerItem) -> reloadChart(cache, view, position, drawerItem)),
                        1);
            }

            // Removes the unavailable item and starts a new loader with this same callback, so the
            // outcome again goes through onLoaded or onFailed.
            private boolean reloadChart(PointsChartCache cache, View view, int position, IDrawerItem item) {
                drawer.removeItem(24826L);
                PointsChartHelper.ChartDataLoader reloadLoader = new PointsChartHelper.ChartDataLoader(api, this, cache);
                reloadLoader.start();
                return true;
            }

            @Override
            public void onLoaded() {
                // A reload less than 10 minutes (600,000 ms) after the previous one is logged as
                // an analytics event. For example, 240,000 ms since the last load logs
                // time_difference 240000. lastChartUpdate is 0 after creation, so the first load
                // never logs.
                if(System.currentTimeMillis() - lastChartUpdate < 10*60*1000) {
                    new AnalyticsTracker.EventBuilder("drawer_chart_li_reload")
                            .putLong("time_difference", System.currentTimeMillis() - lastChartUpdate)
                            .log();
                }
                // Both timestamps are written before the data check, so a load returning one point
                // or none still updates them while no chart item is added.
                lastChartUpdate = System.currentTimeMillis();
                Preferences.putLong("user_data_last_activity_chart_update", System.currentTimeMillis());
                PointsHistory[] chartData = cache.loadChartItems();
                if(chartData == null || chartData.length <= 1) return;
                // Any old chart item or unavailable item is removed first, so at most one of them
                // sits at position 1.
                if (drawer.getDrawerItem(24827) != null) {
                    drawer.removeItem(24827);
                }
                if(drawer.getDrawerItem(24826L) != null) {
                    drawer.removeItem(24826L);
                }
                //Create the view and attach it to the drawer
                View chartView = PointsChartHelper.createChartView(MainActivity.this);
                drawer.addItemAtPosition(
                        new ContainerDrawerItem()
                                .withView(chartView)
                                .withHeight(DimenHolder.fromResource(R.dimen.material_drawer_item_primary))
                                .withIdentifier(24827)
                                .withSelectable(false),
                        1);
            }

            @Override
            public void onFailed() {
                // When either item is already present the failure is ignored; this keeps an older
                // chart visible and avoids a second unavailable item. The insert is posted through
                // handler to the main thread.
                if(drawer.getDrawerItem(24826L) != null || drawer.getDrawerItem(24827L) != null) {
                    return;
                }
                handler.post(() -> showUnavailableItem(cache));
            }
        };
        PointsChartHelper.ChartDataLoader loader = new PointsChartHelper.ChartDataLoader(api, chartCallback, cache);
        loader.start();
    }

    /**
     * Target of the back stack listener. It reads whatever fragment main_content holds after the
     * change has been applied.
     */
    private void updateToolbarForCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        updateToolbarForFragment(fragment);
    }

    private void onCounterClicked(View view) {
        drawer.openDrawer();
    }

    /**
     * Receives the result of the LoaderThread started in each onResume. With a valid token nothing
     * happens.
     */
    private void onLoginResult(LoaderThread.LoadResult result) {
        if(!result.getTokenValid()) {
            //Invalid token: Restart app
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Only button of the corrupted-database dialog. The dialog is not cancelable, so the activity
     * always finishes from here.
     */
    private void onDatabaseDialogExit(DialogInterface dialog, int which) {
        finish();
    }

    private void selectDrawerItem(long entry) {
        // The false argument selects the item without firing its click listener, so no navigation
        // is triggered.
        drawer.setSelection(entry, false);
    }

    private void setToolbarSubtitle(String text) {
        if (toolbar != null) {
            toolbar.setSubtitle(text);
        }
    }

    private void setToolbarTitle(String text) {
        if (toolbar != null) {
            toolbar.setTitle(text);
        }
    }

    private void showProgress() {
        // Shows and fades in the bar only when it is not already visible, so repeated calls do not
        // restart the animation.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).playOn(progressBar);
        }
    }

    private void hideProgress() {
        // Visibility becomes GONE only when the fade-out ends, so a check right after this call
        // can still see the bar as visible.
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(progressBar);
    }

    /**
     * Shows a snackbar-action with button.
     *
     * @param message  required
     * @param color    required
     * @param text     required
     * @param listener required
     */
    private void showActionSnackbar(String message, int color, CharSequence text, View.OnClickListener listener) {
        // Runs on the main thread through showActionSnackbarAsync, which has already resolved the
        // color. Unlike showSnackbarLevel it does not move the fragment's floating button.
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(color);
        snackbar.getView().announceForAccessibility(message);
        snackbar.setAction(text, listener);
        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"));
        snackbar.setDuration(Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void setActionBarShown(boolean shown) {
        if (getSupportActionBar() != null) {
            if (!shown) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        }
    }

    private void showGuestDialog() {
        GuestUpgradeFragment guestUpgradeFragment = new GuestUpgradeFragment();
        guestUpgradeFragment.show(getSupportFragmentManager(), "GUD");
    }

    /**
     * Runs on the handler, posted by showFragmentByName. The back stack entry is named after the
     * fragment. Guest-gated names return before the commit, so the transaction is dropped and only
     * the guest dialog appears.
     */
    private void showStartFragment(String fragmentName) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(fragmentName);
        Timber.tag(TAG).d("Navigating to: %s", fragmentName);
        // Home, search, preferences, about, ranking and cuddle reuse cached fields. Chat,
        // notifications, chat overview and add-joke are new instances each time, and the chat
        // overview is added without a tag.
        switch (fragmentName) {
            case "HomeFragment":
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                transaction.replace(R.id.main_content, homeFragment, "HomeFragment");
                break;
            case "ChatFragment":
                if(guest) {
                    showGuestDialogAsync();
                    return;
                }
                transaction.replace(R.id.main_content, new ChatFragment(), "ChatFragment");
                break;
            case "SearchFragment":
                if (searchFragment == null) {
                    searchFragment = new SearchFragment();
                }
                transaction.replace(R.id.main_content, searchFragment, "SearchFragment");
                break;
            case "NotificationsFragment":
                transaction.replace(R.id.main_content, new NotificationsFragment(), "NotificationsFragment");
                break;
            case "ChatOverviewFragment":
                if(guest) {
                    showGuestDialogAsync();
                    return;
                }
                transaction.replace(R.id.main_content, new ChatOverviewFragment());
                break;
            case "PreferencesFragment":
                // Guests get a separate preference screen tagged "GPrefs", which is never cached.
                if (guest) {
                    transaction.replace(R.id.main_content, new GuestPreferencesFragment(), "GPrefs");
                } else {
                    if (preferencesFragment == null) {
                        preferencesFragment = new GeneralPreferencesFragment();
                    }
                    transaction.replace(R.id.main_content, preferencesFragment, "PreferencesFragment");
                }
                break;
            case "AboutOverviewFragment":
                if(aboutFragment == null) {
                    aboutFragment = new AboutOverviewFragment();
                }
                transaction.replace(R.id.main_content, aboutFragment, "AboutOverviewFragment");
                break;
            case "RankingFragment":
                if (rankingFragment == null) {
                    rankingFragment = new RankingFragment();
                }
                transaction.replace(R.id.main_content, rankingFragment, "RankingFragment");
                break;
            case "CuddleFragment":
                if(guest) {
                    showGuestDialogAsync();
                    return;
                }
                if (cuddleFragment == null) {
                    cuddleFragment = new CuddleFragment();
                }
                transaction.replace(R.id.main_content, cuddleFragment, "CuddleFragment");
                break;
            case "AddJokeFragment":
                if(guest) {
                    showGuestDialogAsync();
                    return;
                }
                transaction.replace(R.id.main_content, new AddJokeFragment(), "AddJokeFragment");
                break;
        }
        // The commit call depends on the static paused flag. Because paused starts out true,
        // anything committed before the first onResume takes the commitAllowingStateLoss() branch.
        if (paused) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Opens the "quatanor" data store; this is called on every resume. If opening throws, the
     * database is deleted and a non-cancelable dialog with only an exit button is shown.
     */
    public final void initDatabase() {
        try {
            Timber.tag(TAG).d("Creating new Inquiry instance...");
            DataStore.with(this, "quatanor")
                    .start();
        } catch (Exception ex) {
            Timber.e(ex, "PrepareDatabase failed!");
            deleteDatabase("quatanor");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.main_database_corrupted_dialog_title)
                    .setMessage(R.string.main_database_corrupted_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.code_exit, this::onDatabaseDialogExit)
                    .show();
        }
    }

    /**
     * A null argument means the fragment currently in main_content. Only a TitleFragment reporting
     * canRefresh gets scroll-away flags; any other fragment pins the toolbar.
     */
    public final void updateToolbarForFragment(Fragment fragment) {
        if(fragment == null) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        }
        if (fragment instanceof TitleFragment) {
            TitleFragment f = (TitleFragment) fragment;
            setToolbarScrollFlags(f.canRefresh());
        } else {
            setToolbarScrollFlags(false);
        }
    }

    /**
     * The cast requires the toolbar's parent to be an AppBarLayout. With refresh enabled, the
     * toolbar scrolls off and comes back on any downward scroll; flags of 0 keep it fixed.
     */
    public final void setToolbarScrollFlags(boolean refreshEnabled) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(refreshEnabled ?
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);
        toolbar.setLayoutParams(params);
    }

    /**
     * Sets the visibility of the progress-indicator
     * @param visible The new visibility
     * @deprecated
     */
    @Deprecated
    public void setProgressVisible(final boolean visible) {
        // Showing is always posted, because showProgress checks visibility itself; hiding is
        // posted only while the bar is not yet GONE. Both go through the main-thread handler, so
        // callers may be on any thread.
        if (visible) {
            handler.post(this::showProgress);
        } else if (progressBar.getVisibility() != View.GONE) {
            handler.post(this::hideProgress);
        }
    }

    /**
     * Selects the drawer item with the given identifier on the main thread.
     * @param identifier The identifier of the item to be selected
     */
    public void selectDrawerItemAsync(final long identifier) {
        handler.post(() -> selectDrawerItem(identifier));
    }

    /**
     * Sets the toolbar subtitle on the main thread.
     * @param text The new subtitle text
     */
    public void setToolbarSubtitleAsync(final String text) {
        handler.post(() -> setToolbarSubtitle(text));
    }

    /**
     * Sets the toolbar title on the main thread.
     * @param text The new title text
     */
    public void setToolbarTitleAsync(final String text) {
        handler.post(() -> setToolbarTitle(text));
    }

    /**
     * For more information see {@link View#setOnClickListener(View.OnClickListener)}
     * @param listener The new click listener
     */
    public void setToolbarClickListener(View.OnClickListener listener) {
        toolbar.setOnClickListener(listener);
    }

    /**
     * Shows a snackbar with a string resource and the given level.
     * @param text The text
     * @param flag The flag
     */
    public void showSnackbarResource(int text, int flag) {
        showSnackbarLevel(getString(text), flag);
    }

    /**
     * Shows a snackbar with the given level: 1 - Message, 2 - Warning, 3 - Error, 4 - Success, else - Default
     * @param text The text
     * @param flag The flag
     */
    public void showSnackbarLevel(final String text, int flag) {
        int color;
        switch (flag) {
            case 1:
                //Message
                color = getResources().getColor(R.color.blue_700);
                break;
            case 2:
                //Warning
                color = getResources().getColor(R.color.orange_700);
                break;
            case 3:
                //Error
                color = getResources().getColor(R.color.red_700);
                break;
            case 4:
                //Success
                color = getResources().getColor(R.color.green_700);
                break;
            default:
                //Default to grey
                color = getResources().getColor(R.color.grey_900);
                break;
        }

        // The current fragment is captured when the runnable runs. If it is a TitleFragment, its
        // floating button is raised by the snackbar's height when the snackbar shows and reset to
        // 0 when it is dismissed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content);
                Snackbar snackbar = Snackbar.make(
                        findViewById(android.R.id.content),
                        text,
                        Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(color);
                snackbar.getView().announceForAccessibility(text);
                snackbar.addCallback(new Snackbar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        if(current instanceof TitleFragment) {
                            ((TitleFragment) current).moveFab(0);
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        if(current instanceof TitleFragment) {
                            ((TitleFragment) current).moveFab(snackbar.getView().getHeight());
                        }
                    }
                });
                snackbar.show();
            }
        });
    }

    /**
     * Show a snackbar with the specified "level" and an additional button
     *
     * @param message  required
     * @param flag     The level: 1 - Message, 2 - Warning, 3 - Error, 4 - Success, else - Default
     * @param text     required
     * @param listener required
     */
    public void showActionSnackbarAsync(String message, int flag, CharSequence text, View.OnClickListener listener) {
        // Resolves the level color on the calling thread, with the same mapping as
        // showSnackbarLevel, then posts the snackbar to the main thread.
        int color;
        switch (flag) {
            case 1:
                //Message
                color = getResources().getColor(R.color.blue_700);
                break;
            case 2:
                //Warning
                color = getResources().getColor(R.color.orange_700);
                break;
            case 3:
                //Error
                color = getResources().getColor(R.color.red_700);
                break;
            case 4:
                //Success
                color = getResources().getColor(R.color.green_700);
                break;
            default:
                //Default to grey
                color = getResources().getColor(R.color.grey_900);
                break;
        }

        handler.post(() -> showActionSnackbar(message, color, text, listener));
    }

    @Override
    public void onBackPressed() {
        // The order matters. An open drawer closes first. With more than one back stack entry, the
        // current TitleFragment may consume the press through canGoBack; otherwise the stack pops
        // and the toolbar title, subtitle and progress bar are reset.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            setToolbarScrollFlags(false);
            // The canGoBack check runs only when the manager holds more than one fragment. The
            // scroll flags were already reset above, even if the fragment then consumes the press.
            if(getSupportFragmentManager().getFragments().size() > 1) {
                try {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
                    if(f instanceof TitleFragment && ((TitleFragment) f).canGoBack()) {
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            getSupportFragmentManager().popBackStack();
            setToolbarTitleAsync(getString(R.string.app_name));
            setToolbarSubtitleAsync(null);
            setProgressVisible(false);
        } else {
            // With one back stack entry or none, the task moves to the background instead of
            // finishing, so the activity and its back stack stay alive.
            Timber.tag(TAG).d("It seems like there is just one fragment last, finishing now...");
            moveTaskToBack(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInit.initPicasso(this);
        AppInit.initPreferences(this);
        AppInit.initResources(this);
        AnalyticsTracker.init(this);

        // The night style is stored in themeRes so onResume can detect a change, and the base
        // style is applied on top. Both happen before setContentView, so the layout inflates with
        // them.
        setTheme(themeRes = ThemeResolver.resolveNightThemeStyle());
        getTheme().applyStyle(ThemeResolver.getThemeStyle(), true);
        //Fix status-bar color for Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, tv, true);
            int color = tv.data;
            getWindow().setStatusBarColor(color);
        }
        applyScreenOrientation();

        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Created on the main thread, so every post through it runs there. onDestroy removes all
        // its pending callbacks.
        handler = new Handler();
        //Retrieving the intent info bundle, sent by LoginActivity
        info = getIntent().getBundleExtra("info");
        if(info == null) {
            //If the bundle is null the verified will be default false
            info = new Bundle();
        }

        // Without verified set to true the activity finishes at once, and returning here skips the
        // rest of the setup.
        if (!info.getBoolean("verified", false)) {
            Toast.makeText(this, "Wrong parameters, please restart the application!", Toast.LENGTH_LONG).show();
            finish();
            Timber.tag(TAG).w("Intent not verified, aborting!");
            return;
        }

        // An empty string is used when userID is missing.
        userId = info.getString("userID", "");
        guest = info.getBoolean("userGuest", false);
        mod = info.getBoolean("userMod", false);
        Timber.tag(TAG).i("User-ID %s | Guest? %s | Mod? %s",userId, guest, mod);

        api = new ApiClient(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Reads the intent's info extra again. It cannot be null here, because a missing bundle
        // fails the verified check above.
        api.setBaseUrl(getIntent().getBundleExtra("info").getString("api"));
        Timber.tag(TAG).d("Using API URL: %s", api.getBaseUrl());

        counterText = "0";
        //Setting up the Toolbar
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        navHelper = new PreferenceNavigation(this);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        progressBar = (SmoothProgressBar) findViewById(R.id.main_progress);
        Drawable indeterminateDrawable = new SmoothProgressDrawable.Builder(this)
                .colors(getResources().getIntArray(R.array.progressbar_colors))
                .speed(0.8f)
                .interpolator(new DecelerateInterpolator())
                .sectionsCount(4)
                .separatorLength(0)
                .progressiveStartSpeed(1)
                .progressiveStopSpeed(3.4f)
                .mirrorMode(false)
                .build();
        progressBar.setIndeterminateDrawable(indeterminateDrawable);

        // Keeps the screen on while this window is shown, when the user has enabled the
        // preference.
        if(Preferences.getBoolean("user_keep_screen_awake", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setupNavigationDrawer();

        // Opens the drawer on the very first run and records that, so later starts leave it
        // closed.
        if (!Preferences.getBoolean("user_introduced", false)) {
            drawer.openDrawer();
            Preferences.putBoolean("user_introduced", true);
        }

        // After a theme-triggered recreate the flag is consumed and no start screen is pushed.
        // Otherwise a "quatanor_goto" extra chooses the screen through handleIntentAction, and
        // without one home is shown.
        if(Preferences.getBoolean("system_start_with_preferences", false)) {
            //Used for such cases the theme has changed, etc... (See: onResume)
            Preferences.putBoolean("system_start_with_preferences", false);
        } else if(getIntent().hasExtra("quatanor_goto")) {
            handleIntentAction(getIntent().getStringExtra("quatanor_goto"), getIntent());
        } else {
            showFragmentByName("HomeFragment");
        }

        // While paused is still set, as before the first onResume, the counter thread returns
        // without a request; onResume calls this again.
        refreshNavCounters();

        //Listens for changes in the fragment stack
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateToolbarForCurrentFragment);

        // Checks for a changelog through the api, and the results arrive in ChangelogListener.
        ChangelogChecker checker = new ChangelogChecker(new ChangelogListener(), api);
        checker.checkChangelog();

        // Mentionable users sync at most every 4 days (345,600,000 ms) with data saver on, and
        // every 2 days (172,800,000 ms) otherwise, counted from the stored
        // app_mentionable_users_time.
        long updateTimeout = NetworkUtils.isDataSaverActive(this) ? 1000L*3600L*24L*4L : 1000L*3600L*24L*2L;
        if((System.currentTimeMillis() - Preferences.getLong("app_mentionable_users_time", 0) > updateTimeout)) {
            new MentionableUser.MentionSyncThread(this, getApi(), new MentionableUser.MentionCallback() {
                private void startSync() {
                    new MentionableUser.MentionSyncThread(MainActivity.this, getApi(), this).start();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onError(String message) {
                    // A failure retries after 2 minutes (120,000 ms) with the same callback,
                    // repeating on each error, but not while paused or with data saver on.
                    if(paused || NetworkUtils.isDataSaverActive(MainActivity.this)) return;
                    handler.postDelayed(this::startSync, 2L*60L*1000L);
                }

                @Override
                public void onSuccess() {

                }
            }).start();
        }

        //Refreshes the navigation-counters every 20 seconds
        new DelayedRunner(new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself every 20,000 ms until onDestroy clears the handler.
                // Each run starts a fetch thread, which does nothing while paused.
                refreshNavCounters();
                handler.postDelayed(this, 20000L);
            }
        }, 20000L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The counter item uses the badge layout as its action view. The button takes the latest
        // counterText and opens the drawer when tapped.
        counterItem = menu.findItem(R.id.action_counter);
        MenuItemCompat.setActionView(counterItem, R.layout.badge);
        counterButton = (Button) MenuItemCompat.getActionView(counterItem)
                .findViewById(R.id.badge);
        counterButton.setText(counterText);
        counterButton.setOnClickListener(this::onCounterClicked);
        //Update the visibility
        counterItem.setVisible(!counterButton.getText().toString().equals("0"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foreground = false;
        if (handler != null) {
            // Removing every pending callback stops the 20-second counter loop, posted chart and
            // sync work and the dialog timers once the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only notification intents are handled here, and the "quatanor_goto" extra selects the
        // screen.
        if(NotificationIntents.isNotificationIntent(intent)) {
            Timber.tag(TAG).d("Updated Intent is type of notification intent!");
            handleIntentAction(intent.getStringExtra("quatanor_goto"), intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The random feed is a JokesPreviewFragment of feed type 6 with sort "4". Home is then
        // marked selected in the drawer without firing its listener.
        if (itemId == R.id.action_random) {
            JokesPreviewFragment jokesFragment = new JokesPreviewFragment();
            jokesFragment.setFeedType(6);
            jokesFragment.setQuery(getString(R.string.code_jokes_random));
            jokesFragment.setFabHidden(true);
            jokesFragment.setSort("4");
            replaceFragment(jokesFragment, "RND");
            selectDrawerItemAsync(1);
        } else if (itemId == android.R.id.home) {
            drawer.openDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The data store is released only when the activity is finishing; otherwise it stays open,
        // and initDatabase runs again on resume.
        paused = true;
        if (isFinishing()) {
            DataStore.release(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before anything below, so fragment commits from here on use commit() and the
        // counter thread is allowed to fetch.
        paused = false;

        AnalyticsTracker.logAppOpen();
        RemoteConfigHelper.fetchRemoteConfig();
        ResumeHandler.onActivityResumed();

        initDatabase();

        // A different night style means the theme changed while the activity was away. The flag
        // makes the recreated onCreate skip pushing a start screen.
        if (themeRes != ThemeResolver.resolveNightThemeStyle()) {
            //If the user changes the theme manually at runtime
            themeRes = ThemeResolver.resolveNightThemeStyle();
            Preferences.putBoolean("system_start_with_preferences", true);
            recreate();
        }

        // Checks the login token on every resume. An invalid token is handled in onLoginResult,
        // and errors are only printed.
        new LoaderThread(this,
                this::onLoginResult,
                Throwable::printStackTrace).start();

        refreshNavCounters();
        // lastChartUpdate is 0 after each creation, so the first resume always calls
        // refreshActivityChart, and that method's own three-hour check decides whether to load.
        long diff = System.currentTimeMillis() - lastChartUpdate;
        if(diff > 90*60*1000 || drawer.getDrawerItem(24826L) != null || drawer.getDrawerItem(24827L) == null) {
            //Reload the chart every 90 minutes, when it failed or when it is missing
            refreshActivityChart();
        }

        PollfishSurvey.scheduleSurvey(getApi(), this, new SurveyListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        foreground = true;
        // Coming to the foreground cancels all notifications this app has shown.
        if (getSystemService(Context.NOTIFICATION_SERVICE) != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // foreground stays true after a plain stop, for example after moveTaskToBack. It is
        // cleared only when finishing, here or in onDestroy.
        if (isFinishing()) {
            foreground = false;
        }
    }

    /**
     * Handles the intent-action and opens the page as soon as possible.
     * @param action The intent-action
     */
    public final void handleIntentAction(String action, Intent intent) {
        // Actions not listed are ignored. Every screen opens through openFragment except
        // MAIN_VIEW_JOKE, which uses replaceFragment and so commits normally once resumed.
        switch (action) {
            case "MAIN_ADD_JOKE": {
                String data = intent.getStringExtra("quatanor_joke");
                AddJokeFragment fragment = new AddJokeFragment();
                fragment.setPreset(true, data);
                // Appending the current time gives each preset add-joke screen its own tag and
                // back stack name.
                openFragment(fragment, "AddJokeCustom" + System.currentTimeMillis());
                break;
            }
            case "MAIN_VIEW_JOKE": {
                String data = intent.getStringExtra("quatanor_joke");
                ArrayList list = new ArrayList<>();
                // A one-item list holds a Joke built from the given data string, with blanks,
                // nulls and 0 for the rest; the pager is created with first argument 5 and opens
                // at index 0.
                list.add(new Joke(data, "", null, null, null, null, null, 0));
                replaceFragment(SingleJokePagerFragment.createInstance(5, null, null, null, false, list, 0), "SJ"+data);
                break;
            }
            case "MAIN_PM":
                getOrCreateExtras().putInt("chat_overview_mode", 2);
                openFragment(new ChatOverviewFragment(), "ChatOverviewFragment");
                break;
            case "MAIN_CHAT":
                getOrCreateExtras().putInt("chat_overview_mode", 1);
                openFragment(new ChatOverviewFragment(), "ChatOverviewFragment");
                break;
            case "MAIN_NOTIFICATIONS":
                openFragment(new NotificationsFragment(), "NotificationsFragment");
                break;
            case "MAIN_CUDDLE":
                openFragment(new CuddleFragment(), "CuddleFragment");
                break;
            case "MAIN_HOME":
                // Reuses the cached home instance, as showStartFragment does.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                openFragment(homeFragment, "HomeFragment");
                break;
        }
    }

    public boolean isGuest() {
        return guest;
    }

    public boolean isMod() {
        return mod;
    }

    @Override
    public void onFragmentDetached() {
        // Resets the toolbar title to the app name, read through ResourceHelper, when a fragment
        // reports that it has detached.
        if(toolbar != null) {
            toolbar.setTitle(ResourceHelper.getString(R.string.app_name));
        }
    }

    //Preference listener
    @Override
    public PreferenceFragmentCompat onBuildPreferenceFragment(String rootKey) {
        // Every nested preference screen is built as a GeneralPreferencesFragment rooted at the
        // given key.
        return GeneralPreferencesFragment.newInstance(rootKey);
    }

    //Preference listener
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
        // Returning true tells the preference library that navHelper has handled the screen
        // change.
        navHelper.onPreferenceStartScreen(getSupportFragmentManager(), preferenceFragment, preferenceScreen);
        return true;
    }

    //TitleChangeListener-Implementation
    @Override
    public void onTitleChanged(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setActionBarShownAsync(boolean shown) {
        // Posting lets callers on any thread show or hide the action bar.
        handler.post(() -> setActionBarShown(shown));
    }

    public void showGuestDialogAsync() {
        // Posting lets background callers, such as the navigation methods, show the dialog on the
        // main thread.
        handler.post(this::showGuestDialog);
    }

    /**
     * Replaces the content with the given fragment and adds it to the back stack.
     *
     * @param tag The tag and back stack name of the fragment
     */
    @SuppressWarnings("deprecation")
    public void replaceFragment(Fragment fragment, String tag) {
        // Sets the toolbar scroll flags for the incoming fragment before it is attached, then
        // resets title, subtitle, keyboard and progress bar. The tag doubles as the back stack
        // name. commit() is used only while resumed; while paused, commitAllowingStateLoss() is
        // used.
        updateToolbarForFragment(fragment);
        setToolbarTitleAsync(getString(R.string.app_name));
        setToolbarSubtitleAsync(null);
        hideKeyboard(this);
        setProgressVisible(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(tag);
        transaction.replace(R.id.main_content, fragment, tag);
        if (paused) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Shows one of the main fragments by its name.
     *
     * @param fragmentName The name of the (overview) fragment
     */
    public void showFragmentByName(String fragmentName) {
        // The toolbar flags are computed for the fragment still shown, because the new one is only
        // created by the posted showStartFragment. The back stack listener updates them after the
        // change.
        updateToolbarForFragment(null);
        setToolbarTitleAsync(getString(R.string.app_name));
        setToolbarSubtitleAsync(null);
        MainActivity.hideKeyboard(this);
        setProgressVisible(false);
        handler.post(() -> showStartFragment(fragmentName));
    }

    /**
     * Replaces the content with the given fragment and adds it to the back stack.
     *
     * @param fragment The overview fragment
     */
    public void openFragment(Fragment fragment, String tag) {
        updateToolbarForFragment(fragment);
        setToolbarTitleAsync(getString(R.string.app_name));
        setToolbarSubtitleAsync(null);
        MainActivity.hideKeyboard(this);
        setProgressVisible(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(tag);
        transaction.replace(R.id.main_content, fragment, tag);
        // Unlike replaceFragment, this always commits with commitAllowingStateLoss(), whatever the paused state. Intent
        // handling from onCreate and onNewIntent goes through here.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Starts a new thread on each call to fetch badge counts. The counts are applied on the main
     * thread only when the response's check flag is true, and nothing is fetched while paused.
     */
    public void refreshNavCounters() {
        Thread counterThread = new Thread() {
            private void updateCounters(JSONObject jsonObject) {
                // Items 2, 3 and 4 are cast to PrimaryDrawerItem, so they must stay PrimaryDrawerItems in
                // setupNavigationDrawer. A failed cast or a bad payload is printed and the
                // remaining counters are skipped.
                try {
                    // Each badge shows the first space-separated token of the decoded text; for
                    // example, decoded "3 new" becomes "3".
                    drawer.updateItem(((PrimaryDrawerItem) drawer.getDrawerItem(2L)).withBadge(Base64Utils.decodeBase64(
                            jsonObject.optString("counter_pm", ""))
                            .split(" ")[0]));
                    drawer.updateItem(((PrimaryDrawerItem) drawer.getDrawerItem(3L)).withBadge(Base64Utils.decodeBase64(
                            jsonObject.optString("counter_notifications", ""))
                            .split(" ")[0]));
                    drawer.updateItem(((PrimaryDrawerItem) drawer.getDrawerItem(4L)).withBadge(Base64Utils.decodeBase64(
                            jsonObject.optString("counter_cuddle", ""))
                            .split(" ")[0]));
                    // The total is used as sent, without base64 decoding like the three item
                    // badges. The menu item is hidden only when the total is exactly "0".
                    counterText = jsonObject.optString("counter_total", "0");
                    if (counterButton != null) counterButton.setText(counterText);
                    if (counterItem != null) counterItem.setVisible(!counterText.equals("0"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            @Override
            public void run() {
                super.run();
                setName("UpdateNavCount");
                if(paused) return;
                Timber.tag(TAG).d("Navigation counters update triggered");
                try {
                    // Network call on the background thread. Request or JSON parse failures are
                    // printed, and nothing is updated.
                    String response = api.getNavCounter();
                    JSONObject json = new JSONObject(response);
                    // An interrupted thread drops the result before posting it.
                    if (isInterrupted()) return;
                    if (json.optBoolean("check")) {
                        handler.post(() -> updateCounters(json));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


        };
        counterThread.start();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void applyScreenOrientation() {
        // Unknown values fall back to the user-chosen orientation, the same as "default".
        switch(Preferences.getString("user_screen_orientation", "default")) {
            case "default":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
        }
    }

    /**
     * Constructing one schedules the runnable after time ms, first removing any pending copy of
     * that same runnable so it is not queued twice. The object itself holds no state.
     */
    public class DelayedRunner {
        public DelayedRunner(Runnable runnable, long time) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * Receives the results of the changelog check started in onCreate.
     */
    public class ChangelogListener implements ChangelogChecker.ChangelogListener {

        public ChangelogListener() {
        }

        @Override
        public void onChangelogAvailable(String changelog) {
            Timber.tag(ChangelogListener.class.getSimpleName()).d("A new changelog is available!");
            try {
                Timber.tag(ChangelogListener.class.getSimpleName()).d("Clearing categories and cuddle-stats caches...");
                // Only the cuddle-stats cache is cleared here. A failure is logged, and the dialog
                // is still shown.
                CuddleStatsCache.clearAll(MainActivity.this);
            } catch (Exception ex) {
                Timber.e(ex, "Clearing caches failed!");
            }
            Timber.tag(ChangelogListener.class.getSimpleName()).d("Showing changelog-dialog...");
            // The dialog is shown 500 ms later through the handler, so it runs on the main thread.
            handler.postDelayed(() -> showChangelog(changelog), 500L);
        }

        @Override
        public void onNoChangelog() {
            Timber.tag(ChangelogListener.class.getSimpleName()).d("Unable to get changelog...");
        }

        private void showChangelog(String changelog) {
            // The changelog is rendered as HTML, with HtmlTagHandler for extra tags. Dismissing
            // the dialog in any way records the build.
            new MaterialDialog.Builder(MainActivity.this)
                    .content(Html.fromHtml(changelog, null, new HtmlTagHandler()))
                    .positiveText(R.string.code_ok)
                    .dismissListener(ChangelogListener::onChangelogDismissed)
                    .show();
        }

        /**
         * Stores the fixed build value 5392 under app_changelog_build each time the dialog is
         * dismissed.
         */
        public static void onChangelogDismissed(DialogInterface dialog) {
            //"Acknowledge" the build
            Timber.tag(ChangelogListener.class.getSimpleName())
                    .d("Changelog-dialog complete, acknowledged build: %s", 5392);
            Preferences.putInt("app_changelog_build", 5392);
        }
    }

    /**
     * Receives outcomes from the Pollfish survey scheduled on every resume.
     */
    public class SurveyListener implements PollfishSurvey.SurveyListener {

        public SurveyListener() {}

        @Override
        public void onSurveyCompleted(SurveyInfo surveyInfo) {
            // The survey counts as playful when its class equals "playful", and its reward value
            // is logged with that flag.
            AnalyticsTracker.logSurveyCompleted(surveyInfo.getSurveyClass().equals("playful"), surveyInfo.getRewardValue());

            Pollfish.hide();

            MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                    .cancelable(true)
                    .customView(R.layout.dialog_survey_success, true)
                    .build();

            dialog.show();
            // The success dialog closes itself after 10 seconds (10,000 ms) unless it is dismissed
            // earlier.
            handler.postDelayed(dialog::dismiss, 10*1000L);
        }

        @Override
        public void onUserNotEligible() {
            // Logs the ineligible result, shows an explaining dialog and hides Pollfish.
            AnalyticsTracker.logSurveyNotEligible();

            new MaterialDialog.Builder(MainActivity.this)
                    .title(R.string.code_survey_not_eligible_title)
                    .content(R.string.code_survey_not_eligible_message)
                    .iconRes(R.drawable.ic_dead)
                    .positiveText(R.string.code_survey_not_eligible_positive)
                    .cancelable(true)
                    .show();

            Pollfish.hide();
        }
    }
}
