/*
 * Shows one user's profile as a grid of rows, with follow, cuddle, message, report and block
 * actions in the toolbar menu. The fragment starts with only a user id. onCreateView starts a
 * ProfileLoader, and when the rows arrive, the header row's user replaces that placeholder. The
 * user field is the state shared by the menu and all actions. Follow, cuddle and block change
 * flags on the local user after their requests run, then rebuild the menu so titles, icons and
 * visibility follow the new flags.
 */
package profile;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient2;
import app.core.TitleFragment;
import app.image.ImageUtils;
import app.ui.ReportDialogFragment;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.jokes.model.User;
import de.quatanor.ui.profiles.DetailsUser;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collection;

public class ProfileFragment extends TitleFragment {


    /**
     * Created once and kept on the fragment, so a view that is created again builds its adapter
     * from this same list.
     */
    private ArrayList<Item> items;
    /**
     * At first this holds only the id from the arguments; after loading, it is the user parsed
     * from the header row. onCreateOptionsMenu and every action read it.
     */
    private DetailsUser user;


    public ProfileFragment() {
        super("");
    }


    public static ProfileFragment newInstance(User user) {
        // Only the id is carried over; the rest of the profile is fetched when the view is
        // created.
        return newInstanceById(user.getId());
    }

    public static ProfileFragment newInstanceById(String id) {
        DetailsUser user = new DetailsUser();
        user.setId(id);

        ProfileFragment fragment = new ProfileFragment();
        Bundle arguments = new Bundle();
        // The placeholder user travels as a parcelable under "user", the key that onCreateView
        // reads back.
        arguments.putParcelable("user", user);
        fragment.setArguments(arguments);

        return fragment;
    }


    private boolean onFollowSelected(MenuItem item) {
        return toggleFollow();
    }

    private boolean onCuddleSelected(MenuItem item) {
        return sendCuddle();
    }

    private boolean onPmSelected(MenuItem item) {
        return openPmChat();
    }

    private boolean onReportSelected(MenuItem item) {
        return openReportDialog();
    }

    private boolean onBlockSelected(MenuItem item) {
        return openBlockDialog();
    }

    private void openFullAvatar(int position, User user) {

        // Reached through the ItemClickListener when the avatar is tapped. The position is
        // ignored, and only the user's full image URL is used.
        ImageUtils.openFullscreenWithDataWarning(getActivity(), user.getFullImageUrl());

    }

    private boolean sendCuddle() {
        if (getContext() == null) {
            // Without a context the thread cannot build its request, so the click is reported as
            // not handled.
            return false;
        }


        // execute
        CuddleThread thread = new CuddleThread(this.user, getContext(), new RequestCallback<Void>() {
            // This runs on the main thread as the request starts. So the cuddle flag is cleared
            // and the menu item hidden whatever the reply turns out to be.
            @Override
            public void onComplete() {

                // set cuddled
                //noinspection ConstantConditions
                ProfileFragment.this.getUser().setCuddleAllowed(false);

                // update menu
                ProfileFragment.this.setHasOptionsMenu(false);
                // Turning the options menu off and back on makes the framework build it again, so
                // onCreateOptionsMenu reads the changed flags.
                ProfileFragment.this.setHasOptionsMenu(true);
            }

            @Override
            public void onSuccess(Void result) {
                // A failed reply skips this and shows the server's message through onError
                // instead.
                ProfileFragment.this.showInfoRes(R.string.code_profile_details_cuddle_success);
            }

            @Override
            public void onError(Throwable error) {
                ProfileFragment.this.showWarning(error.getMessage());
            }

            @Override
            public void onFinally() {

            }
        });
        thread.start();


        return true;
    }

    private boolean openPmChat() {

        // The chat is opened through MainActivity, so any other host activity leaves the click
        // unhandled. The chat id, a mode value and the display name go into the activity's extras
        // before ChatFragment is shown by name.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return false;
        }


        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_id", this.user.getId());
        ((MainActivity) getActivity()).getOrCreateExtras().putInt("chat_mode", 2);
        ((MainActivity) getActivity()).getOrCreateExtras().putString("chat_name", this.user.getName());

        ((MainActivity) getActivity()).showFragmentByName("ChatFragment");


        return true;
    }

    private boolean openReportDialog() {

        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return false;
        }
        // The report dialog is shown through the fragment manager, so without one nothing opens.
        if (null == getFragmentManager()) {
            return false;
        }

        ReportDialogFragment fragment = new ReportDialogFragment();
        fragment.setReportService(((MainActivity) getActivity()).getApi());
        fragment.setReportType(2);
        fragment.setTargetId(this.user.getId());

        // The tag is "RU" plus the user id, so user "42" gives "RU42".
        String tag = "RU" + this.user.getId();
        fragment.show(this.getFragmentManager(), tag);
        fragment.setTitle(formatString(R.string.code_report_dialog_title, this.user.getId()));


        return true;
    }


    private boolean openBlockDialog() {

        if (getActivity() == null) {
            return false;
        }


        // Sends the block request at once with the user's id. The same request goes out whether or
        // not the user is currently blocked. On success toggleBlockedState flips the local flag,
        // and on failure showError shows the message.
        new ApiClient2.ClientBuilder(getActivity())
                .setIncludeDefaults(true)
                .addPage("da_block_user")
                .addIfNotNull("id", this.user.getId())
                .setErrorListener(this::showError)
                .setListener(this::toggleBlockedState)
                .executeAsync();


        return true;

    }

    /**
     * Error handler for the block request; it shows the throwable's message as a warning.
     */
    private void showError(Throwable error) {
        showWarning(error.getMessage());
    }


    private void toggleBlockedState() {
        // invert
        showInfoRes(R.string.code_profile_details_updated_blocking_state);

        // The local flag is inverted instead of being read from the reply. Invalidating the menu
        // then swaps the block item's title between block and unblock.
        this.user.setBlocked(!this.user.isBlocked());
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    private boolean toggleFollow() {
        if (getContext() == null) {
            return false;
        }


        // execute
        FollowThread thread = new FollowThread(this.user, getContext(), new RequestCallback<Void>() {

            // The indeterminate progress dialog is built when this callback object is created. It
            // is shown in onComplete, which the thread calls first, and dismissed in onFinally
            // after either outcome.
            private MaterialDialog progressDialog;


            {
                this.progressDialog = new MaterialDialog.Builder(getContext())
                        .progress(true, 1)
                        .progressIndeterminateStyle(true)
                        .build();
            }


            @Override
            public void onComplete() {
                progressDialog.show();
            }

            // Unlike the cuddle flag, the follow flag flips only on success. Rebuilding the menu
            // below then swaps the follow item's title and its eye icon.
            @Override
            public void onSuccess(Void result) {
                // toggle followed
                //noinspection ConstantConditions
                ProfileFragment.this.getUser().setFollowed(!ProfileFragment.this.getUser().isFollowed());

                // update menu
                ProfileFragment.this.setHasOptionsMenu(false);
                ProfileFragment.this.setHasOptionsMenu(true);

            }

            @Override
            public void onError(Throwable error) {
                ProfileFragment.this.showWarning(error.getMessage());
            }

            @Override
            public void onFinally() {
                this.progressDialog.dismiss();
            }
        });
        thread.start();


        return true;
    }

    private DetailsUser getUser() {
        return user;
    }


    /**
     * Builds the five user actions from the current user's flags each time the menu is created.
     * All five are in group 2, with ids and order 1 to 5. Follow, cuddle and message show in the
     * toolbar, while report and block go to the overflow.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // follow user
        MenuItem followItem = menu.add(2, 1, 1, this.user.isFollowed() ? R.string.code_profile_details_unfollow : R.string.code_profile_details_follow);
        // The icon follows the same flag as the title: eye-off while following, eye otherwise.
        int followIcon = this.user.isFollowed() ? R.drawable.ic_eye_off : R.drawable.ic_eye;
        followItem.setIcon(followIcon).setOnMenuItemClickListener(this::onFollowSelected);

        // cuddle user
        MenuItem cuddleItem = menu.add(2, 2, 2, R.string.code_profile_details_cuddle);
        cuddleItem.setIcon(R.drawable.ic_human).setOnMenuItemClickListener(this::onCuddleSelected);

        // pm user
        MenuItem pmItem = menu.add(2, 3, 3, R.string.code_profile_details_pm);
        pmItem.setIcon(R.drawable.ic_chat_bubble).setOnMenuItemClickListener(this::onPmSelected);

        // report user
        MenuItem reportItem = menu.add(2, 4, 4, R.string.code_profile_details_report);
        reportItem.setOnMenuItemClickListener(this::onReportSelected);

        // block user
        MenuItem blockItem = menu.add(2, 5, 5, this.user.isBlocked() ? R.string.code_profile_details_unblock : R.string.code_profile_details_block);
        blockItem.setOnMenuItemClickListener(this::onBlockSelected);


        // tint icons white
        followItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Report and block are given no icon, so getIcon would return null for them and only these
        // three are tinted.
        cuddleItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        pmItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);


        // set visibilities & show slots
        cuddleItem.setVisible(this.user.isCuddleAllowed());
        // Items hidden here stay in the menu and appear again when a rebuild finds the flag set.
        pmItem.setVisible(this.user.isPmAllowed());
        blockItem.setVisible(this.user.isBlockable());
        followItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        cuddleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        reportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        blockItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        pmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an activity there is nothing to inflate for, so no view is returned.
        if (getActivity() == null) {
            return null;
        }

        // A user already set means the view is being created again for a fragment that has its
        // data, so the menu can be enabled at once. On first creation, the placeholder user is
        // read from the arguments, and the menu is enabled later by onResume or by the load.
        if (this.user != null) {
            // allow for menu items
            setHasOptionsMenu(true);

            setTitle("");
        } else {
            // Missing arguments give an empty DetailsUser, whose id is null in the request.
            this.user = getArguments() != null ? getArguments().<DetailsUser>getParcelable("user") : new DetailsUser();
        }

        View view = inflater.inflate(R.layout.profile_details_fragment, container, false);
        RecyclerView list = view.findViewById(R.id.container);

        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        final ProfileAdapter adapter = new ProfileAdapter(this.items);
        list.setAdapter(adapter);

        // The grid has 6 columns. Spans of 6, 2 and 3 put one, three or two cells on a line.
        // Header, about and the spacer take the full width; the spacer is matched by -1, the value
        // its getLayoutRes returns. Primary attributes sit three to a line and secondary ones two
        // to a line.
        final GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                switch (adapter.getItemViewType(position)) {
                    case R.layout.profile_details_about:
                    case R.layout.profile_details_header:
                    case -1:
                        return 6;

                    case R.layout.profile_details_primary:
                        return 2;

                    case R.layout.profile_details_secondary:
                        return 3;

                    default:
                        return 1;

                }
            }
        });
        list.setLayoutManager(layoutManager);


        // create callbacks
        ActionHandler actionHandler = new ActionHandler((MainActivity) getActivity());
        // Avatar taps go to openFullAvatar, and row actions go to an ActionHandler that works
        // through the host activity cast to MainActivity.
        ItemClickListener clickListener = this::openFullAvatar;


        // A fetch starts only when the adapter has at most one row, so a view created again that
        // already holds the loaded rows skips the request.
        if (getContext() != null && adapter.getItemCount() <= 1) {
            // fetch data
            ProfileLoader loader = new ProfileLoader(getContext(), this.user.getId(), clickListener, actionHandler, new ProfileLoader.LoadCallback() {
                @Override
                public void onLoaded(Collection<Item> items) {
                    // The loader delivers the header first, so item 0 is cast to HeaderItem. Any
                    // failure here is only printed and leaves the user and the menu as they were.
                    adapter.setItems(items);

                    try {
                        ProfileFragment.this.user = ((HeaderItem) adapter.getItems().get(0)).getUser();


                        // update menu
                        ProfileFragment.this.setHasOptionsMenu(false);
                        ProfileFragment.this.setHasOptionsMenu(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // The callback can arrive after the fragment has left its activity, and then
                    // no dialog is shown.
                    if (ProfileFragment.this.getActivity() == null) {
                        return;
                    }

                    // Confirming or cancelling the dialog both go back, leaving the profile that
                    // failed to load.
                    new MaterialDialog.Builder(ProfileFragment.this.getActivity())
                            .title(R.string.code_profile_view_fetching_failed_title)
                            .content(R.string.code_profile_view_fetching_failed_message, error.getMessage())
                            .positiveText(R.string.code_ok)
                            .onPositive((dialog, action) -> onPositive(dialog, action))
                            .cancelListener(di -> onDismiss(di))
                            .show();
                }

                private void onPositive(MaterialDialog dialog, DialogAction action) {
                    ProfileFragment.this.getActivity().onBackPressed();
                }

                private void onDismiss(DialogInterface di) {
                    ProfileFragment.this.getActivity().onBackPressed();
                }
            });
            loader.start();
        }


        return view;
    }


    @Override
    public boolean canRefresh() {
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The menu is withdrawn while the fragment is paused. onResume restores it, which also
        // rebuilds it from the current user.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
    }
}
