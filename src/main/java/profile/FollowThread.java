package profile;

import android.content.Context;

import app.api.ApiClient2;

import de.quatanor.ui.profiles.DetailsUser;

/**
 * Follows or unfollows the user (the opposite of the current state), with CuddleThread's request
 * and callback order.
 */
public class FollowThread extends CuddleThread {

    private DetailsUser user;

    public FollowThread(DetailsUser user, Context context, RequestCallback<Void> callback) {
        super(user, context, callback);
        this.user = user;
    }

    @Override
    protected ApiClient2.ClientBuilder request(ApiClient2.ClientBuilder builder) {
        // set 1 follows and set 0 unfollows, as in FollowedUsersDialog.
        return builder.addPage("da_edit_follow")
                .addInt("set", this.user.isFollowed() ? 0 : 1)
                .addInt("lookup", 0);
    }
}
