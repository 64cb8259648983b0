/*
 * A dialog fragment that shows a message in the dialog_rounded layout with an optional icon, title
 * and action button, configured through Builder, which resolves resource ids through the activity
 * and writes into the dialog's fields. Builder.show posts to the main looper, so it can be called
 * from any thread. The fragment is added with commitAllowingStateLoss and removed with
 * dismissAllowingStateLoss, so neither throws once the activity has saved its state. If building
 * the rounded view throws, an equivalent MaterialDialog is shown and the fragment removes itself.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.quatanor.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MessageDialog extends DialogFragment {
    public String message;
    public String title;
    public String actionText;
    public ActionListener actionListener;
    public CancelListener cancelListener;

    public Drawable icon;
    /**
     * Milliseconds before the dialog closes itself; only values above 0 start the timer, so the
     * default -1 keeps it open, and 3000 closes it three seconds after its view is built.
     */
    public int dismissDelay = -1;

    public MessageDialog() {
    }

    @Override
    public void dismiss() {
        // Both the action button and the timed close go through this override.
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (cancelListener != null) {
            // Posted rather than called, so the listener runs after onCancel has returned.
            new Handler(Looper.getMainLooper()).post(cancelListener::invoke);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(R.layout.dialog_rounded, container, false);

            // A transparent window background and no title leave only the inflated layout visible.
            if (getDialog() != null) {
                if (getDialog().getWindow() != null) {
                    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                }
            }

            // The icon, title and action views are made visible only when set; otherwise they keep
            // the layout's own visibility.
            if (icon != null) {
                ((AppCompatImageView) v.findViewById(R.id.icon)).setImageDrawable(icon);
                v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
            if (title != null) {
                ((TextView) v.findViewById(R.id.title)).setText(title);
                v.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
            ((TextView) v.findViewById(R.id.content)).setText(message);
            if (actionText != null) {
                ((Button) v.findViewById(R.id.action)).setText(actionText);
                v.findViewById(R.id.action).setVisibility(View.VISIBLE);
                v.findViewById(R.id.action).setOnClickListener(view -> onActionClick(view));
            }
            if (dismissDelay > 0) {
                // new Handler() uses the looper of the calling thread, which for onCreateView is
                // the main thread.
                new Handler().postDelayed(this::dismiss, dismissDelay);
            }
            return v;
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to a plain dialog when the rounded layout cannot be created
            new MaterialDialog.Builder(inflater.getContext())
                    .title(title)
                    .content(message)
                    .cancelable(isCancelable())
                    .positiveText(actionText)
                    .onPositive(this::onFallbackAction)
                    .show();

            // The fragment removes itself and returns no view, so only the fallback dialog stays
            // on screen.
            dismiss();
            return null;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            // An exception from the transaction is dropped, so the caller is not told whether the
            // dialog appeared.
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    private void onActionClick(View view) {
        if (actionListener != null)
            actionListener.onAction(this);

        dismiss();
    }

    /**
     * Unlike onActionClick this does not dismiss the fragment, which already dismissed itself when
     * it fell back.
     */
    private void onFallbackAction(MaterialDialog dialog, DialogAction action) {
        if (actionListener != null)
            actionListener.onAction(this);
    }

    public static class Builder {
        public FragmentActivity activity;
        public MessageDialog dialog;
        public Handler handler;

        public Builder(Context context) {
            // A FragmentActivity is needed for its support fragment manager; any other context
            // fails here at once rather than at show time.
            if (!(context instanceof FragmentActivity))
                throw new IllegalArgumentException("Context must be an instance of FragmentActivity.");

            this.activity = (FragmentActivity) context;
            this.dialog = new MessageDialog();
            // Bound to the main looper so show can post from background threads.
            this.handler = new Handler(Looper.getMainLooper());
        }

        private void showDialog() {
            // The tag is the class's simple name, so every dialog from this builder uses the same
            // tag.
            dialog.show(activity.getSupportFragmentManager(), MessageDialog.class.getSimpleName());
        }

        public void show() {
            handler.post(this::showDialog);
        }

        public Builder setDismissDelay(int dismissDelay) {
            dialog.dismissDelay = dismissDelay;
            return this;
        }

        public Builder setActionText(int actionText) {
            dialog.actionText = activity.getResources().getString(actionText);
            return this;
        }

        public Builder setActionListener(ActionListener actionListener) {
            dialog.actionListener = actionListener;
            return this;
        }

        public Builder setCancelListener(CancelListener cancelListener) {
            dialog.cancelListener = cancelListener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            // Stored on the fragment itself, which also passes it to the fallback dialog through
            // isCancelable.
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setMessage(int message) {
            dialog.message = activity.getResources().getString(message);
            return this;
        }

        public Builder setIcon(int resId) {
            // Loaded with no theme, so theme attributes inside the drawable are not resolved.
            dialog.icon = androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), resId, null);
            return this;
        }

        public Builder setTitle(int title) {
            dialog.title = activity.getResources().getString(title);
            return this;
        }
    }

    public interface CancelListener {
        void invoke();
    }

    public interface ActionListener {
        void onAction(MessageDialog typeDialog);
    }

}
