/*
 * Asks the server for the changelog of build 5392 on a background thread and reports back through
 * ChangelogListener on the Handler's thread. The listener gets the decoded text when the
 * response's check flag is true, and onNoChangelog otherwise or on any exception. The Handler
 * takes the constructing thread's Looper, so the checker must be built on a thread that has one.
 */
package app.core;

import android.os.Handler;

import app.api.ApiClient;

import org.json.JSONObject;

public class ChangelogChecker {

    public ApiClient api;
    public ChangelogListener listener;
    public Handler handler;

    public ChangelogChecker(ChangelogListener listener, ApiClient api) {
        this.listener = listener;
        this.api = api;
        this.handler = new Handler();
    }

    public void checkChangelog() {
        if (hasNewBuild()) {
            new FetchThread().start();
        }
    }

    public void fetchChangelog() {
        new FetchThread().start();
    }

    /**
     * The stored app_changelog_build defaults to the same 5392, so when it has never been stored
     * this returns false and checkChangelog fetches nothing.
     */
    public final boolean hasNewBuild() {
        int local = 5392;
        int remote = Preferences.getInt("app_changelog_build", 5392);

        return local != remote;
    }

    public class FetchThread extends Thread {
        @Override
        public void run() {
            try {
                final String response = api.getChangelog(String.valueOf(5392));
                final JSONObject json = new JSONObject(response);

                // A null listener ends the thread without any callback.
                if (listener == null) return;

                if (json.optBoolean("check", false)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A missing or undecodable content field gives the fixed text
                            // "Changelog not available." instead of an error.
                            listener.onChangelogAvailable(Base64Utils.decodeOrDefault(json.optString("content", null), "Changelog not available."));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNoChangelog();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (listener == null) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNoChangelog();
                    }
                });
            }
        }
    }

    public interface ChangelogListener {
        void onChangelogAvailable(String changelog);
        void onNoChangelog();
    }
}
