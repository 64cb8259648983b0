/*
 * Sends a one-off request for a user on a background thread and reports the result on the main
 * thread. Every callback method is posted to the main looper in this order: onComplete, then
 * onSuccess or onError, then onFinally, so the callback may touch views. Subclasses change only
 * the page and fields, by overriding request.
 */
package profile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import app.api.ApiClient2;
import app.api.JsonResponse;

import de.quatanor.jokes.model.User;

public class CuddleThread extends Thread {

    private User user;

    private Context context;
    private Handler handler;
    private RequestCallback<Void> callback;

    public CuddleThread(User user, Context context, RequestCallback<Void> callback) {
        // The handler is bound to the main looper when the thread object is created, whichever
        // thread creates it.
        this.handler = new Handler(Looper.getMainLooper());

        this.user = user;

        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();


        // This is posted before the request is sent, so onComplete runs at the start rather than
        // after the reply.
        this.handler.post(this.callback::onComplete);


        try {

            JsonResponse response = request(new ApiClient2.ClientBuilder(this.context)
                    .setIncludeDefaults(true)
                    .addIfNotNull("id", this.user.getId()))
                    .fetchResult();


            // A reply that reports failure becomes an exception carrying the server's
            // error_message, or a fixed text, so it reaches onError just like a network failure.
            if (!response.isSuccess()) {
                throw new RemoteException(response.getSecureString("error_message", "Request failed."));
            }


            this.handler.post(this::notifySuccess);
        } catch (Exception ex) {
            ex.printStackTrace();

            this.handler.post(() -> this.notifyError(ex));
        } finally {
            // This is posted after whichever outcome was posted, so onFinally always arrives last.
            this.handler.post(this.callback::onFinally);
        }

    }

    /**
     * Adds the page and its fields to the request. FollowThread sends its own page this way.
     */
    protected ApiClient2.ClientBuilder request(ApiClient2.ClientBuilder builder) {
        return builder.addPage("da_cuddle_back")
                .addInt("cuddle_back", 1);
    }

    private void notifySuccess() {
        this.callback.onSuccess(null);

    }

    private void notifyError(Exception ex) {
        this.callback.onError(ex);
    }
}
