/*
 * Connects the password-change worker's callbacks to the dialog's controls. The worker posts
 * onStart first and ends with onSuccess or onError followed by onFinish, so the dialog stays
 * uncancellable and the save button disabled for the whole request. Errors show as a tooltip above
 * the button, and success shows a snackbar and closes the dialog.
 */
package app.settings;

import android.view.LayoutInflater;
import android.widget.Button;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import it.sephiroth.android.library.tooltip.Tooltip;

import de.quatanor.MainActivity;
import de.quatanor.R;

public class ChangePasswordCallback extends ChangePasswordFragment.ChangePasswordTask {
    public final ChangePasswordFragment fragment;
    public final LayoutInflater inflater;
    public final Button button;

    public ChangePasswordCallback(ChangePasswordFragment fragment, String newPassword, LayoutInflater inflater, Button button) {
        // ChangePasswordTask is an inner class, so its constructor needs an enclosing fragment;
        // qualifying super with this one makes the task use that fragment's api and handler.
        fragment.super(newPassword);
        this.fragment = fragment;
        this.inflater = inflater;
        this.button = button;
    }

    @Override
    public void onError(String err) {
        Tooltip.make(inflater.getContext(), new Tooltip.Builder(2)
                .anchor(button, Tooltip.Gravity.TOP)
                .text(err)
                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE, 3000L)
                .fadeDuration(350L)
        ).show();
    }

    @Override
    public void onSuccess() {
        // The activity may be gone when the reply arrives. The snackbar is then skipped, and so is
        // the dismissal, which throws once the dialog is detached.
        if (fragment.getActivity() != null) {
            ((MainActivity) fragment.getActivity()).showSnackbarResource(R.string.dialog_change_password_success, 4);
        }

        if (fragment.isAdded()) fragment.dismiss();
    }

    @Override
    public void onStart() {
        fragment.setCancelable(false);
        YoYo.with(Techniques.Bounce).playOn(button);
        button.setEnabled(false);
    }

    @Override
    public void onFinish() {
        fragment.setCancelable(true);
        button.setEnabled(true);
    }
}
