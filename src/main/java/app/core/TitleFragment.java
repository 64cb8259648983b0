/*
 * Base fragment that keeps a title and reports it to the hosting activity, which must be a
 * MainActivity that also implements TitleChangeListener. onAttach stores that activity as the
 * listener and pushes any title set beforehand, while setTitle stores the new title and applies it
 * later through the handler. getApi delegates to the listener, so it works only after attachment.
 * The show methods forward messages to the activity's snackbar with a level number, and
 * showFragment asks it to replace the current fragment.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.api.ApiClient;
import de.quatanor.MainActivity;

public class TitleFragment extends Fragment {
    public String title;
    public TitleChangeListener listener;
    /**
     * Created with the fragment, so posted tasks run on the looper of the thread that constructed
     * it.
     */
    public Handler handler = new Handler();
    public FloatingActionButton fab;

    public interface TitleChangeListener {
        void onTitleChanged(String newTitle);
        ApiClient getApi();
        void onFragmentDetached();
    }

    /**
     * The listener is assigned only in onAttach, so this needs an attached fragment.
     */
    public final ApiClient getApi() {
        return listener.getApi();
    }

    public boolean canRefresh() {
        return false;
    }

    public boolean canGoBack() {
        return false;
    }

    public String resolveString(int resId) {
        return ResourceHelper.getString(resId);
    }

    public String formatString(int resId, Object... args) {
        // If ResourceHelper has not been initialised, resolveString yields an empty string, so the
        // result is empty.
        return String.format(resolveString(resId), args);
    }

    public TitleFragment() {}

    @SuppressLint({"ValidFragment"})
    public TitleFragment(String title) {
        this.title = title;
    }

    public void moveFab(int offset) {
        if (fab == null) {
            return;
        }

        // Offset 0 animates back by the current translation; a non-zero offset moves up only from
        // rest, so repeated calls do not stack: offset 48 at 0 animates to -48, and a second call
        // with 48 does nothing.
        if (offset == 0 && fab.getTranslationY() != 0) {
            fab.animate().translationYBy(fab.getTranslationY() * -1);
        } else if (offset != 0 && fab.getTranslationY() == 0) {
            fab.animate().translationYBy(-offset);
        }
    }

    private void applyTitle(String title) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onTitleChanged(title);
        }
    }

    public final void setTitle(String title) {
        this.title = title;
        // The activity update runs later through the handler, and applyTitle checks getActivity at
        // that time.
        postOnUiThread(() -> TitleFragment.this.applyTitle(title));
    }

    public final void postOnUiThread(Runnable task) {
        handler.post(task);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            try {
                // The instanceof check above guarantees a MainActivity; this cast additionally
                // requires the listener interface.
                listener = (TitleChangeListener) context;
            } catch (final Exception e) {
                throw new ClassCastException("Activity must implement TitleChangeListener.");
            }

            // If the fragment currently has a title
            // send it to activity listener
            if (title != null) {
                listener.onTitleChanged(title);
            }
        } else {
            throw new ClassCastException("Context must be an instance of MainActivity.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener.onFragmentDetached();
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void showErrorRes(int resId) {
        showError(ResourceHelper.getString(resId));
    }

    public void showError(String msg) {
        // Errors use level 3, warnings 2 and info 1; messages are dropped while the fragment is
        // not added.
        if (isAdded()
                && getActivity() != null) {
            ((MainActivity)getActivity()).showSnackbarLevel(msg, 3);
        }
    }

    public void showInfoRes(int resId) {
        showInfo(ResourceHelper.getString(resId));
    }

    public void showInfo(String msg) {
        if (isAdded()
                && getActivity() != null) {
            ((MainActivity)getActivity()).showSnackbarLevel(msg, 1);
        }
    }

    public void showWarningRes(int resId) {
        showWarning(ResourceHelper.getString(resId));
    }

    public void showWarning(String msg) {
        if (isAdded()
                && getActivity() != null) {
            ((MainActivity)getActivity()).showSnackbarLevel(msg, 2);
        }
    }

    public void showFragment(Fragment fragment, String title) {
        if (getActivity() != null
                && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).replaceFragment(fragment, title);
        }
    }

}
