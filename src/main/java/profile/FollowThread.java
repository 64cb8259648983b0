package profile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import app.api.ApiClient2;
import app.api.JsonResponse;

import de.quatanor.ui.profiles.DetailsUser;

/**
 * Follows or unfollows the user (the opposite of the current state) off the main thread. Every
 * callback is posted to the main looper in the order onComplete, then onSuccess or onError, then
 * onFinally.
 */
public class FollowThread extends Thread {

    private DetailsUser user;

    private Context context;
    private Handler handler;
    private RequestCallback<Void> callback;

    public FollowThread(DetailsUser user, Context context, RequestCallback<Void> callback) {
        this.handler = new Handler(Looper.getMainLooper());

        this.user = user;

        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        this.handler.post(this.callback::onComplete);

        try {
            // set 1 follows, set 0 unfollows (as FollowedUsersDialog does).
            JsonResponse response = new ApiClient2.ClientBuilder(this.context)
                    .setIncludeDefaults(true)
                    .addPage("da_edit_follow")
                    .addIfNotNull("id", this.user.getId())
                    .addInt("set", this.user.isFollowed() ? 0 : 1)
                    .addInt("lookup", 0)
                    .fetchResult();

            if (!response.isSuccess()) {
                throw new RemoteException(response.getSecureString("error_message", "Request failed."));
            }

            this.handler.post(() -> this.callback.onSuccess(null));
        } catch (Exception ex) {
            ex.printStackTrace();

            this.handler.post(() -> this.callback.onError(ex));
        } finally {
            this.handler.post(this.callback::onFinally);
        }
    }
}
