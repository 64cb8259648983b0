/*
 * Runs a text search against the API and shows the mixed results (jokes, comments, users, section
 * headers, messages) in a list. onCreateView binds the widgets, and onActivityCreated builds the
 * adapter and wires the buttons and the Enter key to runSearch. The operator menu and the category
 * picker insert query tokens at the cursor. runSearch starts a SearchTask thread, which sends the
 * query and type Base64-encoded, decodes the '#'-separated reply into feed items, and posts every
 * SearchCallback call through a main-looper Handler, so the adapter and dialogs are only touched
 * on the UI thread.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.JsonPayload;
import app.comment.SingleJokePagerFragment;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.ResourceHelper;
import app.core.TitleFragment;
import app.model.Joke;
import app.model2.Category;
import profile.ProfileFragment;
import votes.CategoriesFetcher;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchFragment extends TitleFragment {

    //ui
    public EditText input;
    public ImageButton searchButton;
    public ImageButton filterToggleButton;
    public RadioGroup filterGroup;
    public ImageButton insertOperatorButton;
    public RecyclerView resultsView;

    /**
     * Preset text that onActivityCreated copies into the input box; setQuery must run before the
     * view is set up, because a later call changes only this field and not the box.
     */
    public String query;
    /**
     * Reused when the view is recreated: onActivityCreated creates a new list only while this is
     * still null, then passes it to the new adapter.
     */
    public ArrayList<FeedAdapter.FeedItem> items;
    public FeedAdapter adapter;

    public SearchFragment() {
        super(ResourceHelper.getString(R.string.code_search_fragment_title));
    }

    public void setQuery(String query) {
        this.query = query;
    }


    /**
     * Shows a loading dialog, then fetches categories in the background and opens a multi-choice
     * picker of them (onCategoriesLoaded) or a warning (onCategoriesError); returns at once when
     * the fragment has no context.
     */
    public final void fetchCategories() {
        if (getContext() == null) {
            return;
        }

        // The dialog is cancelable so the user can back out of a slow fetch; onCategoriesLoaded
        // checks for that cancel before showing anything.
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(getContext()).progress(true, 1, false).progressIndeterminateStyle(true).cancelable(true).build();
        loadingDialog.show();

        new CategoriesFetcher(getContext(),
                result -> onCategoriesLoaded(loadingDialog, result),
                err -> onCategoriesError(loadingDialog, err)
        ).start();
    }

    /**
     * Dismisses the dialog whether or not it was cancelled and shows the error message as a
     * warning.
     */
    private void onCategoriesError(MaterialDialog loadingDialog, Throwable err) {
        loadingDialog.dismiss();
        showWarning(err.getMessage());
    }

    private void onCategoriesLoaded(MaterialDialog loadingDialog, List<Category> result) {
        // A cancelled loading dialog means the user gave up, so the result is dropped and no
        // picker appears.
        if (loadingDialog.isCancelled()) {
            return;
        }
        loadingDialog.dismiss();
        // Checked again after the fetch, since the fragment may have been detached while it ran.
        if (getContext() == null) {
            return;
        }

        // Entries reporting isHeader or isAll are skipped; the captions array below is built from
        // this filtered list in the same order, so a picker index can be used directly on data.
        ArrayList<Category> data = new ArrayList<>();
        for (Category cat : result) {
            if (!cat.isHeader() && !cat.isAll()) {
                data.add(cat);
            }
        }

        String[] items = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            items[i] = data.get(i).getCaption();
        }

        new MaterialDialog.Builder(getContext())
                .title(R.string.code_search_cat_filter_title)
                .content(R.string.code_search_cat_filter_message)
                .positiveText(R.string.code_search_cat_filter_add)
                .neutralText(R.string.code_cancel)
                .items(items).itemsCallbackMultiChoice(null, (dialog1, which, sWhich) -> onCategoriesSelected(data, dialog1, which, sWhich))
                .show();
    }

    /**
     * Each index from the picker points into data, which lines up with the captions shown; picking
     * the second and fourth captions inserts one "!CAT:<id>!" token for data.get(1) and one for
     * data.get(3), in the order the indices arrive.
     */
    private boolean onCategoriesSelected(ArrayList<Category> data, MaterialDialog dialog, Integer[] integers, CharSequence[] sequences) {
        for (int index : integers) {
            Category category = data.get(index);
            insertText("!CAT:" + category.getCatId() + "!");
        }
        return true;
    }

    /**
     * Inserts at the selection start, so with a range selected the text goes in front of it rather
     * than replacing it, then asks for the soft keyboard. getContext is used without a null check,
     * so this is only called while attached.
     */
    public final void insertText(String text) {
        Editable editable = input.getText();
        editable.insert(input.getSelectionStart(), text);
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Relies on onCreateView having filled the widget fields, which the fragment lifecycle runs
     * first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.setScreen(getActivity(), "SearchFragment");

        //prepare list for results
        resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (items == null) {
            items = new ArrayList<>();
        }
        // The anonymous adapter adds navigation to the base click handling: each override logs the
        // selection, then opens a detail fragment tagged with a prefix and the item id.
        adapter = new FeedAdapter(items, getActivity()) {
            @Override
            public void onCommentClick(FeedAdapter.CommentItem item, int position) {
                super.onCommentClick(item, position);
                AnalyticsTracker.logSelectContent("comment", item.getId());
                ArrayList<Joke> jokeList = new ArrayList<>();
                jokeList.add(new Joke(item.getId(), null, null, null, null, null, null, 0));
                SingleJokePagerFragment singleJokePagerFragment = SingleJokePagerFragment.createInstance(5, null,
                        null, null, false, jokeList, 0);
                showFragment(singleJokePagerFragment, "SJ" + item.getId());
            }

            @Override
            public void onJokeClick(FeedAdapter.JokeItem joke, int position) {
                super.onJokeClick(joke, position);
                AnalyticsTracker.logSelectContent("joke", joke.getId());

                ArrayList<Joke> jokeList = new ArrayList<>();
                int targetIndex = 0;

                for (int i = 0; i < adapter.getItems().size(); i++) {
                    FeedAdapter.FeedItem item = adapter.getItems().get(i);
                    // view type 1 marks a joke entry
                    if (item.getViewType() == 1) {
                        FeedAdapter.JokeItem jokeItem = (FeedAdapter.JokeItem) item;
                        if (i == position) {
                            targetIndex = jokeList.size();
                        }
                        jokeList.add(new Joke(jokeItem.getId(), jokeItem.getContent(), null, null, null, null, null, 0));
                    }
                }

                SingleJokePagerFragment singleJokePagerFragment = SingleJokePagerFragment.createInstance(5, null,
                        null, null, false, jokeList, targetIndex);
                showFragment(singleJokePagerFragment, "SJ" + joke.getId());
            }

            @Override
            public void onUserClick(FeedAdapter.UserItem user) {
                super.onUserClick(user);
                AnalyticsTracker.logSelectContent("user", user.getId());
                showFragment(ProfileFragment.newInstanceById(user.getId()), "U" + user.getId());
            }
        };
        resultsView.setAdapter(adapter);

        //register listeners
        filterToggleButton.setOnClickListener(SearchFragment.this::toggleFilters);
        insertOperatorButton.setOnClickListener(SearchFragment.this::showOperatorMenu);
        searchButton.setOnClickListener(SearchFragment.this::onSearchClick);
        input.setOnKeyListener(SearchFragment.this::onSearchKey);

        // Fills the box with the preset query but does not start a search; the user still has to
        // press search or Enter.
        if (query != null) {
            input.setText(query);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);

        input = (EditText) root.findViewById(R.id.frg_search_input);
        searchButton = (ImageButton) root.findViewById(R.id.frg_search_search);
        filterToggleButton = (ImageButton) root.findViewById(R.id.frg_search_filter_toggle);
        filterGroup = (RadioGroup) root.findViewById(R.id.frg_search_filter_group);
        insertOperatorButton = (ImageButton) root.findViewById(R.id.frg_search_insert_operator);
        resultsView = (RecyclerView) root.findViewById(R.id.frg_search_container);

        return root;
    }

    @Override
    public void onStart() {
        // Casts the host to MainActivity, so this fragment only works inside that activity.
        super.onStart();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).selectDrawerItemAsync(6L);
        }
    }

    /**
     * Flips the filter radio group between VISIBLE and GONE; a search start also forces it to
     * GONE.
     */
    private void toggleFilters(View v) {
        if (filterGroup.getVisibility() == View.VISIBLE) {
            filterGroup.setVisibility(View.GONE);
        } else {
            filterGroup.setVisibility(View.VISIBLE);
        }
    }

    private void showOperatorMenu(View v) {
        // The menu is anchored to the input box; the AND and OR entries insert their tokens at the
        // cursor, and the category entry starts the fetchCategories flow.
        PopupMenu popupMenu = new PopupMenu(getContext(), input);
        popupMenu.getMenu().add(R.string.frg_search_menu_operator_and).setOnMenuItemClickListener(this::insertAndOperator);
        popupMenu.getMenu().add(R.string.frg_search_menu_operator_or).setOnMenuItemClickListener(this::insertOrOperator);
        popupMenu.getMenu().add("Category").setOnMenuItemClickListener(this::onCategoryMenuClick);
        popupMenu.show();
    }

    private boolean insertAndOperator(MenuItem item) {
        insertText("!AND!");
        return true;
    }

    private boolean insertOrOperator(MenuItem item) {
        insertText("!OR!");
        return true;
    }

    private boolean onCategoryMenuClick(MenuItem item) {
        fetchCategories();
        return true;
    }

    private void onSearchClick(View v) {
        runSearch(getQueryText(), getSelectedType());
    }

    public final String getQueryText() {
        return input.getText() == null ? "" : input.getText().toString();
    }

    /**
     * Reacts only to the down event of Enter, so one key press starts one search; returning true
     * consumes Enter so no newline reaches the box, and every other key falls through to normal
     * handling.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            runSearch(getQueryText(), getSelectedType());
            return true;
        }
        return false;
    }

    /**
     * Maps the checked radio button to the type sent to the API; when no button is checked the id
     * is -1 and "all" is used.
     */
    public final String getSelectedType() {
        int filterType = filterGroup.getCheckedRadioButtonId();
        switch (filterType) {
            case R.id.frg_search_filter_jokes:
                return "jokes";
            case R.id.frg_search_filter_comments:
                return "comments";
            case R.id.frg_search_filter_users:
                return "users";
            default:
                return "all";
        }
    }

    /**
     * Returns at once when the fragment is detached. The loading dialog is only built here; it is
     * shown from onSearchStarted once the task posts that call.
     */
    public final void runSearch(String query, String type) {
        if (getActivity() == null) {
            return;
        }
        final MaterialDialog loadingDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .build();

        SearchTask task = new SearchTask(query, type, ((MainActivity) getActivity()).getApi(), new SearchCallback() {
            @Override
            public void onSearchStarted() {
                loadingDialog.show();
                // Old results are cleared before the new ones arrive, and the filter group is
                // hidden to make room for the list.
                adapter.clearItems();
                filterGroup.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                // The error arrives after a network round trip, so the fragment may be detached by
                // then; the failure dialog is skipped in that case.
                if (getActivity() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.frg_search_failed_title)
                            .content(String.format(getString(R.string.frg_search_failed_message), message))
                            .cancelable(true)
                            .positiveText(R.string.code_ok)
                            .show();
                }
            }

            @Override
            public void onResults(ArrayList<FeedAdapter.FeedItem> results) {
                loadingDialog.dismiss();
                // An empty result list is shown as a single message row rather than a blank list.
                if (results.size() < 1) {
                    //show no results message
                    adapter.addItem(new FeedAdapter.ListMessageItem(resolveString(R.string.code_search_no_results_label)));
                } else {
                    //show results
                    adapter.addItems(results);
                }
            }
        });
        task.start();
    }

    @Override
    public boolean canRefresh() {
        return true;
    }

    /**
     * SearchTask calls onSearchStarted first and then either onResults or onError, all on the main
     * thread.
     */
    public interface SearchCallback {
        void onSearchStarted();

        void onResults(ArrayList<FeedAdapter.FeedItem> items);

        void onError(String message);
    }

    /**
     * Background thread for one search request; it holds no fragment reference, and every result
     * goes through its callback.
     */
    public static class SearchTask extends Thread {
        public String query;
        public String type;
        public SearchCallback callback;
        public ApiClient apiClient;
        /**
         * Bound to the main looper, so every posted callback runs on the UI thread, in the order
         * it was posted.
         */
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        public SearchTask(String query, String type, ApiClient apiClient, SearchCallback callback) {
            this.query = query;
            // A null type is sent as an empty string; query is passed on as given.
            this.type = type == null ? "" : type;
            this.apiClient = apiClient;
            this.callback = callback;
        }

        private void deliverResults(ArrayList<FeedAdapter.FeedItem> results) {
            callback.onResults(results);
        }

        private void deliverError(Exception e) {
            callback.onError(e.getMessage());
        }

        @Override
        public void run() {
            //notify listener about loading
            mainHandler.post(callback::onSearchStarted);

            try {
                // The reply is a series of Base64 segments joined by '#', a character outside the
                // Base64 alphabet. For "H#A#B", H is the JSON status header and A and B are item
                // payloads.
                String[] parts = apiClient.search(Base64Utils.encodeBase64(query), Base64Utils.encodeBase64(type)).split("#");
                JSONObject root = new JSONObject(Base64Utils.decodeBase64(parts[0]));
                // A header without check set to true is treated as a failure: its decoded
                // error_message, or "Invalid response." when absent, becomes the message passed to
                // onError.
                if (!root.optBoolean("check", false)) {
                    throw new RemoteException(Base64Utils.decodeOrDefault(root.optString("error_message", null), "Invalid response."));
                }

                // Sized for every segment after the header, though segments with an unknown type
                // are skipped by the switch and leave the list shorter.
                ArrayList<FeedAdapter.FeedItem> items = new ArrayList<>(parts.length - 1);
                for (int i = 1; i < parts.length; i++) {
                    JsonPayload payload = new JsonPayload(Base64Utils.decodeBase64(parts[i]));
                    // This local type is the item's kind (1 joke, 2 comment, 3 user, 4 section
                    // header, 5 message) and hides the search-type field inside the loop.
                    int type = payload.optInt("type", 0);
                    switch (type) {
                        case 1://joke
                            FeedAdapter.JokeItem jokeItem = new FeedAdapter.JokeItem();
                            jokeItem.setId(payload.optString("joke_id", "0"));
                            jokeItem.setContent(Base64Utils.decodeOrDefault(payload.optString("text", null), "#ERR"));
                            jokeItem.setInfo(payload.optBoolean("read_more", false) ? ResourceHelper.getString(R.string.code_joke_preview_read_more) : "");
                            items.add(jokeItem);
                            break;

                        case 2://comment
                            FeedAdapter.CommentItem commentItem = new FeedAdapter.CommentItem();
                            commentItem.setId(payload.optString("joke_id", "0"));
                            commentItem.setContent(Base64Utils.decodeOrDefault(payload.optString("text", null), "#ERR"));
                            // Unlike jokes, a comment without more text gets null info rather than
                            // an empty string.
                            commentItem.setInfo(payload.optBoolean("comment_read_more", false) ? ResourceHelper.getString(R.string.code_joke_preview_read_more) : null);
                            items.add(commentItem);
                            break;

                        case 3://user
                            FeedAdapter.UserItem userItem = new FeedAdapter.UserItem();
                            userItem.setId(payload.optString("user_id", "0"));
                            userItem.setState(payload.optString("user_admin", "0"));
                            userItem.setName(Base64Utils.decodeOrDefault(payload.optString("user_name", null), "#ERR"));
                            userItem.setAbout(Base64Utils.decodeOrDefault(payload.optString("user_about", null), "#ERR"));
                            userItem.setHasImage(payload.optBoolean("user_has_image", false));
                            userItem.setImageUrl(Base64Utils.decodeOrDefault(payload.optString("user_image", null), ""));
                            items.add(userItem);
                            break;

                        case 4://section_header
                            FeedAdapter.SectionHeaderItem sectionHeader = new FeedAdapter.SectionHeaderItem();
                            sectionHeader.setTitle(Base64Utils.decodeOrDefault(payload.optString("title", null), "#ERR"));
                            items.add(sectionHeader);
                            break;

                        case 5://message
                            items.add(new FeedAdapter.MessageItem(payload.optSecureString("message", "?")));
                            break;
                    }
                }
                //return data
                mainHandler.post(() -> deliverResults(items));
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> deliverError(e));
            }
        }
    }
}
