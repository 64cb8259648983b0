/*
 * Opens the tapped user's profile from the online-user dialog, tagged "U" plus the id, and does
 * nothing once the dialog has no activity.
 */
package app.chat;

import de.quatanor.MainActivity;

import java.util.ArrayList;

import profile.ProfileFragment;

public class OnlineListAdapter extends ChatOnlineListDialog.OnlineUserAdapter {

    private final ChatOnlineListDialog dialog;

    public OnlineListAdapter(ChatOnlineListDialog dialog, ArrayList<ChatOnlineListDialog.OnlineUser> users) {
        // The base class is an inner class of the dialog, so the dialog is given as its enclosing
        // instance.
        dialog.super(users);
        this.dialog = dialog;
    }

    @Override
    public void onUserSelected(String userId) {
        if(dialog.getActivity() != null) {
            ((MainActivity) dialog.getActivity()).replaceFragment(ProfileFragment.newInstanceById(userId), "U" + userId);
        }
    }
}
