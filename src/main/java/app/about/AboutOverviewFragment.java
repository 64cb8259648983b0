/*
 * Shows the about overview screen: a list of sections loaded in the background, where tapping a
 * section opens an AboutDetailDialog for its id. onActivityCreated sets up the list, builds a
 * blocking progress dialog and starts an ItemLoader thread. The loader posts showLoading, which
 * opens that dialog and clears the adapter, then posts one OverviewItem per response segment, and
 * finally posts hideLoading. All of these go through the same main-thread Handler, so they run in
 * that order. A failed load offers retry, which starts a fresh loader, or cancel, which leaves the
 * screen.
 */
package app.about;

import app.ui.LicensesFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.AboutItemAdapter.AboutItem;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.ResourceHelper;
import app.core.TitleFragment;

import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutOverviewFragment extends TitleFragment {

    private static final String TAG = AboutOverviewFragment.class.getSimpleName();
    private RecyclerView itemList;
    private MaterialDialog loadingDialog;
    private AboutItemAdapter adapter;

    public AboutOverviewFragment() {
        // Default title; the loader replaces it with the header's title when the response passes
        // its check.
        super(ResourceHelper.getString(R.string.code_about_overview_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_overview, container, false);
        itemList = view.findViewById(R.id.about_overview_items);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.setScreen(getActivity(), "AboutOverviewFragment");
        itemList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        itemList.setItemAnimator(new DefaultItemAnimator());
        itemList.setHasFixedSize(false);
        // Reuses the adapter if the view is recreated; the new load still empties it through
        // showLoading before adding items.
        if (adapter == null) {
            adapter = new AboutItemAdapter(new ArrayList<>(), new AboutItemAdapter.AboutItemListener() {
                @Override
                public void onOverviewClick(AboutItem.OverviewItem item, int index) {
                    AboutDetailDialog detailDialog = new AboutDetailDialog();
                    detailDialog.setDetailKey(item.getId());
                    // The dialog tag is 'a' plus the section id, so id 7 gives 'a7'.
                    detailDialog.show(getActivity().getSupportFragmentManager(), "a" + item.getId());
                }

                @Override
                public void onUserClick(AboutItem.UserItem item, int index) {

                }

                @Override
                public void onLinkClick(AboutItem.LinkItem item, int index) {

                }
            });
        }
        itemList.setAdapter(adapter);
        // Not cancelable, so the user waits until hideLoading dismisses it; it is rebuilt on each
        // onActivityCreated.
        loadingDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.code_about_loading_title)
                .content(R.string.code_about_loading_content)
                .progress(true, 100)
                .progressIndeterminateStyle(false)
                .cancelable(false)
                .build();
        new ItemLoader().start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem licensesItem = menu.add(R.string.code_about_open_source_licenses);
        licensesItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        licensesItem.setOnMenuItemClickListener(this::showLicenses);
    }

    private boolean showLicenses(MenuItem item) {
        // The licenses dialog opens only when a fragment manager is present, but the click is
        // reported as handled either way.
        if (getFragmentManager() != null) {
            LicensesFragment licensesFragment = new LicensesFragment();
            licensesFragment.show(getFragmentManager(), "licenses");
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu is enabled only between onStart and onStop, so the licenses entry appears only
        // while this fragment is started.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setHasOptionsMenu(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the progress dialog so it does not outlive the fragment; it is null if
        // onActivityCreated never ran.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    private class ItemLoader extends Thread {

        private Handler handler;

        ItemLoader() {
            // Bound to the looper of the constructing thread; both onActivityCreated and the retry
            // button run on the main thread, so posts land there.
            handler = new Handler();
        }

        private void addItem(final AboutItem.OverviewItem item) {
            adapter.add(item);
        }

        private void showLoading() {
            loadingDialog.show();
            // Clearing here means a retry replaces earlier items instead of appending duplicates.
            adapter.clear();
        }

        private void hideLoading() {
            loadingDialog.dismiss();
        }

        private void postItem(final AboutItem.OverviewItem item) {
            handler.post(() -> addItem(item));
        }

        private void showParseError(int index) {
            new MaterialDialog.Builder(getContext()).title("Item corrupt").content(String.format(getString(R.string.code_about_overview_parsing_failed_message), String.valueOf(index))).positiveText(R.string.code_ok).cancelable(true).show();
        }

        private void showLoadFailed(Exception ex) {
            // Not cancelable, so the user must choose retry or cancel; the content includes the
            // exception's message.
            new MaterialDialog.Builder(getContext())
                    .title(R.string.code_about_overview_failed_title)
                    .content(String.format(resolveString(R.string.code_about_overview_failed_message), ex.getMessage()))
                    .cancelable(false)
                    .positiveText(R.string.code_retry)
                    .negativeText(R.string.code_cancel)
                    .onPositive((dialog, which) -> retryLoad(dialog, which))
                    .onNegative((dialog, which) -> exitOnCancel(dialog, which))
                    .show();
        }

        private void exitOnCancel(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
            getActivity().onBackPressed();
        }

        /**
         * The new loader posts showLoading again, which reopens the progress dialog and clears any
         * partial items.
         */
        private void retryLoad(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
            new ItemLoader().start();
        }

        @Override
        public void run() {
            Looper.prepare();
            handler.post(() -> showLoading());
            try {
                // The first "#"-separated segment is the header, the following ones are the items
                String apiRaw = getApi().getAboutOverview();
                String[] splitted = apiRaw.split("#");
                JSONObject firstObject = new JSONObject(Base64Utils.decodeBase64(splitted[0]));
                // Items load only when the header has 'check' set to true; otherwise the thrown
                // exception reaches the outer catch and the retry dialog.
                if (firstObject.optBoolean("check", false)) {
                    setTitle(Base64Utils.decodeOrDefault(firstObject.optString("title", null), resolveString(R.string.code_about_overview_title)));
                    for (int i = 1; i < splitted.length; i++) {
                        // Only JSONException is caught per item, so a bad segment shows a parse
                        // error and the loop goes on; any other exception type ends the loop in
                        // the outer catch.
                        try {
                            JSONObject itemObj = new JSONObject(Base64Utils.decodeBase64(splitted[i]));
                            postItem(new AboutItem.OverviewItem(Base64Utils.decodeOrDefault(itemObj.optString("title", null), "#ERR"),
                                    Base64Utils.decodeOrDefault(itemObj.optString("description", null), "#ERR"),
                                    Base64Utils.decodeOrDefault(itemObj.optString("image", null), "#ERR"),
                                    Base64Utils.decodeOrDefault(itemObj.optString("button", null), "#ERR"),
                                    itemObj.optString("id", "-1")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (isAdded()) {
                                // Copied to an effectively final local because the lambda cannot
                                // capture the changing loop variable.
                                int index = i;
                                postOnUiThread(() -> showParseError(index));
                            }
                        }
                    }
                } else {
                    throw new Exception("Parsing index package from remove failed.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isAdded()) {
                    postOnUiThread(() -> showLoadFailed(e));
                }
            } finally {
                // Posted in every outcome, behind showLoading and the items already queued, so the
                // dialog closes once loading ends, even on failure.
                handler.post(() -> hideLoading());
            }
        }
    }
}
