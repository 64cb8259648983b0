/*
 * Screen that lists the .log files in the external cache directory, lets the user share or delete
 * each one, and toggles the log_to_file preference. onCreateView builds the adapter and starts a
 * LogCollector thread. That thread scans the directory off the main thread and posts either the
 * file list or the error back through a main-looper Handler into showLogs or showError. Share and
 * delete actions arrive from rows through method references bound to this fragment.
 */
package app.logs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.quatanor.R;

import java.io.File;
import java.util.ArrayList;

import app.api.ErrorListener;
import app.api.ResultCallback;

import app.core.Preferences;
import app.core.TitleFragment;

public class LogManagerFragment extends TitleFragment {
    public LogAdapter adapter;

    public LogManagerFragment() {
        super("Log-Manager");
    }

    /**
     * Only stores the preference and shows a hint; logging is not reconfigured here.
     */
    private void onLoggingToggled(CompoundButton btn, boolean isChecked) {
        Preferences.putBoolean("log_to_file", isChecked);

        showInfoRes(R.string.code_log_manager_restart_hint);
    }

    private void showLogs(ArrayList<LogFile> files) {
        adapter.addItems(files);
    }

    private void showError(Throwable err) {
        showWarning(err.getMessage());
    }

    /**
     * The row is removed from the list whether or not File.delete succeeded; only the message
     * differs.
     */
    public final void deleteLogFile(LogFile logFile) {
        boolean result = logFile.getFile().delete();

        if (result) {
            showInfoRes(R.string.code_log_manager_file_deleted);
        } else {
            showWarningRes(R.string.code_log_manager_file_delete_fail);
        }

        adapter.remove(logFile);
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it wraps the file in a content URI
     * under the provider authority and grants the receiver read access. The MIME type comes from
     * the content resolver for that URI.
     */
    public final void shareLogFile(LogFile logFile) {
        if (getActivity() == null) {
            return;
        }

        Uri fileUri = FileProvider.getUriForFile(getActivity(), "de.quatanor.provider", logFile.getFile());

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(fileUri, getActivity().getContentResolver().getType(fileUri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        startActivity(shareIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_manager, container, false);
        // A new adapter is made each time the view is created, so the list starts empty until the
        // collector posts results.
        adapter = new LogAdapter(this::shareLogFile, this::deleteLogFile);

        RecyclerView logContainer = view.findViewById(R.id.container);
        logContainer.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        logContainer.setAdapter(adapter);

        CheckBox logging = view.findViewById(R.id.logging);
        logging.setChecked(Preferences.getBoolean("log_to_file", false));
        logging.setOnCheckedChangeListener(this::onLoggingToggled);

        TextView info = view.findViewById(R.id.storage_info);
        // Fills the path placeholder in the string resource with the absolute path of the external
        // cache directory, where the collector looks for logs.
        String newInfo = String.format(resolveString(R.string.code_log_manager_path_info), inflater.getContext().getExternalCacheDir().getAbsolutePath());
        info.setText(newInfo);

        // Started per view creation. Results arrive later on the main thread and are appended to
        // the adapter.
        LogCollector collector = new LogCollector(this::showLogs, this::showError);
        collector.start();

        return view;
    }

    /**
     * Inner class, so it reads getActivity from the enclosing fragment on its own thread.
     */
    public class LogCollector extends Thread {
        public final ResultCallback<ArrayList<LogFile>> callback;
        public final ErrorListener errorCallback;
        /**
         * Posting through the main looper makes both callbacks run on the UI thread, where the
         * adapter may be notified.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        public LogCollector(ResultCallback<ArrayList<LogFile>> call, ErrorListener errorListener) {
            this.callback = call;
            this.errorCallback = errorListener;

            setName("Log-Collector");
        }

        private void deliverLogs(ArrayList<LogFile> files) {
            callback.onResult(files);
        }

        private void deliverError(Exception err) {
            errorCallback.onError(err);
        }

        @Override
        public void run() {
            try {
                if (getActivity() == null) {
                    throw new IllegalStateException("Fragment not attached!");
                }

                File cacheDir = getActivity().getExternalCacheDir();

                // When the directory cannot be listed the thread ends without posting anything, so
                // neither callback runs and the list stays empty.
                if (cacheDir.listFiles() == null) {
                    return;
                }

                ArrayList<LogFile> collected = new ArrayList<>();

                for (File f : cacheDir.listFiles()) {
                    // Only regular files whose name ends in ".log" (case-sensitive) are kept;
                    // directories and other files are skipped.
                    if (f.isFile() && f.getName().endsWith(".log")) {
                        collected.add(new LogFile(f));
                    }
                }

                handler.post(() -> deliverLogs(collected));
            } catch (Exception err) {
                // Any exception, including the detached-fragment check above, is delivered on the
                // main thread as a warning message.
                handler.post(() -> deliverError(err));
            }
        }
    }
}
