/*
 * Runs one API request on its own thread and hands the outcome back on the main thread. run builds
 * an ApiClient2 request for the da_loader_init page with defaults included. It then posts either a
 * LoadResult carrying the token_valid flag to the result callback, or the caught exception to the
 * error listener. Start it with start rather than run so the request stays off the calling thread.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.ResultCallback;

public class LoaderThread extends Thread {
    public Context context;
    public ResultCallback<LoadResult> resultCallback;
    public ErrorListener errorCallback;
    /**
     * Created with the main Looper, so posted deliveries run on the UI thread whichever thread
     * constructs this object.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public LoaderThread(Context context, ResultCallback<LoadResult> resultCallback, ErrorListener errorCallback) {
        this.context = context;
        this.resultCallback = resultCallback;
        this.errorCallback = errorCallback;
    }

    private void deliverResult(JsonResponse result) {
        // A response without token_valid yields false.
        this.resultCallback.onResult(new LoadResult(result.getBoolean("token_valid", false)));
    }

    private void deliverError(Exception error) {
        this.errorCallback.onError(error);
    }

    @Override
    public void run() {
        try {
            JsonResponse result = new ApiClient2.ClientBuilder(context)
                    .setIncludeDefaults(true)
                    .addPage("da_loader_init")
                    .fetchResult();
            if(result.isSuccess()) {
                // A null callback means the result is dropped without notice.
                if ((this.resultCallback != null)) {
                    this.mainHandler.post(() -> this.deliverResult(result));
                }
            } else {
                // A non-success response is turned into an exception so it takes the same error
                // path as a thrown failure.
                throw new RemoteException("");
            }
        } catch(Exception e) {
            if(this.errorCallback != null) {
                this.mainHandler.post(() -> this.deliverError(e));
            }
        }
    }

    public static class LoadResult {
        public boolean tokenValid;

        public LoadResult(boolean tokenValid) {
            this.tokenValid = tokenValid;
        }

        public boolean getTokenValid() {
            return tokenValid;
        }
    }
}
