/*
 * Runs the sign-in screen, where one form serves both login and registration. The mode is switched
 * by showing or hiding the repeat-password, username and terms fields, and validateForm checks the
 * fields for the current mode before a background thread calls the server. LoginTask and
 * RegisterTask run their network calls off the UI thread. On success they pass the returned token
 * to the shared apiClient, set the "system_first_start" preference to false and post dialogs back
 * through runOnUiThread before opening LoaderActivity. Guest registration reuses RegisterTask with
 * null credentials, and password recovery runs RecoverPasswordTask, which reports through a
 * RecoveryCallback. onCreate must run first, because it creates apiClient and binds every view
 * field that the handlers read.
 */
package de.quatanor.loader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.util.LinkifyCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.quatanor.R;

import app.api.ApiClient;
import app.api.ApiClient2;
import app.api.JsonResponse;

import app.core.AnalyticsTracker;
import app.core.AppInit;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.core.ResourceHelper;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    public TextInputEditText emailInput;
    public TextInputEditText passwordInput;
    public TextInputEditText repeatInput;
    public TextInputEditText usernameInput;
    public TextInputLayout emailLayout;
    public TextInputLayout passwordLayout;
    public TextInputLayout repeatLayout;
    public TextInputLayout usernameLayout;
    public Button loginButton;
    public Button registerButton;
    public LinearLayout tosContainer;
    public CheckBox tosCheckBox;
    /**
     * Created in onCreate from the device's Settings.Secure.ANDROID_ID. The inner task threads
     * reach it through getApiClient, so it is null until onCreate has run.
     */
    public ApiClient apiClient;

    /**
     * Static accessor that the inner thread classes use to reach the activity's client. It returns
     * the field as it stands and does no null check.
     */
    public static ApiClient getApiClient(LoginActivity activity) {
        return activity.apiClient;
    }

    public static boolean isValidEmail(String email) {
        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        }
        return false;
    }

    /**
     * The visibility of repeatLayout is the mode flag that this handler shares with
     * onLoginClicked. On the first click this handler only reveals the register-only fields and
     * dims the login button to mark register mode. On a later click it validates with the register
     * rules and starts RegisterTask with the email lowercased.
     */
    private void onRegisterClicked(View view) {
        if (this.repeatLayout.getVisibility() == View.GONE) {
            this.repeatLayout.setVisibility(View.VISIBLE);
            this.usernameLayout.setVisibility(View.VISIBLE);
            this.tosContainer.setVisibility(View.VISIBLE);
            this.loginButton.setAlpha(0.6f);
        } else if (validateForm(true)) {
            new RegisterTask(this.emailInput.getText().toString().toLowerCase(), this.passwordInput.getText().toString(), this.usernameInput.getText().toString()).start();
        }
    }

    /**
     * This is the mirror of onRegisterClicked. While the register fields are visible, a click only
     * collapses them and restores the button's alpha, without submitting. Otherwise it validates
     * the login fields and starts LoginTask. Unlike registration, the email is sent here as typed,
     * without lowercasing.
     */
    private void onLoginClicked(View view) {
        if (this.repeatLayout.getVisibility() == View.VISIBLE) {
            this.repeatLayout.setVisibility(View.GONE);
            this.usernameLayout.setVisibility(View.GONE);
            this.tosContainer.setVisibility(View.GONE);
            this.loginButton.setAlpha(1.0f);
        } else if (validateForm(false)) {
            new LoginTask(this.emailInput.getText().toString(), this.passwordInput.getText().toString()).start();
        }
    }

    /**
     * The no-argument RegisterTask leaves email, password and nickname null. run() then sends
     * empty fields and marks the request as a guest.
     */
    private void startGuestRegistration(MaterialDialog dialog, DialogAction which) {
        new RegisterTask().start();
    }

    /**
     * Shows the terms text as HTML in a cancelable dialog. Web links in the shown dialog's content
     * view are then linkified so they can be tapped. Only the positive button continues to guest
     * registration.
     */
    private void onGuestClicked(View view) {
        final LoginActivity activity = this;
        LinkifyCompat.addLinks(new MaterialDialog.Builder(this).content(Html.fromHtml(getString(R.string.login_accept_tos))).positiveText(R.string.code_loader_tos_accept).negativeText(R.string.code_cancel).onPositive((dialog, which) -> {
            activity.startGuestRegistration(dialog, which);
        }).cancelable(true).show().getContentView(), Linkify.WEB_URLS);
    }

    /**
     * The dialog input must parse as a JSON object, which is handed to
     * RemoteConfigHelper.applyRemoteOverrides. Any exception, including malformed JSON, is caught
     * and ends in a "Failed" toast instead of propagating.
     */
    private void applyPrefsOverride(MaterialDialog dialog, CharSequence input) {
        try {
            RemoteConfigHelper.applyRemoteOverrides(new JSONObject(input.toString()));
            Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void onRecoverPasswordConfirmed(MaterialDialog dialog, CharSequence input) {
        // A hidden code opens a dialog for overriding preferences with JSON
        if (input.toString().equals("#338#")) {
            final LoginActivity activity = this;
            new MaterialDialog.Builder(this).title("Prefs override").inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).input("{}", null, false, (dialog2, input2) -> {
                activity.applyPrefsOverride(dialog2, input2);
            }).show();
            return;
        }
        // For any other input, a non-cancelable progress dialog names the entered address. Both
        // callback methods below dismiss it, so each run of RecoverPasswordTask must end by
        // posting exactly one of them, or the dialog stays on screen.
        MaterialDialog progressDialog = new MaterialDialog.Builder(this).title(R.string.login_recover_password_progress_title).content(String.format(getString(R.string.login_recover_password_progress_message), input.toString())).cancelable(false).progress(true, 1, false).build();
        progressDialog.show();
        new RecoverPasswordTask(input.toString(), new RecoveryCallback() {
            @Override
            public void onSuccess(String email) {
                progressDialog.dismiss();
                new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_recover_password_success_title).content(String.format(LoginActivity.this.getString(R.string.login_recover_password_success_message), email)).positiveText(R.string.code_ok).cancelable(true).show();
            }

            @Override
            public void onFailure(String message) {
                progressDialog.dismiss();
                // message is null when the task failed with something other than a
                // RemoteException, or when the server sent no decodable error_message.
                new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_recover_password_failure_title).content(String.format(LoginActivity.this.getString(R.string.login_recover_password_failure_message), message)).positiveText(R.string.code_ok).cancelable(true).show();
            }
        }).start();
    }

    private void onRecoverPasswordClicked(View view) {
        // The false argument to input() disallows empty input. The field is prefilled with
        // whatever is typed in the email box, or with nothing when its text is null.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.login_recover_password_dialog_title).content(R.string.login_recover_password_dialog_message).inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String hint = getString(R.string.login_recover_password_dialog_hint);
        final LoginActivity activity = this;
        builder.input(hint, this.emailInput.getText() == null ? null : this.emailInput.getText().toString(), false, (dialog, input) -> {
            activity.onRecoverPasswordConfirmed(dialog, input);
        }).positiveText(R.string.code_ok).cancelable(true).show();
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Preferences and analytics are initialized before anything reads
        // them, and the theme is set before setContentView so the layout inflates with it.
        // setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
        super.onCreate(savedInstanceState);
        AppInit.initPreferences(this);
        AnalyticsTracker.init(this);
        setTheme(R.style.AppTheme);
        getTheme().applyStyle(R.style.BlueTheme, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ResourceHelper.getColor(R.color.md_white_1000));
        }
        setContentView(R.layout.activity_login);
        // apiClient must exist before the click listeners below are attached, because every task
        // reads it through getApiClient.
        this.apiClient = new ApiClient(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        this.emailInput = (TextInputEditText) findViewById(R.id.login_email);
        this.emailLayout = (TextInputLayout) findViewById(R.id.login_email_container);
        this.passwordInput = (TextInputEditText) findViewById(R.id.login_password);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.login_password_container);
        this.repeatInput = (TextInputEditText) findViewById(R.id.login_repeat);
        this.repeatLayout = (TextInputLayout) findViewById(R.id.login_repeat_container);
        this.usernameInput = (TextInputEditText) findViewById(R.id.login_username);
        this.usernameLayout = (TextInputLayout) findViewById(R.id.login_username_container);
        this.tosContainer = (LinearLayout) findViewById(R.id.login_tos_container);
        this.tosCheckBox = (CheckBox) findViewById(R.id.login_tos);
        this.registerButton = (Button) findViewById(R.id.login_register);
        this.loginButton = (Button) findViewById(R.id.login_login);
        // Each input gets its own watcher, so typing in a field hides the error that validateForm
        // placed on that field's layout.
        this.emailInput.addTextChangedListener(new ErrorClearingWatcher(this.emailLayout));
        this.passwordInput.addTextChangedListener(new ErrorClearingWatcher(this.passwordLayout));
        this.repeatInput.addTextChangedListener(new ErrorClearingWatcher(this.repeatLayout));
        this.usernameInput.addTextChangedListener(new ErrorClearingWatcher(this.usernameLayout));
        LinkifyCompat.addLinks(this.tosCheckBox, Linkify.WEB_URLS);
        // Without LinkMovementMethod, the link spans added to the checkbox text would not respond
        // to taps.
        this.tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        final LoginActivity activity = this;
        this.registerButton.setOnClickListener(v -> activity.onRegisterClicked(v));
        this.loginButton.setOnClickListener(v2 -> activity.onLoginClicked(v2));
        findViewById(R.id.login_guest).setOnClickListener(v3 -> activity.onGuestClicked(v3));
        findViewById(R.id.login_restore_password).setOnClickListener(v4 -> activity.onRecoverPasswordClicked(v4));
    }

    /**
     * The soft keyboard is forced visible only when requestFocus actually moved focus to the view.
     */
    public final void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public final boolean validateForm(boolean register) {
        if (this.emailInput.getText() == null || !isValidEmail(this.emailInput.getText().toString())) {
            this.emailLayout.setError(getString(R.string.login_email_invalid));
            focusView(this.emailInput);
            return false;
        } else if (this.passwordInput.getText() != null && this.passwordInput.getText().length() >= 6) {
            if (!register || (this.repeatInput.getText() != null && this.repeatInput.getText().toString().equals(this.passwordInput.getText().toString()))) {
                if (!register || (this.usernameInput.getText() != null && this.usernameInput.getText().toString().length() >= 5)) {
                    if (register && !this.tosCheckBox.isChecked()) {
                        Toast.makeText(this, R.string.login_tos_invalid, Toast.LENGTH_LONG).show();
                        focusView(this.tosCheckBox);
                        return false;
                    }
                    return true;
                }
                this.usernameLayout.setError(getString(R.string.login_username_invalid));
                focusView(this.usernameInput);
                return false;
            }
            this.repeatLayout.setError(getString(R.string.login_repeat_invalid));
            focusView(this.repeatInput);
            return false;
        } else {
            this.passwordLayout.setError(getString(R.string.login_password_invalid));
            focusView(this.passwordInput);
            return false;
        }
    }

    /**
     * Built from click handlers on the UI thread, where the constructor also builds the
     * non-cancelable progress dialog; run() later shows it through runOnUiThread. Null fields mark
     * a guest registration.
     */
    public class RegisterTask extends Thread {
        public String email;
        public String nickname;
        public String password;
        public MaterialDialog progressDialog;

        public RegisterTask(String email, String password, String nickname) {
            this.email = email;
            this.password = password;
            this.nickname = nickname;
            this.progressDialog = new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_registering_dialog_title).content(R.string.login_progress_message).cancelable(false).progressIndeterminateStyle(false).progress(true, 1).build();
        }

        public RegisterTask() {
            this(null, null, null);
        }

        private void showProgress() {
            this.progressDialog.show();
        }

        private void openLoader(MaterialDialog dialog2, DialogAction whichButton) {
            LoginActivity.this.startActivity(new Intent(LoginActivity.this, LoaderActivity.class));
        }

        /**
         * For an email account, the user must confirm a non-cancelable dialog before
         * LoaderActivity opens, while guests go straight there. Unlike LoginTask, this path does
         * not finish the login activity.
         */
        private void onRegistered() {
            this.progressDialog.dismiss();
            if (this.email != null) {
                final RegisterTask task = this;
                new MaterialDialog.Builder(LoginActivity.this).title(R.string.code_register_confirm_title).content(R.string.code_register_confirm_message).positiveText(R.string.code_ok).onPositive((dialog, which) -> {
                    task.openLoader(dialog, which);
                }).cancelable(false).show();
                return;
            }
            LoginActivity.this.startActivity(new Intent(LoginActivity.this, LoaderActivity.class));
        }

        private void showError(Exception e) {
            new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_registering_failed_title).content(e.getMessage()).positiveText(R.string.code_ok).cancelable(true).show();
        }

        @Override 
        public void run() {
            super.run();
            // Gives this worker thread its own Looper before any other work.
            Looper.prepare();
            final RegisterTask task = this;
            LoginActivity.this.runOnUiThread(() -> {
                task.showProgress();
            });
            try {
                // Null fields are sent as empty strings, and every present value is encoded with
                // Base64Utils.encodeBase64. user_guest is "1" only when email is null, so the
                // no-argument constructor yields a guest request.
                JsonResponse result = new ApiClient2.ClientBuilder(LoginActivity.this).addPage("register").addIfNotNull("user_nickname", this.nickname == null ? "" : Base64Utils.encodeBase64(this.nickname)).addIfNotNull("user_email", this.email == null ? "" : Base64Utils.encodeBase64(this.email.toLowerCase())).addIfNotNull("user_password", this.password == null ? "" : Base64Utils.encodeBase64(this.password)).addIfNotNull("user_guest", this.email == null ? "1" : "0").fetchResult();
                if (!result.isSuccess()) {
                    // The server's error_message is decoded for display. When it is absent or
                    // cannot be decoded, "Remote error." is used instead, and the catch below
                    // shows it in a dialog.
                    throw new RemoteException(Base64Utils.decodeOrDefault(result.getString("error_message", null), "Remote error."));
                }
                String token = result.getSecureString("token", "");
                // The same token is passed to saveApiToken and then to setApiToken. The
                // first-start preference is then set to false so later launches see the app as
                // already set up.
                LoginActivity.getApiClient(LoginActivity.this).saveApiToken(token);
                LoginActivity.getApiClient(LoginActivity.this).setApiToken(token);
                Preferences.putBoolean("system_first_start", false);
                AnalyticsTracker.logSignUp();
                LoginActivity.this.runOnUiThread(() -> {
                    task.onRegistered();
                });
            } catch (Exception e) {
                e.printStackTrace();
                LoginActivity.this.runOnUiThread(() -> {
                    task.showError(e);
                });
            } finally {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Login counterpart of RegisterTask. It is also constructed on the UI thread with its dialog
     * prebuilt. After a successful login it also registers the FCM token and finishes this
     * activity.
     */
    public class LoginTask extends Thread {
        public String email;
        public String password;
        public MaterialDialog progressDialog;

        public LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
            this.progressDialog = new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_progress_title).content(R.string.login_progress_message).progressIndeterminateStyle(false).progress(true, 1).cancelable(false).build();
        }

        private void showProgress() {
            this.progressDialog.show();
        }

        private void onLoggedIn() {
            this.progressDialog.dismiss();
            LoginActivity.this.startActivity(new Intent(LoginActivity.this, LoaderActivity.class));
            LoginActivity.this.finish();
        }

        private void showError(Exception e) {
            new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_failed_title).content(e.getMessage()).positiveText(R.string.code_ok).cancelable(true).show();
        }

        private void dismissProgress() {
            this.progressDialog.dismiss();
        }

        @Override 
        public void run() {
            super.run();
            final LoginTask task = this;
            try {
                LoginActivity.this.runOnUiThread(() -> {
                    task.showProgress();
                });
                // Note the argument order, password first and then email, each encoded with
                // Base64Utils.encodeBase64. The reply is parsed as JSON, and its "check" flag
                // decides success, defaulting to false when absent.
                String resultData = LoginActivity.getApiClient(LoginActivity.this).lookupTokenByLogin(Base64Utils.encodeBase64(this.password), Base64Utils.encodeBase64(this.email));
                JSONObject jResult = new JSONObject(resultData);
                if (!jResult.optBoolean("check", false)) {
                    throw new RemoteException(Base64Utils.decodeOrDefault(jResult.optString("error_message", null), "Remote error."));
                }
                // getString throws JSONException when "token" is missing. That exception is caught
                // like any other failure and shown in the error dialog.
                String token = Base64Utils.decodeBase64(jResult.getString("token"));
                LoginActivity.getApiClient(LoginActivity.this).saveApiToken(token);
                LoginActivity.getApiClient(LoginActivity.this).setApiToken(token);
                Preferences.putBoolean("system_first_start", false);
                ApiClient.registerFcmToken(LoginActivity.this);
                // user_id is logged as "-1" when the reply has no such field.
                AnalyticsTracker.logLogin(jResult.optString("user_id", "-1"));
                LoginActivity.this.runOnUiThread(() -> {
                    task.onLoggedIn();
                });
            } catch (Exception e) {
                e.printStackTrace();
                LoginActivity.this.runOnUiThread(() -> {
                    task.showError(e);
                });
            } finally {
                // The dismissal is posted in finally, so it runs on every path, including after
                // onLoggedIn has already dismissed the dialog.
                final LoginTask task2 = this;
                LoginActivity.this.runOnUiThread(() -> {
                    task2.dismissProgress();
                });
            }
        }
    }

    /**
     * Sends only the email and reports back through the callback on the UI thread. Unlike the
     * other tasks, it owns no dialog; the caller shows and dismisses its own.
     */
    public class RecoverPasswordTask extends Thread {
        public RecoveryCallback callback;
        public String email;

        public RecoverPasswordTask(String email, RecoveryCallback callback) {
            this.email = email;
            this.callback = callback;
        }

        private void notifySuccess() {
            this.callback.onSuccess(this.email);
        }

        private void notifyRemoteError(RemoteException e) {
            this.callback.onFailure(e.getMessage());
        }

        private void notifyFailure() {
            this.callback.onFailure(null);
        }

        @Override 
        public void run() {
            try {
                String resultData = LoginActivity.getApiClient(LoginActivity.this).restorePassword(this.email);
                JSONObject jResult = new JSONObject(resultData);
                if (!jResult.optBoolean("check", false)) {
                    // The decode default is null here, so a rejection without a usable
                    // error_message reaches onFailure with a null message.
                    throw new RemoteException(Base64Utils.decodeOrDefault(jResult.optString("error_message", null), null));
                }
                final RecoverPasswordTask task = this;
                LoginActivity.this.runOnUiThread(() -> {
                    task.notifySuccess();
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                final RecoverPasswordTask task2 = this;
                LoginActivity.this.runOnUiThread(() -> {
                    task2.notifyRemoteError(e);
                });
            } catch (Exception e2) {
                e2.printStackTrace();
                final RecoverPasswordTask task3 = this;
                LoginActivity.this.runOnUiThread(() -> {
                    task3.notifyFailure();
                });
            }
        }
    }

    /**
     * Each RecoverPasswordTask run posts exactly one of these methods to the UI thread: onSuccess
     * with the address that was sent, or onFailure with a message that may be null.
     */
    public interface RecoveryCallback {
        void onSuccess(String email);

        void onFailure(String message);
    }

    /**
     * One instance is attached per input and bound to that input's layout.
     */
    public class ErrorClearingWatcher implements TextWatcher {
        public TextInputLayout layout;

        public ErrorClearingWatcher(TextInputLayout layout) {
            this.layout = layout;
        }

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable s) {
            // Disabling the error also removes the error text that validateForm set. The next
            // setError call with a message shows the error area again, so nothing needs to
            // re-enable it by hand.
            this.layout.setErrorEnabled(false);
        }
    }
}
