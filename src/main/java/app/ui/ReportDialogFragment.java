/*
 * Dialog that reports a joke, user or comment, chosen by reportType, using a reason picked from a
 * server-supplied list plus free text. On view creation it starts ReasonLoadThread, which fetches
 * '#'-separated Base64 entries from the ApiClient, checks the status entry and posts the decoded
 * reasons to a spinner, whose selection sets selectedReasonId. Pressing send validates the input
 * and starts ReportSubmitThread, which calls the matching report endpoint and logs an analytics
 * event. On success it shows a snackbar and dismisses the dialog; on failure it shows an error
 * dialog. Both threads share the busy flag and route every view change through handler.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.api.ApiClient;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.ResourceHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReportDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * ArrayAdapter displays toString(), which is the decoded text, while getId supplies the reason
     * id that is sent with the report.
     */
    public static class ReasonItem {
        public String text;
        public String id;
        public ReasonItem(String txt, String i) {
            text = txt;
            id = i;
        }
        public String getId() {return id;}
        public int hashCode() {return toString().hashCode();}
        public String toString() {
            return text;
        }
    }
    public static final String TAG = ReportDialogFragment.class.getSimpleName();
    public String targetId;
    // 1 = joke, 2 = user, 3 = comment
    public int reportType;
    /**
     * While a load or submit thread has busy set, the dialog reports itself as not cancelable.
     */
    @Override
    public boolean isCancelable() {
        return !busy;
    }

    /**
     * Sends one report off the UI thread. Views are only touched through handler-posted blocks, as
     * Android requires view access on the UI thread.
     */
    public class ReportSubmitThread extends Thread {

        public ReportSubmitThread(String id, String txt) {
            reasonId = id;
            reasonText = txt;
        }

        /**
         * Builds and shows a dialog, so it is only ever called from a block posted to handler.
         */
        private void showErrorDialog(String text) {
            new MaterialDialog.Builder(ReportDialogFragment.this.getActivity()).title(R.string.code_report_dialog_failed_title).content(text).positiveText(R.string.code_ok).show();
        }
        public void run() {
            super.run();
            try {
                // submitReport has already set busy; it stays set until the finally block runs,
                // whatever the outcome.
                busy = true;
                setControlsEnabled(false);
                String result = "";
                // An unrecognised reportType leaves result as "", so new JSONObject("") throws and
                // the failure dialog appears.
                switch (reportType) {
                    case 1: {
                        // A null targetId is sent as "-1", and the free text is Base64-encoded
                        // before sending. The analytics event records only the reason id and the
                        // text length, never the text itself.
                        result = reportService.reportJoke((targetId == null) ? "-1" : targetId, reasonId, Base64Utils.encodeBase64(reasonText));
                        new AnalyticsTracker.EventBuilder("report_joke").putString("reason_id", reasonId).putLong("reason_length", reasonText != null ? reasonText.length() : 0).log();
                        break;
                    }
                    case 2: {
                        result = reportService.reportUser((targetId == null) ? "-1" : targetId, reasonId, Base64Utils.encodeBase64(reasonText));
                        new AnalyticsTracker.EventBuilder("report_user").putString("reason_id", reasonId).putLong("reason_length", reasonText != null ? reasonText.length() : 0).log();
                        break;
                    }
                    case 3: {
                        result = reportService.reportComment((targetId == null) ? "-1" : targetId, reasonId, Base64Utils.encodeBase64(reasonText));
                        new AnalyticsTracker.EventBuilder("report_comment").putString("reason_id", reasonId).putLong("reason_length", reasonText != null ? reasonText.length() : 0).log();
                        break;
                    }
                }
                // The response must be JSON with a boolean "check". A missing or false check
                // counts as failure, and its Base64 "error_message" becomes the exception text,
                // with "Request error." as the fallback.
                JSONObject result_data = new JSONObject(result);
                final JSONObject finalResultData = result_data;
                if (result_data.optBoolean("check", false)) {
                    if (getActivity() != null) {
                        // On success, error_message doubles as the success text, and the localized
                        // success string is the fallback passed to decodeOrDefault.
                        final String successMsg = Base64Utils.decodeOrDefault(finalResultData.optString("error_message", null), getString(R.string.code_report_dialog_success));
                        handler.post(() -> {
                            // The activity is checked again inside the posted block because the
                            // fragment can lose it between posting and running. The cast assumes
                            // the host is MainActivity.
                            if (getActivity() != null) {
                                ((MainActivity) ReportDialogFragment.this.getActivity()).showSnackbarLevel(successMsg, 4);
                                dismiss();
                            }
                        });
                    }
                } else {
                    throw new Exception(Base64Utils.decodeOrDefault(result_data.optString("error_message", null), "Request error."));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Controls are re-enabled so the user can try again. The format string receives
                // the exception message, for example the decoded server error or a JSON parse
                // message.
                final String errMsg = String.format(ResourceHelper.getString(R.string.code_report_dialog_failed_message), ex.getLocalizedMessage());
                setControlsEnabled(true);
                if (getActivity() != null) {
                    // The error dialog is skipped when there is no activity, because the dialog
                    // builder needs one.
                    handler.post(() -> showErrorDialog(errMsg));
                }
            } finally {
                // Cleared in every outcome, so the dialog becomes cancelable again and a new send
                // is accepted.
                busy = false;
            }
        }

        public String reasonId;
        public String reasonText;
    }

    // Loads the selectable reasons; the first '#'-separated entry holds the response status.
    public class ReasonLoadThread extends Thread {

        public ReasonLoadThread() {}
        /**
         * Retry starts a new thread, because a Thread object cannot be started twice, and then
         * closes the error dialog.
         */
        private void onRetry(MaterialDialog d, DialogAction da) {new ReasonLoadThread().start();d.dismiss();}

        /**
         * Choosing OK on the load error closes the whole report dialog, since there are no reasons
         * to offer.
         */
        private void onCancel(MaterialDialog d, DialogAction da) {
            ReportDialogFragment.this.dismiss();
        }
        private void showErrorDialog(String text) {
            // The positive button (OK) closes the report dialog, and the negative button ("Retry")
            // reloads the reasons.
            new MaterialDialog.Builder(ReportDialogFragment.this.getActivity()).title(R.string.code_report_dialog_failed_title).content(text).positiveText(R.string.code_ok).negativeText("Retry").onNegative(this::onRetry).onPositive(this::onCancel).show();
        }
        public void run() {
            super.run();
            try {
                busy = true;
                setControlsEnabled(false);
                // Starts empty, so an unknown reportType reaches entries[0] and throws
                // ArrayIndexOutOfBoundsException, which ends in the error dialog.
                String[] entries = {};
                switch (reportType) {
                    case 1: {
                        entries = reportService.getJokeReportReasons().split("#");
                        break;
                    }
                    case 2: {
                        entries = reportService.getUserReportReasons().split("#");
                        break;
                    }
                    case 3: {
                        entries = reportService.getCommentReportReasons().split("#");
                        break;
                    }
                }
                // entries[0] is a Base64-encoded JSON status object, and each later entry is a
                // Base64-encoded JSON reason with a Base64 "text" and a plain "id". For "S#A#B", S
                // is checked and A and B become two spinner items.
                JSONObject resultData = new JSONObject(Base64Utils.decodeBase64(entries[0]));
                if (!resultData.optBoolean("check", false)) {
                    throw new Exception(Base64Utils.decodeOrDefault(resultData.optString("error_message", null), "Internal error"));
                } else {
                    ArrayList<ReasonItem> reasons = new ArrayList<>();
                    for(int i = 1; i < entries.length;i++) {
                        String.format("Processing package %2$s:\n%1$s", Base64Utils.decodeBase64(entries[i]), i);
                        JSONObject reasonJson = new JSONObject(Base64Utils.decodeBase64(entries[i]));
                        // The item text falls back to "#ERR" through decodeOrDefault, and a
                        // missing "id" gives the item a null id.
                        reasons.add(new ReasonItem(Base64Utils.decodeOrDefault(reasonJson.optString("text", null), "#ERR"), reasonJson.optString("id", null)));
                    }
                    // Both calls post to the same handler, which runs them in order, so the
                    // controls are enabled only after the spinner has its list.
                    populateReasons(reasons);
                    setControlsEnabled(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the controls stay disabled; the only ways out are Retry, which
                // reloads, or OK, which closes the dialog.
                final String errMsg = String.format(ResourceHelper.getString(R.string.code_report_init_failed_message), ex.getLocalizedMessage());
                if (getActivity() != null) {
                    handler.post(() -> showErrorDialog(errMsg));
                }
            } finally {
                busy = false;
            }
        }
    }
    /**
     * Must be set before onCreateView, because ReasonLoadThread calls it as soon as the view is
     * created.
     */
    public ApiClient reportService;
    /**
     * Written by the spinner listener and read by submitReport when send is pressed.
     */
    public String selectedReasonId;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it;
     * every view update from the worker threads goes through it.
     */
    public Handler handler = new Handler();

    /**
     * Catching the NullPointerException covers the case with no view yet, which setTitle relies on
     * when it is called before the dialog is shown.
     */
    private void updateTitleText(String newValue) {
        try {
            ((TextView) this.getView().findViewById(R.id.rd_title)).setText(newValue);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Each load replaces the spinner's adapter. The listener captures items, so pos indexes the
     * same list the adapter shows.
     */
    private void fillSpinner(ArrayList<ReasonItem> items) {
        try {
            AppCompatSpinner sp = (AppCompatSpinner) this.getView().findViewById(R.id.rd_cat);
            ArrayAdapter<ReasonItem> adp = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, items);
            adp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            sp.setAdapter(adp);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The id is later passed to ReportSubmitThread.
                    selectedReasonId = items.get(pos).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called directly by submitReport on the UI thread and through handler by the workers; a
     * missing view is only logged.
     */
    private void disableControls() {
        try {
            this.getView().findViewById(R.id.rd_cat).setEnabled(false);
            this.getView().findViewById(R.id.reason).setEnabled(false);
            this.getView().findViewById(R.id.rd_send).setEnabled(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void enableControls() {
        try {
            this.getView().findViewById(R.id.rd_cat).setEnabled(true);
            this.getView().findViewById(R.id.reason).setEnabled(true);
            this.getView().findViewById(R.id.rd_send).setEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Both branches post rather than act directly, so worker threads can call this; the change
     * takes effect when the handler's looper runs it.
     */
    public final void setControlsEnabled(boolean b) {
        if (!b) {
            handler.post(this::disableControls);
        } else {
            handler.post(this::enableControls);
        }
    }

    public void setReportType(int i) {this.reportType = i;}
    public void setTargetId(String id) {this.targetId = id;}
    // The title is kept, so one set before show() (when there is no view yet) is applied in
    // onCreateView.
    public String title;
    public void setTitle(String s) {title = s; handler.post(() -> updateTitleText(s));}
    public final void populateReasons(ArrayList<ReasonItem> reasons) {
        handler.post(() -> fillSpinner(reasons));
    }
    // User reports require a non-empty reason text.
    public final boolean validateInput() {
        // Without a view there is no input to check, so the send is refused.
        if (getView() == null) return false;
        TextInputLayout reasonContainer = (TextInputLayout) getView().findViewById(R.id.reason_container);
        TextInputEditText editText = (TextInputEditText) getView().findViewById(R.id.reason);
        // Other report types accept empty text. The helper text shown here explains why the send
        // was refused.
        if (reportType == 2 && TextUtils.isEmpty(editText.getText())) {
            reasonContainer.setHelperText(ResourceHelper.getString(R.string.code_report_dialog_hint_empty));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The send listener captures root, so submitReport reads the reason field from this
        // inflated view.
        View root = inflater.inflate(R.layout.report_dialog, container, false);
        root.findViewById(R.id.rd_send).setOnClickListener((View v) -> ReportDialogFragment.this.submitReport(root, v));
        if (title != null) ((TextView) root.findViewById(R.id.rd_title)).setText(title);
        // The reasons are loaded every time a view is created, so a recreated view fetches the
        // list again.
        ReasonLoadThread t = new ReasonLoadThread();
        t.start();
        return root;
    }

    private void submitReport(View root, View v) {
        // busy is set here, before the thread starts, so a second tap that arrives in between is
        // ignored.
        if (!busy && validateInput()) {
            String reason = ((TextInputEditText) root.findViewById(R.id.reason)).getText().toString();
            busy = true;
            // Called directly rather than posted, because click handlers already run on the UI
            // thread.
            disableControls();
            // selectedReasonId is null if no reason was ever selected.
            ReportSubmitThread t = new ReportSubmitThread(selectedReasonId, reason);
            t.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guests cannot report. The host shows its guest dialog and this dialog closes; the cast
        // assumes the host is MainActivity.
        if (getActivity() != null && ((MainActivity)getActivity()).isGuest()) {
            ((MainActivity) getActivity()).showGuestDialogAsync();
            this.dismiss();
        }
    }

    public void setReportService(ApiClient s) {this.reportService = s;}
    /**
     * Set by submitReport and by both worker threads, and cleared in their finally blocks.
     * isCancelable and submitReport read it.
     */
    public boolean busy;
}
