/*
 * Shows a four-page swipeable tab strip plus a floating add button; every page is a joke preview
 * list with the same query, category and list mode but a different sort. Callers configure the
 * fragment through its setters before it is attached. onActivityCreated then builds the adapter,
 * wires the tab strip and page listener, jumps to the requested tab and sets up the button. Scroll
 * callbacks from the pages and page changes drive the button's visibility through the adapter
 * hooks, while the read-only flag keeps it from being shown. Pressing the button hands the
 * category to the activity and opens the add screen.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.comment.JokesPreviewFragment;
import app.comment.SingleJokeFragment;
import app.core.AnalyticsTracker;
import app.core.ResourceHelper;
import app.core.TitleFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import de.quatanor.MainActivity;
import de.quatanor.R;

public class CategoryTabsFragment extends TitleFragment {
    public static final String TAG = CategoryTabsFragment.class.getSimpleName();

    /**
     * Pager adapter whose pages are created on demand; the three hook methods at its end must be
     * overridden, because the base versions throw a NullPointerException when called.
     */
    public static class CategoryTabsAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public String category;
        public int listMode;

        /**
         * Category and list mode are copied here once, so later calls to the fragment's
         * setCategory or setListMode do not reach an adapter that already exists.
         */
        public CategoryTabsAdapter(FragmentManager fm, String category, int listMode) {
            super(fm);
            this.category = category;
            this.listMode = listMode;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle. A position outside 0..3 gets sort "1" and the title
            // "ERR".
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh page; FragmentStatePagerAdapter asks for one whenever a
            // page has to be created or recreated, so every page setting must be applied here.
            JokesPreviewFragment frg = new JokesPreviewFragment();
            frg.setFabHidden(true);
            // The query is read through the hook at creation time, so a page built after setQuery
            // sees the new value while pages already built keep the old one.
            frg.setQuery(getQuery());
            frg.setKeyword(category);
            frg.setFeedType(listMode);
            // Scrolling inside a page hides or shows the host's add button by forwarding to the
            // adapter hooks.
            frg.setScrollListener(new SingleJokeFragment.ActionCallback() {
                @Override
                public void onHideButton() {
                    CategoryTabsAdapter.this.hideAddButton();
                }

                @Override
                public void onShowButton() {
                    CategoryTabsAdapter.this.showAddButton();
                }
            });

            // Maps each position to a sort code passed as-is to the page, e.g. position 2 gets "4"
            // and position 3 gets "3"; getPageTitle labels the same positions.
            switch (position) {
                case 1:
                    frg.setSort("2");
                    break;
                case 2:
                    frg.setSort("4");
                    break;
                case 3:
                    frg.setSort("3");
                    break;
                case 0:
                default:
                    frg.setSort("1");
            }

            return frg;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return ResourceHelper.getString(R.string.code_cat_tabs_highest);
                case 2:
                    return ResourceHelper.getString(R.string.code_cat_tabs_unknown);
                case 3:
                    return ResourceHelper.getString(R.string.code_cat_tabs_newest);
                case 0:
                    return ResourceHelper.getString(R.string.code_cat_tabs_trend);
            }
            return "ERR";
        }

        // Supplied by the hosting fragment
        public String getQuery() {
            // throw null raises a NullPointerException, so an adapter that does not override this
            // hook fails on its first getItem call.
            throw null;
        }

        public void showAddButton() {
            throw null;
        }

        public void hideAddButton() {
            throw null;
        }
    }

    /**
     * pager, addButton and mainHandler are only assigned in onActivityCreated and stay null before
     * it.
     */
    public ViewPager pager;
    public FloatingActionButton addButton;
    public String category;
    public String query;
    public boolean readOnly;
    /**
     * Read once by onActivityCreated, which then resets it to 0.
     */
    public int initialTab = 0;
    public Handler mainHandler;
    public int listMode;

    public CategoryTabsFragment() {
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Also sets the title; onActivityCreated sets it again from a non-null query.
     */
    public void setQuery(String query) {
        this.query = query;
        this.setTitle(query);
    }

    public void setInitialTab(int tab) {
        this.initialTab = tab;
    }

    /**
     * Before onActivityCreated mainHandler is null, so only the flag changes and onActivityCreated
     * applies it; afterwards the change is posted to the main thread and alters visibility only
     * when the current state differs.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (this.readOnly == true) {
            if (this.mainHandler != null)
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CategoryTabsFragment.this.addButton.isShown()) {
                            CategoryTabsFragment.this.addButton.setVisibility(View.GONE);
                        }
                    }
                });
        } else {
            if (this.mainHandler != null)
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!CategoryTabsFragment.this.addButton.isShown()) {
                            CategoryTabsFragment.this.addButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
        }
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    /**
     * On any page but the first, animate to page 0 and report the back press as consumed; on the
     * first page return false so the caller handles it.
     */
    @Override
    public boolean canGoBack() {
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0, true);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        AnalyticsTracker.setScreen(getActivity(), "CatTabsFragment");
        if (this.query != null) {
            this.setTitle(this.query);
        }

        // Handler() binds to the calling thread's looper, which is the main thread in this
        // lifecycle callback, so setReadOnly's posted Runnables run there.
        this.mainHandler = new Handler();

        pager = (ViewPager) getView().findViewById(R.id.frg_cat_tabs_pager);
        SmartTabLayout tabs = (SmartTabLayout) getView().findViewById(R.id.frg_cat_tabs_tabs);
        // Supplies the three hooks: show respects readOnly, hide always hides, and the query comes
        // from this fragment's current field.
        pager.setAdapter(new CategoryTabsAdapter(getChildFragmentManager(), category, listMode) {
            @Override
            public void showAddButton() {
                if (!CategoryTabsFragment.this.readOnly) {
                    addButton.show();
                }
            }

            @Override
            public void hideAddButton() {
                addButton.hide();
            }

            @Override
            public String getQuery() {
                return CategoryTabsFragment.this.query;
            }
        });

        // Selecting a page brings the button back, since scrolling the previous page may have
        // hidden it. The null check matters because setCurrentItem below can fire this before
        // addButton is assigned.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                if (!CategoryTabsFragment.this.readOnly && CategoryTabsFragment.this.addButton != null) {
                    CategoryTabsFragment.this.addButton.show();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        tabs.setViewPager(pager);

        // Jumps to the requested tab after the tab strip is attached; the reset makes a later view
        // creation start on the first page unless setInitialTab is called again.
        pager.setCurrentItem(this.initialTab, true);
        initialTab = 0;

        addButton = (FloatingActionButton) getView().findViewById(R.id.frg_cat_tabs_add);
        setFab(addButton);
        // Stores the category in the activity's extras under "aj_cat" before asking the activity
        // to show the add screen by name.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((de.quatanor.MainActivity) getActivity()).getOrCreateExtras().putString("aj_cat", CategoryTabsFragment.this.category);
                ((de.quatanor.MainActivity) getActivity()).showFragmentByName("AddJokeFragment");
            }
        });

        // Applies a read-only flag set before the handler existed, when setReadOnly could not post
        // the change.
        if (CategoryTabsFragment.this.readOnly == true) {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        // Inflated without attaching to the container; the views inside are looked up later in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_cat_tabs, container, false);
    }

    @Override
    public void onDetach() {
        // Resets the toolbar title to the app name when the fragment leaves its activity.
        super.onDetach();
        ((MainActivity) getActivity()).setToolbarTitleAsync(getString(R.string.app_name));
    }

}
