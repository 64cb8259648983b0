/*
 * Lets the user pick an app language from a list that the server supplies, and saves the choice
 * back to the server. A selector is made through LanguageSelectorBuilder, which sets the context
 * and API client, and withListener must set the listener before loadLanguages runs, because every
 * outcome is reported through it. loadLanguages starts a LanguageListLoader worker thread, which
 * parses the server reply and posts the list to the main looper. showLanguageDialog then shows the
 * names in a single-choice dialog, and a pick starts a LanguageSaver thread whose success or error
 * is forwarded to the same listener.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import app.api.ApiClient;
import app.core.Base64Utils;

import com.afollestad.materialdialogs.MaterialDialog;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Display a list of languages that the user can choose from.
 */
public class LanguageSelector {

    /**
     * These three fields are set only by the private setters, which only LanguageSelectorBuilder
     * calls.
     */
    public Context context;
    public ApiClient api;

    public LanguageDialogListener callback;

    private LanguageSelector() {}


    /**
     * code is the value that is sent when saving, and name is the text shown in the dialog.
     */
    public static class LanguageItem {
        public String code;
        public String name;

        public LanguageItem(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The loader posts its result to the main looper, so showLanguageDialog runs on the UI thread
     * as the dialog needs. A load error goes straight to the listener and no dialog is shown.
     */
    public void loadLanguages() {
        new LanguageListLoader(new LanguageListCallback() {
            @Override
            public void onError(String message) {
                // failure? sad.
                callback.onError(message);
            }

            @Override
            public void onLoaded(List<LanguageItem> list) {
                showLanguageDialog(list);
            }
        }, api).start();
    }

    /**
     * Shows the Language Selector dialog with the given {@code languages}.
     * @param languages The list of languages
     */
    private void showLanguageDialog(List<LanguageItem> languages) {
        // Names keep the order of languages, so the dialog's index which maps back through
        // languages.get(which) to the right code.
        ArrayList<String> items = new ArrayList<>(languages.size());
        for(LanguageItem item : languages) {
            items.add(item.getName());
        }

        // Cancelling calls onDismiss. Each pick starts its own save, so one open dialog can report
        // several successes or errors.
        new MaterialDialog.Builder(context)
            .title(R.string.code_choose_language_dialog_title)
            .items(items)
            .cancelable(true)
            .cancelListener(dialog -> {
                // dismissed
                callback.onDismiss();
            })
            .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                // selected
                new LanguageSaver(api, languages.get(which).getCode(), new LanguageSelectionCallback() {

                    @Override
                    public void onSelected() {
                        // language selected and saved
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(String message) {
                        // request failed
                        callback.onError(message);
                    }

                }).start();
                return true;
            })
            .show();
    }

    public static class LanguageListLoader extends Thread {

        public LanguageListCallback callback;
        public ApiClient api;
        /**
         * The handler is bound to the main looper, so callbacks reach the UI thread whichever
         * thread built the loader.
         */
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        public LanguageListLoader(LanguageListCallback callback, ApiClient api) {
            this.callback = callback;
            this.api = api;
        }

        @Override
        public void run() {
            super.run();
            try {
                ArrayList<LanguageItem> languageItems = new ArrayList<>();

                String response = api.getSettingsKeys(Base64Utils.encodeBase64("language;language_names;language_ids"));
                JSONObject json = new JSONObject(response);
                // language_names is Base64 as a whole and is split on '#' after decoding, with
                // each part Base64 again. language_ids is plain '#'-separated text.
                String languageNamesRaw = Base64Utils.decodeBase64(json.optString("language_names"));
                String languageIdsRaw = json.optString("language_ids");

                String[] names = languageNamesRaw.split("#");
                String[] ids = languageIdsRaw.split("#");

                // Names and ids are paired by index, so unequal counts cannot be matched. Throwing
                // here sends the case to the catch block and on to onError.
                if(names.length != ids.length) {
                    throw new RemoteException("Invalid number of packages.");
                }

                for(int i = 0; i < names.length; i++) {
                    // decodeOrDefault is given "#ERR" as the fallback for a name. For example, ids
                    // "1#2" paired with two names give two items with codes "1" and "2".
                    LanguageItem item = new LanguageItem(ids[i], Base64Utils.decodeOrDefault(names[i], "#ERR"));
                    languageItems.add(item);
                }

                // The list is built locally and handed over only through the post, so onLoaded
                // receives it on the main thread.
                mainHandler.post(() -> notifyLoaded(languageItems));
            } catch (Exception e) {
                e.printStackTrace();
                // JSON errors and the count check both end here. The listener gets the exception's
                // message, which can be null.
                mainHandler.post(() -> notifyError(e));
            }
        }

        private void notifyLoaded(ArrayList<LanguageItem> languageItems) {
            this.callback.onLoaded(languageItems);
        }

        private void notifyError(Exception e) {
            this.callback.onError(e.getMessage());
        }

    }

    /**
     * Saves a single language code as the "language" setting, sent Base64-encoded with the type
     * "integer".
     */
    public static class LanguageSaver extends Thread {

        public ApiClient api;
        public String languageCode;
        public Handler mainHandler = new Handler(Looper.getMainLooper());
        public LanguageSelectionCallback callback;

        public LanguageSaver(ApiClient api, String languageCode, LanguageSelectionCallback callback) {
            this.api = api;
            this.languageCode = languageCode;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            try {
                String response = this.api.setSettingsKey(
                        "language",
                        Base64Utils.encodeBase64(this.languageCode),
                        "integer"
                );

                JSONObject responseJSON = new JSONObject(response);
                // A reply without check is treated like check false, so it also ends in an error.
                boolean check = responseJSON.optBoolean("check", false);
                if(!check) throw new RemoteException("Remote error.");
                mainHandler.post(this::notifySuccess);
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> notifyFailure(e));
            }
        }

        private void notifySuccess() {
            this.callback.onSelected();
        }

        private void notifyFailure(Exception e) {
            this.callback.onError(e.getMessage());
        }

    }

    /**
     * @see LanguageDialogListener
     */
    public interface LanguageSelectionCallback {
        void onSelected();
        void onError(String message);
    }
    /**
     * @see LanguageSelectionCallback
     */
    public interface LanguageListCallback {
        void onError(String message);
        void onLoaded(List<LanguageItem> list);
    }

    /**
     * Callback interface for the Language Selection dialog. Note that multiple calls to any of these methods
     * can happen without re-opening the dialog, if the user proceeds to select other languages and change
     * its language again. To play it safe you may want to use this dialog in conjunction with a SnackBar
     * notification.
     * @see LanguageSelectionCallback
     */
    public interface LanguageDialogListener {
        /**
         * Called when the user has selected a new language to use.
         */
        void onSuccess();
        /**
         * Called when a network error occurs.
         */
        void onError(String message);
        /**
         * Note that this gets called when changes to language selection were applied, too.
         */
        void onDismiss();
    }

    private void setContext(Context context){this.context=context;}
    private void setApi(ApiClient api){this.api=api;}
    private void setCallback(LanguageDialogListener callback){this.callback=callback;}

    /**
     * getSelector returns the same instance every time, so calling withListener after getSelector
     * still changes the listener that selector uses.
     */
    public static class LanguageSelectorBuilder {
        public LanguageSelector selector;

        public LanguageSelectorBuilder(Context context, ApiClient api) {
            selector = new LanguageSelector();
            selector.setContext(context);
            selector.setApi(api);
        }

        public LanguageSelector getSelector() {
            return selector;
        }

        /**
         * Returns this so that calls can be chained.
         */
        public LanguageSelectorBuilder withListener(LanguageDialogListener listener) {
            selector.setCallback(listener);
            return this;
        }

    }
}
