/*
 * Runs the change-password dialog. The form is checked on the main thread, then a background task
 * sends the new password and swaps in the token the server returns. The fragment's api and
 * handler, both set in onCreateView, are shared with every task it creates, and the handler
 * carries each result back to the main thread. A task reports onStart, then onSuccess or onError,
 * then onFinish.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import it.sephiroth.android.library.tooltip.Tooltip;

import de.quatanor.MainActivity;
import de.quatanor.R;

import app.api.ApiClient;
import app.core.Base64Utils;

import org.json.JSONObject;

public class ChangePasswordFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The activity this fragment is attached to, under the name the fragment calls it by.
     */
    public static final String TAG = ChangePasswordFragment.class.getSimpleName();

    public ApiClient api;
    /**
     * Created in onCreateView on the main thread, so everything the task posts runs on that
     * thread's looper.
     */
    public Handler handler;

    public abstract class ChangePasswordTask extends Thread {
        public String newPassword;

        public abstract void onStart();
        public abstract void onFinish();
        public abstract void onError(String err);
        public abstract void onSuccess();

        public ChangePasswordTask(String newPassword) {
            this.newPassword = newPassword;
        }

        @Override
        public void run() {
            try {
                // Posted rather than called, because run executes off the main thread and the
                // callbacks touch views.
                handler.post(this::onStart);

                final String raw = api.changePassword(api.loadApiToken(), Base64Utils.encodeBase64(newPassword));

                final JSONObject result = new JSONObject(raw);

                // A reply without "check", or with it set to false, is treated as a refusal.
                if (result.optBoolean("check", false)) {
                    final String newApiKey = Base64Utils.decodeBase64(result.getString("token"));
                    // Both steps finish before success is posted, so the callbacks already see the
                    // new token in place.
                    api.saveApiToken(newApiKey);
                    api.setApiToken(newApiKey);
                    handler.post(this::handleSuccess);
                } else {
                    handler.post(() -> handleErrorResponse(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(this::handleRequestFailure);
            }
        }

        /**
         * onSuccess runs before onFinish, so the dialog is dismissed before its button is
         * re-enabled.
         */
        private void handleSuccess() {
            onSuccess();
            onFinish();
        }

        private void handleErrorResponse(final JSONObject result) {
            String errorMessage = "Internal error";
            // optString yields null when error_message is absent, and decodeOrDefault gets
            // "Internal error" as its fallback.
            errorMessage = Base64Utils.decodeOrDefault(result.optString("error_message", null), errorMessage);
            onError(errorMessage);
            onFinish();
        }

        private void handleRequestFailure() {
            String errorMessage = "Internal error";
            onError(errorMessage);
            onFinish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_password_dialog, container, false);

        this.handler = new Handler();

        // Without an activity there is no client to use, so the dialog gets no content.
        if (getActivity() == null) {
            return null;
        }

        this.api = ((MainActivity) getActivity()).getApi();

        final EditText newPasswordInput = view.findViewById(R.id.cpd_new);
        final EditText repeatInput = view.findViewById(R.id.cpd_repeat);
        final Button saveButton = view.findViewById(R.id.cpd_save);

        setCancelable(true);

        saveButton.setOnClickListener((v2) -> validateAndSubmit(newPasswordInput, repeatInput, inflater, saveButton, v2));

        return view;
    }

    private void validateAndSubmit(final EditText newPasswordInput, final EditText repeatInput, final LayoutInflater inflater, final Button saveButton, View view) {
        // Checks run in order: mismatch, then empty, then length. For example, "abc12" typed twice
        // passes the first two checks and fails the six-character minimum with a tooltip.
        if (!newPasswordInput.getText().toString().equals(repeatInput.getText().toString())) {
            YoYo.with(Techniques.Shake).playOn(repeatInput);
            return;
        }

        if (TextUtils.isEmpty(newPasswordInput.getText().toString())) {
            YoYo.with(Techniques.Shake).playOn(newPasswordInput);
            return;
        }

        if (newPasswordInput.getText().toString().length() < 6) {
            YoYo.with(Techniques.Shake).playOn(newPasswordInput);

            Tooltip.make(inflater.getContext(), new Tooltip.Builder(1)
                            .anchor(newPasswordInput, Tooltip.Gravity.BOTTOM)
                            .text(getString(R.string.dialog_change_password_min_length))
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE, 3000L)
                            .fadeDuration(350L))
                    .show();
            return;
        }

        // Disabled here as well as in onStart, because onStart is only posted once the thread
        // runs. That leaves a gap in which a second tap could start another task.
        saveButton.setEnabled(false);
        new ChangePasswordCallback(this, newPasswordInput.getText().toString(), inflater, saveButton).start();
    }
}
