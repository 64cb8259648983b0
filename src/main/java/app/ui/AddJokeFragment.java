/*
 * Builds the screen for writing and submitting a joke into a chosen category, with a server-side
 * draft that can be saved and restored. onStart wires the listeners and, until a category list has
 * been loaded, starts CategoryLoader. CategoryLoader fills the editor (either from the remote
 * draft or from the preset text) and then fetches the categories into the spinner. Network calls
 * run on plain worker threads, and each view change is posted through the shared handler to the
 * thread that ran onStart. The send flow can loop once through a server dialog: confirming it sets
 * duplicateConfirmed and clicks send again.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.api.ApiClient;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.ResourceHelper;

import database.DataStore;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The host activity must be MainActivity, because every worker casts getActivity() to it for the
 * API, the progress indicator and the snackbars.
 */
public class AddJokeFragment
        extends Fragment
{
    public static final String TAG = AddJokeFragment.class.getSimpleName();

    private TextInputEditText editor;
    private TextInputLayout editorContainer;
    private AppCompatSpinner categorySpinner;
    private Button sendButton;
    private Button saveButton;

    private ApiClient api;
    private Handler handler;

    /**
     * CategoryLoader puts this text into the editor in local mode, instead of fetching the remote
     * draft.
     */
    private String presetText;
    /**
     * Sent as the third argument of addJoke and logged as duplicate_confirmed. It starts at "0".
     * Confirming the duplicate dialog sets it to "1", and each send sets it back to "0" when it ends.
     */
    private String duplicateConfirmed = "0";
    /**
     * When true, CategoryLoader skips the remote draft request entirely and restores presetText.
     */
    private boolean localMode = false;
    /**
     * This is set only after the category list has been parsed and queued for the spinner, so
     * every onStart retries loading until one attempt succeeds.
     */
    private boolean categoriesLoaded = false;
    /** Set once the remote draft is this editor's text: loaded into it or saved from it. */
    private boolean draftInEditor = false;
    /**
     * This stays null until initCategoryAdapter runs on the handler thread, and
     * findSelectedCategory depends on it.
     */
    private CategoryAdapter categoryAdapter;

    /**
     * To take effect, this must be called before onStart starts CategoryLoader, which reads both
     * fields.
     */
    public void setPreset(boolean local, String preSetText) {
        localMode = local;
        presetText = preSetText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_add_joke, container, false);

        editor = v.findViewById(R.id.aj_editor);
        editorContainer = v.findViewById(R.id.aj_editor_container);
        categorySpinner = v.findViewById(R.id.aj_category);
        sendButton = v.findViewById(R.id.aj_send);
        saveButton = v.findViewById(R.id.aj_save);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Workers post their view updates here, so those updates run on the thread that called
        // onStart. The handler is replaced on each start.
        handler = new Handler();
        api = ((MainActivity)getActivity()).getApi();

        AnalyticsTracker.setScreen(getActivity(), "AddJokeFragment");

        /* Set save button's OnClickListener */
        saveButton.setOnClickListener(this::saveJoke);

        /* Set category spinner's OnItemSelectedListener */
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final CategoryItem cat = findSelectedCategory();
                // A null lookup result turns the counter off; otherwise the counter follows the
                // selected category.
                if (cat == null) {
                    editorContainer.setCounterEnabled(false);
                }
                else {
                    // The max length is the counter limit, and the send click
                    // enforces the same limit.
                    editorContainer.setCounterMaxLength(cat.getMaxLength());
                    if (!editorContainer.isCounterEnabled())
                        editorContainer.setCounterEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        /* Set send button's OnClickListener */
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CategoryItem cat = findSelectedCategory();

                if (cat != null) {
                    // Text longer than the category limit is dropped here without any message, and
                    // no thread is started.
                    if (editor.getText().length() > cat.getMaxLength())
                        return;

                    // The view helpers below are only ever run through handler.post, so they touch
                    // views on the handler thread; run() itself makes the network call.
                    new Thread() {
                        private void showEmptyTooltip() {
                            Tooltip.Builder tooltip = new Tooltip.Builder(1)
                                    .text(ResourceHelper.getString(R.string.code_add_joke_info_empty_joke))
                                    .anchor(editor, Tooltip.Gravity.BOTTOM)
                                    .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE, 1500L)
                                    .fadeDuration(350L);

                            Tooltip.make(AddJokeFragment.this.getContext(), tooltip).show();
                        }

                        private void disableInputs() {
                            editor.setEnabled(false);
                            categorySpinner.setEnabled(false);
                            sendButton.setEnabled(false);
                            saveButton.setEnabled(false);
                        }

                        private void clearEditor() {
                            editor.setText("");
                        }

                        // Re-entering the click listener repeats the length check and starts a
                        // fresh worker, which now sends with the flag that onDialogConfirmed set.
                        private void clickSend() {
                            sendButton.callOnClick();
                        }

                        private void showConfirmDialog(String title, String content, String buttonPositive, String buttonNegative) {
                            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                                    .title(title)
                                    .content(content)
                                    .positiveText(buttonPositive)
                                    .negativeText(buttonNegative)
                                    .cancelable(false)
                                    .onPositive(this::onDialogConfirmed);

                            dialog.show();
                        }

                        // The worker's finally block has already reset the flag to "0" by the time
                        // the user confirms, because the dialog is shown after run() ends. For
                        // example: send with "0", the server asks, run() ends with "0", confirm
                        // sets "1", and the resend carries "1".
                        private void onDialogConfirmed(MaterialDialog dialog, DialogAction which) {
                            /* Confirm the duplicate and send again */
                            duplicateConfirmed = "1";
                            handler.post(this::clickSend);
                        }

                        private void enableInputs() {
                            editor.setEnabled(true);
                            categorySpinner.setEnabled(true);
                            sendButton.setEnabled(true);
                            saveButton.setEnabled(true);
                        }

                        @Override
                        public void run() {
                            super.run();

                            // Base64.DEFAULT wraps lines and adds a line break,
                            // so "Hi" becomes "SGk=" plus a newline. Empty text encodes to an
                            // empty string, which is why the emptiness check below tests the
                            // encoded value.
                            final String encodedText = Base64.encodeToString(editor.getText().toString().getBytes(), Base64.DEFAULT);
                            final String selectedCategory = findSelectedCategory().getKey();

                            try {
                                // Returning here still runs the finally block, so the flag is
                                // reset, the progress is hidden and enableInputs is posted, even
                                // though disableInputs never was.
                                if (TextUtils.isEmpty(encodedText)) {
                                    if (getContext() != null)
                                        handler.post(this::showEmptyTooltip);
                                    return;
                                }

                                // The inputs are disabled through the handler, but the progress
                                // indicator is switched on directly from this worker thread.
                                handler.post(this::disableInputs);
                                ((MainActivity)getActivity()).setProgressVisible(true);

                                // The response is read by priority: check means the joke was
                                // accepted, show_dialog asks for a duplicate confirmation, and
                                // anything else is a rejection whose Base64 error_message is
                                // shown.
                                JSONObject res = new JSONObject(api.addJoke(selectedCategory, encodedText, duplicateConfirmed));
                                if (res.optBoolean("check", false)) {
                                    new AnalyticsTracker.EventBuilder("joke_publish")
                                            .putString("item_category", selectedCategory)
                                            .putString("duplicate_confirmed", duplicateConfirmed)
                                            .putLong("content_length", encodedText.length())
                                            .log();

                                    String message = new String(Base64.decode(res.optString("error_message"), Base64.DEFAULT));
                                    ((MainActivity)getActivity()).showSnackbarLevel(message, 4);

                                    // On acceptance, the local saved state is dropped before the
                                    // editor is cleared.
                                    Preferences.remove("add_joke_save_state");
                                    // The remote draft is blanked only when it is known to hold
                                    // this editor's text, so a draft that was never loaded or
                                    // saved here is left alone.
                                    if (draftInEditor)
                                        api.setSettingsKey("save_joke", Base64Utils.encodeBase64(""), "string");
                                    handler.post(this::clearEditor);
                                }
                                else if (res.optBoolean("show_dialog", false)) {
                                    // All four dialog strings arrive Base64-encoded and are
                                    // decoded before the dialog is posted.
                                    final String buttonPositive = new String(Base64.decode(res.optString("dialog_button_positive"), Base64.DEFAULT));
                                    final String buttonNegative = new String(Base64.decode(res.optString("dialog_button_negative"), Base64.DEFAULT));
                                    final String content = new String(Base64.decode(res.optString("dialog_content"), Base64.DEFAULT));
                                    final String title = new String(Base64.decode(res.optString("dialog_title"), Base64.DEFAULT));

                                    handler.post(() -> showConfirmDialog(title, content, buttonPositive, buttonNegative));
                                }
                                else {
                                    String message = new String(Base64.decode(res.optString("error_message", ""), Base64.DEFAULT));
                                    ((MainActivity)getActivity()).showSnackbarLevel(message, 3);
                                }
                            } catch (Exception e) {
                                // Any failure lands here, including a response that is not JSON or
                                // a Base64 error, and it shows one generic snackbar. The snackbar
                                // is skipped once the fragment is detached.
                                e.printStackTrace();
                                if (getActivity() != null) {
                                    String message = getString(R.string.code_add_joke_error_processing_data);
                                    ((MainActivity)getActivity()).showSnackbarLevel(message, 3);
                                }
                            } finally {
                                // This runs on every exit from run(), so each send attempt ends
                                // with the flag back at "0" and the inputs re-enabled.
                                duplicateConfirmed = "0";
                                if (getActivity() != null)
                                    ((MainActivity)getActivity()).setProgressVisible(false);
                                handler.post(this::enableInputs);
                            }
                        }
                    }.start();
                }
            }
        });

        // Focus goes to the editor before loading starts; CategoryLoader requests focus again
        // after it sets the text.
        editor.requestFocus();

        /* If categories are not loaded, load them */
        if (!categoriesLoaded)
            new CategoryLoader().start();
    }

    /**
     * The spinner position is used directly as an index into the adapter's list, so this requires
     * that initCategoryAdapter has already run.
     */
    private CategoryItem findSelectedCategory() {
        return categoryAdapter.getCategories().get(categorySpinner.getSelectedItemPosition());
    }

    /**
     * The button bounces right away, while the upload runs on a new worker thread.
     */
    private void saveJoke(View v) {
        YoYo.with(Techniques.Bounce)
                .playOn(saveButton);

        new Thread() {
            @Override
            public void run() {
                // The editor text is read on the worker thread and sent Base64-encoded as the
                // save_joke setting of type "string".
                String what = editor.getText().toString();
                what = Base64Utils.encodeBase64(what);


                try {
                    JSONObject response = new JSONObject(api.setSettingsKey("save_joke", what, "string"));

                    if (response.optBoolean("check", false)) {
                        // Marking the draft as this editor's text means that a later accepted send
                        // also clears the remote draft.
                        draftInEditor = true;
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).showSnackbarResource(R.string.code_add_joke_remote_content_saved_successfully, 4);
                    }
                    else {
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).showSnackbarResource(R.string.code_add_joke_error_saving_remote_content, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (getActivity() != null)
                        ((MainActivity)getActivity()).showSnackbarResource(R.string.code_add_joke_error_saving_remote_content, 3);
                }
            }
        }.start();
    }

    /**
     * CategoryLoader does the loading work on its own thread. It first fills the editor, then
     * builds the category list from the server, and only then re-enables the inputs. All view work
     * is posted to the handler, so it runs in the order it was posted.
     */
    class CategoryLoader
            extends Thread
    {
        private void setEditorText(String text) {
            editor.setText(text);
            editor.requestFocus();
        }

        private void restorePresetText() {
            editor.setText(presetText);
            editor.requestFocus();
        }

        /**
         * Each load creates a new, empty adapter and replaces whatever the spinner held before.
         */
        private void initCategoryAdapter() {
            categoryAdapter = new CategoryAdapter(getActivity(), new ArrayList<>());
            categorySpinner.setAdapter(categoryAdapter);
        }

        /**
         * Items are added to the adapter before the selection is applied, so the chosen position
         * exists when setSelection runs.
         */
        private void addCategories(ArrayList<CategoryItem> categories, int posToSelect) {
            categoryAdapter.addAll(categories);
            categorySpinner.setSelection(posToSelect, true);
        }

        private void enableInputs() {
            editor.setEnabled(true);
            categorySpinner.setEnabled(true);
            sendButton.setEnabled(true);
            saveButton.setEnabled(true);
        }

        @Override
        public void run() {
            super.run();
            // This gives the worker thread its own Looper before any other call is made on it.
            Looper.prepare();

            ((MainActivity)getActivity()).setProgressVisible(true);

            try {
                // In remote mode, the draft is fetched under the Base64-encoded key save_joke. A
                // failed check only shows a snackbar and does not stop the category load.
                if (!localMode) {
                    String raw = api.getSettingsKeys(Base64Utils.encodeBase64("save_joke"));

                    JSONObject row = new JSONObject(raw);
                    if (row.optBoolean("check", false)) {
                        String joke = Base64Utils.decodeBase64(row.optString("save_joke"));
                        // Loading the draft into the editor marks it as this editor's text, so an
                        // accepted send will later blank it.
                        draftInEditor = true;
                        if (getActivity() != null)
                            handler.post(() -> setEditorText(joke));
                    }
                    else {
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).showSnackbarResource(R.string.code_add_joke_error_getting_remote_content, 2);
                    }
                }
                else {
                    handler.post(this::restorePresetText);
                }

                // Categories are loaded only while the fragment is attached; otherwise run() skips
                // straight to finally.
                if (getActivity() != null) {
                    // This is posted before addCategories on the same handler, and posted tasks
                    // run in order, so the adapter exists before items are added.
                    handler.post(this::initCategoryAdapter);
                    // DataStore is started with this fragment's handler only when its instance
                    // reports isActive.
                    if (DataStore.getInstance(getContext()).isActive()) {
                        DataStore.with(getContext(), "quatanor")
                                .handler(handler)
                                .start();
                    }

                    ArrayList<CategoryItem> catsToAdd = new ArrayList<>();
                    // The reply is split on "#". Every segment is Base64-encoded JSON: segment 0
                    // holds the check flag, and each later segment describes one category.
                    String raw = api.getMoveJokeCats();
                    String[] cats = raw.split("#");
                    JSONObject row = new JSONObject(Base64Utils.decodeBase64(cats[0]));
                    if (row.optBoolean("check", false)) {
                        if (getActivity() == null)
                            return;

                        final String toSelectID = ((MainActivity)getActivity())
                                .getOrCreateExtras()
                                .getString("aj_cat", null);
                        // posToSelect keeps the segment index of the category whose id matches the
                        // aj_cat extra, or -1 if none matches.
                        int posToSelect = -1;

                        for (int i = 1; i < cats.length; i++) {
                            row = new JSONObject(Base64Utils.decodeBase64(cats[i]));
                            catsToAdd.add(new CategoryItem(
                                    /* ID */ row.optString("id"),
                                    /* Longname */Base64Utils.decodeOrDefault(row.optString("name", null), ""),
                                    /* Icon (type) */ row.optString("icon", "0"),
                                    /* Max length */ row.optInt("max_length", 111)));

                            // If several ids match, the last one wins, because the loop keeps
                            // going after a match.
                            if (row.optString("id", "").equals(toSelectID))
                                posToSelect = i;
                        }

                        // A segment index is one more than the list index, because segment 0 is
                        // the header. Example: segments [header, A, B] with aj_cat = B give
                        // posToSelect 2, which is not above size 2 + 1, so it becomes 1, the index
                        // of B. No match gives -1, which becomes 0.
                        if (posToSelect < 0 || posToSelect > catsToAdd.size() + 1)
                            posToSelect = 0;
                        else posToSelect--;

                        final int posToSelectFinal = posToSelect;
                        handler.post(() -> addCategories(catsToAdd, posToSelectFinal));
                        handler.post(this::enableInputs);
                        // The flag is set on this thread as soon as the additions are queued,
                        // before the handler has applied them.
                        categoriesLoaded = true;
                    }
                    else {
                        // A failed header check is routed into the same catch block as a network
                        // or parse error, so the user sees the "error loading categories"
                        // snackbar.
                        throw new RemoteException();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    String text = getString(R.string.code_add_joke_error_loading_cats);
                    ((MainActivity)getActivity()).showSnackbarLevel(text, 3);
                }
            } finally {
                // finally also runs after the early return on detach, so the progress indicator is
                // switched off on every exit while an activity is present.
                if (getActivity() != null)
                    ((MainActivity)getActivity()).setProgressVisible(false);
            }
        }
    }
}
