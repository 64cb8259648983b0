/*
 * Shows a dialog that lists the detail entries of one about section, which are fetched in the
 * background and added one by one. The caller sets the key with setDetailKey before showing the
 * dialog. onCreateView then builds a vertical RecyclerView with an empty adapter and starts a
 * DetailLoader thread. That thread fetches a '#'-separated response, checks its header and posts
 * each decoded item to the main thread, where it is appended to the shared adapter. Tapping a user
 * opens their profile and tapping a link opens its image full screen; both then close the dialog.
 */
package app.about;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.AboutItemAdapter.AboutItem;
import app.core.Base64Utils;
import app.image.ImageUtils;
import profile.ProfileFragment;
import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public class AboutDetailDialog extends DialogFragment {

    /**
     * The activity this fragment is attached to, under the name the fragment calls it by.
     */

    private static final String TAG = AboutDetailDialog.class.getSimpleName();
    /**
     * Read by the loader thread started in onCreateView, so it must be set before show; otherwise
     * the fetch receives null.
     */
    private String detailKey;
    private AboutItemAdapter adapter;

    public AboutDetailDialog() {
    }

    public void setDetailKey(final String detailKey) {
        this.detailKey = detailKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView itemRecycler = new RecyclerView(inflater.getContext());
        itemRecycler.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        itemRecycler.setPadding((int) ImageUtils.dpToPx(16, inflater.getContext()), itemRecycler.getPaddingTop(),
                (int) ImageUtils.dpToPx(16, inflater.getContext()), itemRecycler.getPaddingBottom());
        // The minimum size keeps the dialog from collapsing while the list is still empty.
        itemRecycler.setMinimumHeight((int) ImageUtils.dpToPx(400, inflater.getContext()));
        itemRecycler.setMinimumWidth((int) ImageUtils.dpToPx(300, inflater.getContext()));
        adapter = new AboutItemAdapter(new ArrayList<>(), new AboutItemAdapter.AboutItemListener() {
            @Override
            public void onOverviewClick(AboutItem.OverviewItem item, int index) {
            }

            // The fragment tag is 'U' plus the user id, so id 42 gives 'U42'; the dialog closes
            // after the switch.
            @Override
            public void onUserClick(AboutItem.UserItem item, int index) {
                ((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstanceById(item.getId()), "U" + item.getId());
                dismiss();
            }

            @Override
            public void onLinkClick(AboutItem.LinkItem item, int index) {
                ImageUtils.openFullscreenWithDataWarning(getContext(), item.getImage());
                dismiss();
            }
        });
        itemRecycler.setAdapter(adapter);
        new DetailLoader().start();
        setCancelable(true);
        return itemRecycler;
    }

    private class DetailLoader extends Thread {

        private Handler handler;

        DetailLoader() {
            // Created in the constructor, which runs on the main thread inside onCreateView, so
            // runnables posted here run on the main thread.
            handler = new Handler();
        }

        private void addItem(final AboutItem item) {
            adapter.add(item);
        }

        /**
         * Adapter changes are posted because run executes off the main thread; posts run in order,
         * so items keep their response order.
         */
        private void postItem(final AboutItem item) {
            handler.post(() -> addItem(item));
        }

        @Override
        public void run() {
            try {
                // The first "#"-separated segment is the header, the following ones are the items
                String apiRaw = ((MainActivity) getActivity()).getApi().getAboutDetails(detailKey);
                String[] splitted = apiRaw.split("#");
                JSONObject firstObject = new JSONObject(Base64Utils.decodeBase64(splitted[0]));
                // A missing or false 'check' aborts the load; the header's decoded error message,
                // or 'Local error.', goes into the exception that the outer catch reports.
                if (!firstObject.optBoolean("check", false)) {
                    throw new IllegalStateException(String.format(getString(R.string.code_about_detail_error_first), Base64Utils.decodeOrDefault(firstObject.optString("error_message", null), "Local error.")));
                }
                // A response holding only a header adds nothing and leaves the dialog open but
                // empty.
                for (int i = 1; i < splitted.length; i++) {
                    try {
                        JSONObject itemObj = new JSONObject(Base64Utils.decodeBase64(splitted[i]));
                        // Types are 1 title, 2 text, 3 separator, 4 user and 5 link; a missing
                        // type reads as -1 and reaches the default branch.
                        switch (itemObj.optInt("type", -1)) {
                            case 1:
                                postItem(new AboutItem.TitleItem(Base64Utils.decodeOrDefault(itemObj.optString("title", null), "#ERR")));
                                break;
                            case 2:
                                postItem(new AboutItem.TextItem(Base64Utils.decodeOrDefault(itemObj.optString("text", null), "<i>#ERR</i>")));
                                break;
                            case 3:
                                postItem(new AboutItem.SeparatorItem());
                                break;
                            case 4:
                                // Absent fields fall back to '-1' for the id, '0' for the admin
                                // flag, '#ERR' for name and about text, and an empty image.
                                postItem(new AboutItem.UserItem(itemObj.optString("user_id", "-1"),
                                        Base64Utils.decodeOrDefault(itemObj.optString("user_name", null), "#ERR"),
                                        itemObj.optString("user_admin", "0"),
                                        Base64Utils.decodeOrDefault(itemObj.optString("user_about", null), "#ERR"),
                                        Base64Utils.decodeOrDefault(itemObj.optString("user_image", null), ""),
                                        itemObj.optBoolean("user_has_image", false)));
                                break;
                            case 5:
                                postItem(new AboutItem.LinkItem(Base64Utils.decodeOrDefault(itemObj.optString("image", null), ""), ""));
                                break;
                            // Thrown so that the per-item catch reports the segment and the loop
                            // goes on.
                            default:
                                throw new NoSuchElementException(String.format("Unknown type: %1$s", itemObj.optInt("type", -1)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reported only while attached, as getActivity is null after detach; the
                        // number is the segment index, so the third item after the header reports
                        // '#3'.
                        if (isAdded()) {
                            ((MainActivity) getActivity()).showSnackbarLevel(String.format("Parsing #%1$s failed!", i), 2);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isAdded()) {
                    ((MainActivity) getActivity()).showSnackbarLevel("Parsing failed", 3);
                }
                // Any failure of the fetch or the header closes the dialog after logging; posted,
                // as dismiss must run on the main thread.
                handler.post(() -> {
                    if (isAdded()) {
                        dismiss();
                    }
                });
            }
        }
    }
}
