/*
 * Gates app launch: it either hands off to an already running main screen, sends a first-time user
 * to login, or runs a chain of background threads that check the session against the API before
 * opening the main screen. StartupTask is the hub. Depending on the init response it passes
 * control to the update, terms or settings thread, and each of those ends by calling back into
 * startStartupTask so the check runs again. Only when no branch diverts does it build the
 * main-screen intent from locally stored user data. All threads share apiClient, retryCount and
 * retryAllowed, and post every dialog and activity start back to the UI thread with runOnUiThread.
 */
package de.quatanor.loader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.api.ApiClient;
import app.api.Endpoints;
import androidx.appcompat.app.AppCompatActivity;
import app.core.AppInit;
import app.core.Base64Utils;
import app.core.NotificationIntents;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.core.ThemeResolver;

import database.DataStore;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.Arrays;

import logger.Logger;

import org.json.JSONObject;

public class LoaderActivity extends AppCompatActivity {

    /**
     * Each task field holds the last thread started for that task; the matching start method reads
     * it to drop a new launch while that thread is still alive, and replaces it otherwise.
     */
    public StartupTask startupTask;
    public UpdateSettingsTask settingsTask;
    public UpdateTask updateTask;
    public TermsOfServiceTask termsTask;
    public CallbackTask callbackTask;
    /**
     * Permits one automatic cache clear and settings refetch when StartupTask fails to process
     * local user data; it is cleared after that first retry, so a later failure shows the
     * corrupt-data dialog instead.
     */
    public boolean retryAllowed = true;
    /**
     * Incremented by each failed UpdateSettingsTask and read by StartupTask, which throws before
     * the init request once the count exceeds 10; e.g. after 11 failures the remote check is
     * skipped and the thread goes straight to local user data.
     */
    public int retryCount;
    /**
     * Created in onCreate with the device's ANDROID_ID and shared by every task thread; the
     * early-return paths in onCreate leave it unset, but they also start no task.
     */
    public ApiClient apiClient;

    /**
     * Routes the launch before any layout is inflated. A notification intent goes straight to the
     * running main screen, a plain launch just brings that screen forward, and a first start opens
     * login; each of these finishes this activity and returns, and only otherwise are the theme,
     * layout and startup chain set up.
     */
    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be initialised before the first-start flag is read below.
        AppInit.initPreferences(this);
        AppInit.initResources(this);

        // When the main screen is in the foreground the notification is handled there at once;
        // otherwise startup runs normally and StartupTask later copies the notification action or
        // extras into the main intent.
        if (NotificationIntents.isNotificationIntent(getIntent())) {
            Logger.tag("LoaderActivity").debug("Handling intent from notifications action...");
            if (MainActivity.foreground) {
                Logger.tag("LoaderActivity").debug("Activity running, start intent processing...");
                NotificationIntents.startFromNotification(getIntent(), this);
                finish();
                return;
            } else {
                Logger.tag("LoaderActivity").debug("Activity not running, loading launcher...");
            }
        } else {
            if (MainActivity.foreground) {
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                finish();
                return;
            }
        }

        // The flag defaults to true, so a device with no stored value is treated as a first start
        // and sent to login.
        boolean isFirstStart = Preferences.getBoolean("system_first_start", true);
        if (isFirstStart) {
            startActivity(new Intent(LoaderActivity.this, LoginActivity.class));
            finish();
            return;
        }

        // first setup night mode
        setTheme(ThemeResolver.resolveNightThemeStyle());

        // then apply our style
        getTheme().applyStyle(ThemeResolver.getThemeStyle(), true);

        // Both theme calls above must come before setContentView so the inflated views pick up the
        // night and app styles.
        setContentView(R.layout.activity_loader);

        YoYo.with(Techniques.FadeInDown).playOn(findViewById(R.id.loader_image));
        YoYo.with(Techniques.FadeInUp).playOn(findViewById(R.id.loader_title));

        // ANDROID_ID identifies the device to the API client; the HardwareIds suppression on
        // onCreate covers this read.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        apiClient = new ApiClient(this, androidId);
        // Starts the chain with the update check enabled.
        startStartupTask();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Release happens only when the activity is really going away; onResume calls start again
        // each time the activity returns to the foreground.
        if (isFinishing()) {
            DataStore.release(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        DataStore.with(this, "quatanor").start();
    }

    /**
     * Default entry point, which lets the init response trigger the update flow.
     */
    public final void startStartupTask() {
        startStartupTask(false);
    }

    /**
     * Only one StartupTask may run at a time; a call made while one is alive is logged and
     * dropped, so that call's skipUpdateCheck value has no effect.
     */
    public final void startStartupTask(boolean skipUpdateCheck) {
        if (startupTask != null && startupTask.isAlive()) {
            Logger.tag("LoaderActivity").warn("There's already an instance of StartupTask running!");
        } else {
            startupTask = new StartupTask(skipUpdateCheck);
            startupTask.start();
        }
    }

    /**
     * currentUpdated becomes the timestamp the settings thread stores after fetching user data;
     * duplicate starts are dropped as in the other start methods.
     */
    public final void startSettingsTask(String currentUpdated) {
        if (settingsTask != null && settingsTask.isAlive()) {
            Logger.tag("LoaderActivity").warn("There's already an instance of UpdateSettingsTask running!");
        } else {
            settingsTask = new UpdateSettingsTask(currentUpdated);
            settingsTask.start();
        }
    }

    public final void startTermsTask() {
        if (termsTask != null && termsTask.isAlive()) {
            Logger.tag("LoaderActivity").warn("There's already an instance of TermsOfServiceTask running!");
        } else {
            termsTask = new TermsOfServiceTask();
            termsTask.start();
        }
    }

    public final void startUpdateTask() {
        if (updateTask != null && updateTask.isAlive()) {
            Logger.tag("LoaderActivity").warn("There's already an instance of UpdateTask running!");
        } else {
            updateTask = new UpdateTask();
            updateTask.start();
        }
    }

    /**
     * The url is resolved through Endpoints inside CallbackTask before it is posted to.
     */
    public final void startCallbackTask(String url) {
        if (callbackTask != null && callbackTask.isAlive()) {
            Logger.tag("LoaderActivity").warn("There's already an instance of CallbackTask running!");
        } else {
            callbackTask = new CallbackTask(url);
            callbackTask.start();
        }
    }

    /**
     * Runs in two phases: a remote init check that may hand off to another task and return, then
     * processing of cached user data into the main-screen intent. An exception in the first phase
     * is only printed, so a network failure still falls through to the local data and the main
     * screen can open from cache.
     */
    public class StartupTask extends Thread {
        public boolean skipUpdateCheck;

        public StartupTask(boolean skipUpdateCheck) {
            this.skipUpdateCheck = skipUpdateCheck;
        }

        @Override
        public void run() {
            Logger.tag("StartupTask").info("Initializing...");
            setName("StartupTask");
            // Each task thread prepares a Looper so calls on it that need one can run; the loop
            // itself is not run in these threads.
            Looper.prepare();

            try {
                // Past 10 failed settings refreshes the exception lands in the catch below, and
                // execution continues with local data without contacting the server.
                if (retryCount > 10)
                    throw new IllegalStateException("Too many bad requests.");

                String requestData = apiClient.postRequest("da_loader_init");
                JSONObject parsedData = new JSONObject(requestData);

                // A response without a true check flag counts as a failed request and likewise
                // skips to local processing.
                if (!parsedData.optBoolean("check", false)) {
                    throw new RemoteException();
                }

                // update defaults to true, so a response that omits it starts the update flow
                // unless the caller asked to skip it; only the continue button of an optional
                // update passes true.
                if (parsedData.optBoolean("update", true) && !skipUpdateCheck) {
                    startUpdateTask();
                    return;
                }

                // A false or missing token_valid clears the client's caches and leads to login,
                // with a server-supplied message shown first when one is present.
                if (!parsedData.optBoolean("token_valid", false)) {
                    apiClient.resetCaches();
                    if (parsedData.has("invalidation_message")) {
                        runOnUiThread(() -> showInvalidationDialog(parsedData));
                    } else {
                        // Here the activity finishes right after the login start is posted; the
                        // dialog path instead finishes only after the user confirms.
                        runOnUiThread(() -> openLoginScreen());
                        finish();
                    }
                    return;
                }

                // Pending terms are handled before settings; accepting them runs CallbackTask,
                // which restarts this task.
                if (parsedData.optBoolean("tos_update", false)) {
                    startTermsTask();
                    return;
                }

                // The server's settings_update is compared with the stored user_data_timestamp,
                // and a mismatch refetches data and stores the server value. Example: stored
                // "1700" and server "1800" differ, so the refresh runs and saves "1800", and the
                // next pass finds them equal and goes on. A missing field defaults to the current
                // millisecond time, computed separately for the comparison and for the argument.
                if (!parsedData.optString("settings_update", String.valueOf(System.currentTimeMillis())).equals(Preferences.getString("user_data_timestamp", null))) {
                    startSettingsTask(parsedData.optString("settings_update", String.valueOf(System.currentTimeMillis())));
                    return;
                }

                // fcm_set defaults to true, so token registration runs only when the server
                // explicitly reports false.
                if (!parsedData.optBoolean("fcm_set", true)) {
                    ApiClient.registerFcmToken(LoaderActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.tag("StartupTask").info("Processing user data...");
            try {

                // Second phase: build the main-screen launch from the cached user data.
                String userDataObject = Preferences.getString("user_data_object", null);
                // With no stored object at all, caches are cleared and the settings thread fetches
                // data, then restarts this task.
                if (!Preferences.contains("user_data_object")) {
                    RemoteConfigHelper.clearAppCaches(LoaderActivity.this);
                    startSettingsTask(String.valueOf(System.currentTimeMillis()));
                    return;
                }

                // A key that exists but holds null is an error and reaches the retry logic in the
                // catch below.
                if (userDataObject == null)
                    throw new IllegalStateException("Unable to process user data!");

                JSONObject userData = new JSONObject(userDataObject);
                // The cached object must carry a true check flag from when it was fetched; without
                // it the data is treated as corrupt.
                if (!userData.optBoolean("check", false))
                    throw new IllegalStateException("Local user data corrupt.");

                Intent mainIntent = new Intent(LoaderActivity.this, MainActivity.class);
                Bundle infoBundle = new Bundle();

                // verified is always true here. The other entries fall back when a field is
                // missing: user_id becomes "-1", user_admin "0", and user_name passes through
                // Base64Utils.decodeOrDefault with "#ERR" as the fallback.
                infoBundle.putBoolean("verified", true);
                infoBundle.putBoolean("userOwnImage", userData.optBoolean("user_hasimage", false));
                infoBundle.putBoolean("userSex", userData.optBoolean("user_sex", false));
                infoBundle.putBoolean("userGuest", userData.optBoolean("user_guest", false));

                infoBundle.putString("userID", userData.optString("user_id", "-1"));
                infoBundle.putString("userName", Base64Utils.decodeOrDefault(userData.optString("user_name", null), "#ERR"));
                infoBundle.putString("userState", userData.optString("user_admin", "0"));

                infoBundle.putString("userImage", Base64Utils.decodeOrDefault(userData.optString("user_image", null), ""));
                infoBundle.putString("userHeader", Base64Utils.decodeOrDefault(userData.optString("user_header", null), ""));

                infoBundle.putBoolean("userMod", userData.optBoolean("user_mod", false));
                // The API base URL travels with the bundle so the main screen talks to the same
                // server.
                infoBundle.putString("api", apiClient.getBaseUrl());

                mainIntent.putExtra("info", infoBundle);
                // REORDER_TO_FRONT together with SINGLE_TOP reuses an existing main-screen
                // instance instead of stacking a new one.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Explicit goto and joke extras are copied only when both are present. Otherwise a
                // notification intent forwards its action if it is one of the known actions, or
                // else its own goto extra.
                if (getIntent().hasExtra("quatanor_goto") && getIntent().hasExtra("quatanor_joke")) {
                    mainIntent.putExtra("quatanor_goto", getIntent().getStringExtra("quatanor_goto"));
                    mainIntent.putExtra("quatanor_joke", getIntent().getStringExtra("quatanor_joke"));
                } else if (NotificationIntents.isNotificationIntent(getIntent())) {
                    // Without a known action, the goto extra names the screen
                    mainIntent.putExtra("quatanor_goto", Arrays.asList(NotificationIntents.actions).contains(getIntent().getAction())
                            ? getIntent().getAction() : getIntent().getStringExtra("quatanor_goto"));
                }

                // Starting the activity and finishing happen on the UI thread.
                runOnUiThread(() -> launchMain(mainIntent));
            } catch (Exception e) {
                e.printStackTrace();
                // The first failure clears caches and refetches settings once. After that
                // retryAllowed stays false for this activity's lifetime, so any later failure asks
                // the user through the corrupt-data dialog.
                if (retryAllowed) {
                    RemoteConfigHelper.clearAppCaches(LoaderActivity.this);
                    startSettingsTask(String.valueOf(System.currentTimeMillis()));
                    retryAllowed = false;
                } else runOnUiThread(() -> showCorruptDialog());
            }
        }

        private void launchMain(Intent mainIntent) {
            Logger.tag("StartupTask").info("Launching...");

            startActivity(mainIntent);
            finish();
        }

        /**
         * Retry repeats the same cache clear and settings refetch as the automatic retry, and exit
         * closes the launcher. The dialog is not cancelable, so the user must pick one of the two.
         */
        private void showCorruptDialog() {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .title(R.string.code_loader_corrupt_title)
                    .content(R.string.code_loader_corrupt_message)
                    .positiveText(R.string.code_retry)
                    .negativeText(R.string.code_exit)
                    .cancelable(false)
                    .onPositive((dialog, which) -> onRetryInit(dialog, which))
                    .onNegative((dialog, which) -> onCorruptExit(dialog, which))
                    .show();
        }

        private void onCorruptExit(MaterialDialog d, DialogAction w) {
            finish();
        }

        private void onRetryInit(MaterialDialog d, DialogAction w) {
            RemoteConfigHelper.clearAppCaches(LoaderActivity.this);
            startSettingsTask(String.valueOf(System.currentTimeMillis()));
        }

        /**
         * Only opens login; the caller finishes the activity itself.
         */
        private void openLoginScreen() {
            startActivity(new Intent(LoaderActivity.this, LoginActivity.class));
        }

        /**
         * The server message is Base64-decoded, with "$" used both as the missing-field default
         * and as the decode fallback.
         */
        private void showInvalidationDialog(JSONObject ref) {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .iconRes(R.drawable.ic_clear)
                    .content(Base64Utils.decodeOrDefault(ref.optString("invalidation_message", "$"), "$"))
                    .cancelable(false)
                    .positiveText(R.string.code_ok)
                    .onPositive((dialog, which) -> onInvalidSessionConfirmed(dialog, which))
                    .show();
        }

        private void onInvalidSessionConfirmed(MaterialDialog d, DialogAction w) {
            startActivity(new Intent(LoaderActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Fetches the user object for the stored API token and a fixed list of settings, then always
     * restarts StartupTask from the finally block. A failure also increments retryCount, so
     * repeated failures eventually make StartupTask skip the remote check.
     */
    public class UpdateSettingsTask extends Thread {
        public String timestamp;

        public UpdateSettingsTask(String timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so super.run has nothing to call.
            super.run();
            Logger.tag("UpdateSettingsTask").info("Grabbing user data and settings from remote...");
            setName("UpdateSettingsTask");
            Looper.prepare();

            try {
                // User data is stored before the timestamp. If the lookup throws, neither is
                // written, the old timestamp stays, and the next startup pass finds the mismatch
                // again.
                Preferences.putString("user_data_object", apiClient.lookupTokenByToken(apiClient.loadApiToken()));
                Preferences.putString("user_data_timestamp", timestamp);
                Logger.tag("UpdateSettingsTask").info("User data updated successfully!");

                // The keys are joined with ';' and match one-to-one the preferences written below.
                String settings_keys = "auto_night_mode;theme;night_mode_end;night_mode_start";
                settings_keys += ";pollfish_enabled";

                // the whole ';' list is sent Base64-encoded, as the other da_settings_get_keys callers do
                String settings = apiClient.getSettingsKeys(Base64Utils.encodeBase64(settings_keys));
                JSONObject settingsObj = new JSONObject(settings);
                // Settings are written only when check is true; otherwise the previous preferences
                // remain while the newly stored user data is kept. Missing fields take defaults,
                // e.g. night mode from 22 to 7.
                if (settingsObj.optBoolean("check", false)) {
                    Preferences.putBoolean("user_auto_night_mode", settingsObj.optBoolean("auto_night_mode", true));
                    Preferences.putInt("user_theme", settingsObj.optInt("theme", 0));
                    Preferences.putInt("user_night_mode_end", settingsObj.optInt("night_mode_end", 7));
                    Preferences.putInt("user_night_mode_start", settingsObj.optInt("night_mode_start", 22));
                    Preferences.putBoolean("user_pollfish_enabled", settingsObj.optBoolean("pollfish_enabled", true));
                    Logger.tag("UpdateSettingsTask").info("Settings parsed successfully!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.tag("UpdateSettingsTask").error(e, "UpdateSettingsTask: Failure");
                retryCount++;
            } finally {
                // Placed in finally so the startup chain continues even after an exception.
                startStartupTask();
            }
        }
    }

    /**
     * Fetches update details and shows a non-cancelable dialog. From there the user continues,
     * which reruns startup with the update check skipped, exits, or updates through a store link
     * or a direct APK download.
     */
    public class UpdateTask extends Thread {

        @Override
        public void run() {
            super.run();
            setName("UpdateTask");
            Looper.prepare();
            Logger.tag("UpdateTask").debug("UpdateTask: Start");
            try {
                String updateResponse = apiClient.postRequest("loader_update");
                JSONObject parsedData = new JSONObject(updateResponse);

                // Without a true check flag the catch shows the retry-or-exit dialog.
                if (!parsedData.optBoolean("check", false))
                    throw new RemoteException("Remote error.");

                Logger.tag("UpdateTask").debug("UpdateTask: Showing upgrade dialog");
                runOnUiThread(() -> showUpdateDialog(parsedData));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.tag("UpdateTask").error(e, "UpdateTask: Failed");
                runOnUiThread(() -> showUpdateFailedDialog());
            }
        }

        private void showUpdateFailedDialog() {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .title(R.string.code_loader_update_data_title)
                    .content(R.string.code_loader_update_data_message)
                    .negativeText(R.string.code_exit)
                    .onNegative((dialog, which) -> onUpdateExit(dialog, which))
                    .positiveText(R.string.code_retry)
                    .onPositive((dialog, which) -> onUpdateRetry(dialog, which))
                    .cancelable(false)
                    .show();
        }

        /**
         * force switches the negative button between exit and continue, and
         * onOptionalUpdateDismissed reads the same flag again to choose the action.
         */
        private void showUpdateDialog(JSONObject parsedData) {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .title(Base64Utils.decodeOrDefault(parsedData.optString("title", null), "Update available!"))
                    .content(Base64Utils.decodeOrDefault(parsedData.optString("content", null), "No information."))
                    .negativeText(parsedData.optBoolean("force", false) ? R.string.code_exit : R.string.code_loader_action_continue)
                    .cancelable(false)
                    .onNegative((dialog, which) -> onOptionalUpdateDismissed(parsedData, dialog, which))
                    .positiveText(R.string.code_loader_update_now)
                    .iconRes(R.drawable.ic_download)
                    .onPositive((dialog, which) -> onUpdateNowClicked(parsedData, dialog, which))
                    .show();
        }

        private void onOptionalUpdateDismissed(JSONObject parsedData, MaterialDialog dialog, DialogAction which) {
            if (parsedData.optBoolean("force", false))
                finish();
            else startStartupTask(true);
        }

        private void onUpdateNowClicked(JSONObject parsedData, MaterialDialog dialog, DialogAction which) {
            // data is resolved through Endpoints before use; a missing field falls back to the
            // placeholder URL.
            String updateData = Endpoints.resolve(parsedData.optString("data", "https://updates.example/"));
            String updateType = parsedData.optString("type");

            // type chooses the route. Any other value, including a missing field, for which
            // optString returns an empty string, shows a toast and falls back to the store route.
            switch (updateType) {
                case "market":
                    openStore(updateData);
                    break;
                case "package":
                    downloadApk(updateData);
                    break;
                default:
                    Toast.makeText(LoaderActivity.this, "Unknown type, manual update", Toast.LENGTH_LONG).show();
                    openStore(updateData);
                    break;
            }
        }

        private void onUpdateExit(MaterialDialog dialog, DialogAction w) {
            finish();
        }

        private void onUpdateRetry(MaterialDialog dialog, DialogAction w) {
            startUpdateTask();
        }

        /**
         * Opens the URL with ACTION_VIEW; if starting the activity throws, a dialog offers only an
         * exit.
         */
        public final void openStore(String data) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(data)));
            } catch (Exception e) {
                e.printStackTrace();
                new MaterialDialog.Builder(LoaderActivity.this)
                        .title(R.string.code_loader_play_title)
                        .content(R.string.code_loader_play_message)
                        .negativeText(R.string.code_exit)
                        .onNegative((dialog, which) -> onPlayStoreFailedExit(dialog, which))
                        .cancelable(false)
                        .show();
            }
        }

        private void onPlayStoreFailedExit(MaterialDialog dialog, DialogAction w) {
            finish();
        }

        /**
         * Without storage permission it requests it and returns; granting restarts UpdateTask from
         * the update request instead of resuming this download, so the update dialog appears
         * again.
         */
        public final void downloadApk(String data) {
            boolean hasStorage = com.github.jksiezni.permissive.Permissive.checkPermission(LoaderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!hasStorage) {
                new com.github.jksiezni.permissive.Permissive.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .whenPermissionsGranted(permissions -> onStoragePermissionGranted(permissions))
                        .whenPermissionsRefused(permissions -> showPermissionDeniedDialog(permissions))
                        .execute(LoaderActivity.this);
                return;
            }

            try {
                // The file at this fixed Downloads path is deleted first, so the installer, which
                // reads exactly this path, gets the newly downloaded file.
                File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/quatanor.apk");
                if (apkFile.exists())
                    apkFile.delete();

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(data));
                downloadRequest.setDescription("quatanor update");
                downloadRequest.setTitle("quatanor update");
                // The system notification is hidden; progress shows in the dialog below instead.
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                downloadRequest.setVisibleInDownloadsUi(true);
                downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "quatanor.apk");

                // A null service throws into the catch below before anything is enqueued, which
                // shows the download-failed dialog.
                if (downloadManager == null)
                    throw new IllegalStateException("DownloadManager not available.");

                long downloadId = downloadManager.enqueue(downloadRequest);

                // Determinate progress with an initial max of 100; each poll replaces the max with
                // the byte total reported by DownloadManager.
                MaterialDialog progressDialog = new MaterialDialog.Builder(LoaderActivity.this)
                        .title(R.string.code_loader_downloading_title)
                        .content(R.string.code_loader_downloading_message)
                        .canceledOnTouchOutside(false)
                        .progress(false, 100, false)
                        .build();
                progressDialog.show();

                // polls the download progress until the download has succeeded or failed
                new Thread() {

                    // Cleared on success so the loop ends and installation follows; on failure the
                    // thread returns early instead.
                    public boolean running = true;

                    @Override
                    public void run() {
                        super.run();

                        // Each pass queries the single download by id, reads bytes so far, total
                        // size and status, and closes the cursor before acting. Example: 5000000
                        // of 10000000 bytes sets progress to 5000000 with max 10000000.
                        while (running) {
                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            downloadQuery.setFilterById(downloadId);
                            Cursor downloadCursor = downloadManager.query(downloadQuery);
                            downloadCursor.moveToFirst();
                            int downloadedFilesize = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int downloadedFinalFilesize = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            int status = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            downloadCursor.close();
                            // On success the final progress is still posted once before the loop
                            // exits.
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                running = false;
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                runOnUiThread(() -> showDownloadFailed(progressDialog));
                                return;
                            }

                            runOnUiThread(() -> updateProgress(progressDialog, downloadedFilesize, downloadedFinalFilesize));

                            try {
                                // Polls every 100 ms; an interrupt is ignored and polling
                                // continues.
                                Thread.sleep(100);
                            } catch (Exception ignored) {
                            }
                        }

                        // Reached only after success, because the failure branch returns.
                        runOnUiThread(() -> installApk(progressDialog, apkFile));
                    }

                    private void showDownloadFailed(MaterialDialog progressDialog) {
                        progressDialog.dismiss();
                        new MaterialDialog.Builder(LoaderActivity.this)
                                .title(R.string.code_loader_download_title)
                                .content(R.string.code_loader_download_message)
                                .negativeText(R.string.code_exit)
                                .onNegative((dialog, which) -> onDownloadFailedExit(dialog, which))
                                .positiveText(R.string.code_retry)
                                .onPositive((dialog, which) -> onDownloadFailedRetry(dialog, which))
                                .cancelable(false)
                                .show();
                    }

                    private void updateProgress(MaterialDialog progressDialog, int downloadedBytes, int maxBytes) {
                        progressDialog.setProgress(downloadedBytes);
                        progressDialog.setMaxProgress(maxBytes);
                    }

                    private void installApk(MaterialDialog progressDialog, File apkFile) {
                        progressDialog.dismiss();

                        try {
                            // Up to API 23 a file URI is passed directly. Above that the file is
                            // shared through a FileProvider whose authority is the package name
                            // plus ".provider", and read permission is granted to the installer.
                            Intent installIntent = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ?
                                    new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(Uri.fromFile(apkFile)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) :
                                    new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(FileProvider.getUriForFile(LoaderActivity.this, getApplicationContext().getPackageName() + ".provider", apkFile))
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(installIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            new MaterialDialog.Builder(LoaderActivity.this)
                                    .title(R.string.code_loader_installation_title)
                                    .content(R.string.code_loader_installation_message)
                                    .cancelable(false)
                                    .positiveText(R.string.code_exit)
                                    .onPositive((dialog, which) -> onInstallExit(dialog, which))
                                    .show();
                        }
                    }

                    private void onInstallExit(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
                new MaterialDialog.Builder(LoaderActivity.this)
                        .title(R.string.code_loader_download_title)
                        .content(R.string.code_loader_download_message)
                        .negativeText(R.string.code_exit)
                        .onNegative((dialog, which) -> onDownloadFailedExit(dialog, which))
                        .positiveText(R.string.code_retry)
                        .onPositive((dialog, which) -> onDownloadFailedRetry(dialog, which))
                        .cancelable(false)
                        .show();
            }
        }

        /**
         * Retry in each of these dialogs reruns UpdateTask from the update request, not only the
         * download.
         */
        private void onDownloadFailedExit(MaterialDialog dialog, DialogAction which) {
            finish();
        }

        private void onDownloadFailedRetry(MaterialDialog dialog, DialogAction which) {
            startUpdateTask();
        }

        private void onStoragePermissionGranted(String[] permissions) {
            startUpdateTask();
        }

        /**
         * Not cancelable; retry requests the update data again, which leads back to the permission
         * request if the user picks the package route.
         */
        private void showPermissionDeniedDialog(String[] permissions) {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .title(R.string.code_loader_permission_denied_title)
                    .content(R.string.code_loader_permission_denied_message)
                    .negativeText(R.string.code_exit)
                    .onNegative((dialog, which) -> onPermissionDialogExit(dialog, which))
                    .positiveText(R.string.code_retry)
                    .onPositive((dialog, which) -> onPermissionDialogRetry(dialog, which))
                    .cancelable(false)
                    .show();
        }

        private void onPermissionDialogRetry(MaterialDialog dialog, DialogAction which) {
            startUpdateTask();
        }

        private void onPermissionDialogExit(MaterialDialog dialog, DialogAction which) {
            finish();
        }
    }

    /**
     * Fetches the terms text and a callback URL and shows them in a dialog. Accepting posts to the
     * callback through CallbackTask, which then restarts startup, while rejecting closes the
     * launcher.
     */
    public class TermsOfServiceTask extends Thread {

        @Override
        public void run() {
            super.run();
            setName("TermsOfServiceTask");
            Looper.prepare();
            Logger.tag("TermsOfServiceTask").debug("TermsOfServiceTask: Start");
            try {
                String termsResponse = apiClient.postRequest("loader_tos");
                JSONObject parsedData = new JSONObject(termsResponse);

                // Without a true check flag the catch shows the retry-or-exit dialog.
                if (!parsedData.optBoolean("check", false))
                    throw new RemoteException("Remote error.");

                // A missing or undecodable content field shows "Remote error." as the terms text;
                // the callback falls back to an empty string.
                String termsText = Base64Utils.decodeOrDefault(parsedData.optString("content", null), "Remote error.");
                String callbackUrl = Base64Utils.decodeOrDefault(parsedData.optString("callback", null), "");
                Logger.tag("TermsOfServiceTask").debug("TermsOfServiceTask: Showing dialog");
                runOnUiThread(() -> showTosDialog(termsText, callbackUrl));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.tag("TermsOfServiceTask").error(e, "TermsOfServiceTask: Failed");
                runOnUiThread(() -> showTosFailedDialog());
            }
        }

        private void showTosFailedDialog() {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .title(R.string.code_loader_tos_failed_title)
                    .content(R.string.code_loader_tos_failed_message)
                    .positiveText(R.string.code_retry)
                    .negativeText(R.string.code_exit)
                    .onPositive((dialog, which) -> onRetryTos(dialog, which))
                    .onNegative((dialog, which) -> onExitTos(dialog, which))
                    .cancelable(false)
                    .show();
        }

        private void onExitTos(MaterialDialog dialog, DialogAction which) {
            finish();
        }

        private void onRetryTos(MaterialDialog dialog, DialogAction which) {
            startTermsTask();
        }

        /**
         * Not cancelable; only the accept and exit buttons leave the dialog.
         */
        private void showTosDialog(String termsText, String callbackUrl) {
            new MaterialDialog.Builder(LoaderActivity.this)
                    .title(R.string.code_loader_tos_title)
                    .content(termsText)
                    .positiveText(R.string.code_loader_tos_accept)
                    .neutralText(R.string.code_loader_tos_exit)
                    .cancelable(false)
                    .onPositive((dialog, which) -> onTosAccepted(callbackUrl, dialog, which))
                    .onNeutral((dialog, which) -> onTosRejected(dialog, which))
                    .show();
        }

        private void onTosRejected(MaterialDialog dialog, DialogAction which) {
            finish();
        }

        private void onTosAccepted(String callbackUrl, MaterialDialog dialog, DialogAction which) {
            startCallbackTask(callbackUrl);
        }
    }

    /**
     * Posts an empty body to the resolved callback URL behind an indeterminate progress dialog,
     * then restarts startup whether or not the post succeeded.
     */
    public class CallbackTask extends Thread {
        public String callbackUrl;
        public MaterialDialog dialog;

        public CallbackTask(String callbackUrl) {
            this.callbackUrl = callbackUrl;
            // Built in the constructor, which runs on the thread calling startCallbackTask, the UI
            // thread when it comes from the terms dialog; show and dismiss are posted to the UI
            // thread.
            dialog = new MaterialDialog.Builder(LoaderActivity.this)
                    .progress(true, 1)
                    .canceledOnTouchOutside(false)
                    .build();
        }

        @Override
        public void run() {
            super.run();
            setName("CallbackTask");
            Looper.prepare();

            try {
                runOnUiThread(dialog::show);
                // The terms acceptance reaches the server only through this request.
                apiClient.postRequestToUrl("", Endpoints.resolve(callbackUrl));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(LoaderActivity.this, "Notifying remote failed", Toast.LENGTH_LONG).show());
            } finally {
                // Placed in finally so startup continues even when notifying the server fails; the
                // next init response then decides whether terms are still pending.
                runOnUiThread(() -> dismissDialogAndStartup());
            }
        }

        private void dismissDialogAndStartup() {
            dialog.dismiss();
            startStartupTask();
        }
    }
}
