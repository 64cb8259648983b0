/*
 * Shows the user ranking in a RecyclerView, filled by a worker thread from one server reply.
 * onActivityCreated reuses rankingItems if it already exists and binds it to a new adapter. Only
 * when rankingItems is null does it start a RankingLoader. The loader reads a '#'-separated reply
 * whose first part is a status object, turns each later part into a CuddleItem, and posts the
 * items to the adapter through mainHandler, followed by a closing item. If loading fails,
 * rankingItems is set back to null so that the next view creation loads the list again.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.TitleFragment;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Ranking fragment.
 */
public class RankingFragment extends TitleFragment {

    public static final String TAG = RankingFragment.class.getSimpleName();

    /**
     * Null means the ranking has not been loaded yet, or that the last load failed.
     */
    public ArrayList<CuddleItem> rankingItems;
    public CuddleAdapter adapter;
    public ApiClient api;
    public Handler mainHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handler() binds to the looper of the current thread, which is the main thread in this
        // callback, so later posts run on the UI thread.
        mainHandler = new Handler();
        api = ((MainActivity) getActivity()).getApi();
        AnalyticsTracker.setScreen(getActivity(), "RankingFragment");

        RecyclerView recyclerView = getView().findViewById(R.id.frg_ranking_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // noInit is read before the list is created, so a list kept from an earlier view is shown
        // again without a new request.
        boolean noInit = this.rankingItems == null;
        if(noInit){
            this.rankingItems = new ArrayList<>();
        }
        adapter = new CuddleAdapter(getActivity(), rankingItems, false) {};
        recyclerView.setAdapter(adapter);
        if(noInit) {
            RankingLoader rankingLoader = new RankingLoader();
            rankingLoader.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).selectDrawerItemAsync(7L);
    }

    /**
     * The loader is an inner class so that it can use the fragment's api, adapter, mainHandler and
     * isAdded.
     */
    public class RankingLoader extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                ((MainActivity) getActivity()).setProgressVisible(true);

                // Each '#'-separated part is a Base64-encoded JSON object.
                String responseRaw = api.getUserRanking();
                // each object is separated by a '#'
                String[] items = responseRaw.split("#");

                // first item is the response status.
                JSONObject first = new JSONObject(Base64Utils.decodeBase64(items[0]));

                // A missing check counts as failure. Messages are shown only while the fragment is
                // still added, because getString and getActivity need an attached fragment.
                if(!first.optBoolean("check", false)) {
                    // do error handling
                    if(!isAdded()) return;
                    // The null default tells an absent key apart from a present one, and an absent
                    // key falls back to the generic error text.
                    String errorMessage = first.optString("error_message", null);
                    if(errorMessage == null) {
                        ((MainActivity) getActivity()).showSnackbarLevel(getString(R.string.code_ranking_error_processing_data), 3);
                        return;
                    }

                    // error_message is Base64, like in the other responses of this family.
                    ((MainActivity) getActivity()).showSnackbarLevel(Base64Utils.decodeBase64(errorMessage), 3);
                    // Returning here skips the closing item, and the finally block still hides the
                    // progress indicator.
                    return;
                }

                // start at second item (first real data)
                for(int i = 1; i < items.length; i++) {
                    JSONObject item = new JSONObject(Base64Utils.decodeBase64(items[i]));
                    int type = item.optInt("type", -1);
                    CuddleItem cuddleItem = new CuddleItem();
                    // Server type 1 becomes a type 5 title row, and type 2 becomes a type 2 row
                    // with user stats. Any other type still posts a CuddleItem with only what its
                    // no-arg constructor set.
                    switch(type) {
                        case 1:
                            // only thing we take into account here is ranking title.
                            cuddleItem.type = 5;
                            cuddleItem.title = Base64Utils.decodeBase64(item.optString("name"));
                            break;
                        case 2:
                            // we got ourselves a ranking item. a rankee, perhaps?
                            cuddleItem.type = 2;
                            cuddleItem.rank = item.optString("user_rank");
                            cuddleItem.statsUserId = item.optString("user_id");
                            cuddleItem.totalCount = item.optString("user_wat");
                            cuddleItem.statsState = item.optString("user_admin");
                            cuddleItem.statsName = Base64Utils.decodeBase64(item.optString("user_name"));
                            cuddleItem.statsEnabled = true;
                            break;
                    }
                    // Items are posted one by one, so a reply with a status part and three entries
                    // posts three items and then the closing item, which makes four posts.
                    postItem(cuddleItem);
                }
                // add the closing item at the end
                postItem(new CuddleItem(6));
            } catch (Exception e) {
                // loading failed: tell the user and load again on the next view creation
                e.printStackTrace();
                // The reset is posted on the main thread, so it runs after the items that were
                // already posted and does not race with the UI thread.
                mainHandler.post(() -> rankingItems = null);
                if(isAdded()) {
                    ((MainActivity) getActivity()).showSnackbarLevel(getString(R.string.code_ranking_error_processing_data), 3);
                }
            } finally {
                // done loading
                if(isAdded()) {
                    ((MainActivity) getActivity()).setProgressVisible(false);
                }
            }
        }
    }

    /**
     * RankingLoader runs on a worker thread, so adapter changes go through mainHandler to the main
     * thread.
     */
    private void postItem(CuddleItem item) {
        // Posts run in order on the UI thread, so rows keep the server's order and all adapter
        // changes stay off the worker thread.
        mainHandler.post(() -> addItemToAdapter(item));
    }
    private void addItemToAdapter(CuddleItem item) {
        adapter.addItem(item);
    }

    @Override
    public boolean canRefresh() {
        return true;
    }
}
