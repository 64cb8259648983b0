/*
 * Sends a StatusItem.Rank value to the rank endpoint from a background thread and reports back on
 * the main thread. run sends the request through buildRequest. A successful response posts
 * successCallback, while a non-success response or any exception is posted to errorCallback, both
 * via mainHandler.
 */
package app.sponsoring;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.SuccessCallback;

public class RankRequestThread extends Thread {

    public Context context;
    public StatusItem.Rank rank;

    public SuccessCallback successCallback;
    public ErrorListener errorCallback;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public RankRequestThread(Context context, StatusItem.Rank rank, SuccessCallback successCallback, ErrorListener errorCallback) {
        this.context = context;
        this.rank = rank;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    private void reportError(Exception e) {
        errorCallback.onError(e);
    }

    public final JsonResponse buildRequest() throws JsonResponse.ResponseException, IOException {
        ApiClient2.ClientBuilder builder = new ApiClient2.ClientBuilder(context);
        // A null rank.getValue() leaves the parameter out, but rank itself must be non-null.
        return builder.setUrl("https://api.example:2096/rank")
                .setIncludeDefaults(true)
                .addIfNotNull("rank", rank.getValue())
                .fetchResult();
    }

    @Override
    public void run() {
        super.run();
        try {
            JsonResponse response = buildRequest();
            if (response.isSuccess()) {
                if (successCallback != null) {
                    mainHandler.post(successCallback::onSuccess);
                    return;
                }
            }
            // Unlike PurchaseVerifyThread, this does not read the server's error text; every
            // failure carries this generic message.
            throw new RemoteException("Operation failed.");
        } catch (Exception e) {
            e.printStackTrace();
            // The callbacks are optional: with no errorCallback the failure is only printed.
            if (errorCallback != null) {
                mainHandler.post(() -> reportError(e));
            }
        }
    }
}
