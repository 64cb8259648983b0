/*
 * Sends a purchase's sku and token to the server from a background thread and reports the outcome
 * on the main thread. run calls buildRequest and turns a non-success response into a
 * RemoteException carrying the server's error_message, defaulting to "Remote error.". It then
 * posts either successCallback or errorCallback through mainHandler, so the caller hears back on
 * the UI thread.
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

public class PurchaseVerifyThread extends Thread {

    public Context context;
    public String purchaseType;
    public String sku;
    public String token;

    public SuccessCallback successCallback;
    public ErrorListener errorCallback;

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread executes
     * run().
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public PurchaseVerifyThread(Context context, String purchaseType, String sku, String token, SuccessCallback successCallback, ErrorListener errorCallback) {
        this.context = context;
        this.purchaseType = purchaseType;
        this.sku = sku;
        this.token = token;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    private void reportError(Exception e) {
        errorCallback.onError(e);
    }

    public final JsonResponse buildRequest() throws JsonResponse.ResponseException, IOException {
        ApiClient2.ClientBuilder builder = new ApiClient2.ClientBuilder(context);
        // A purchaseType of "inapp" selects the verify path and any other type the subscribe path;
        // purchaseType must be non-null because equals is called on it. addIfNotNull leaves out a
        // null sku or token.
        return builder.setIncludeDefaults(true)
                .setUrl("https://api.example:2096/" + (purchaseType.equals("inapp") ? "verify" : "subscribe"))
                .addIfNotNull("sku", sku)
                .addIfNotNull("token", token)
                .fetchResult();
    }

    @Override
    public void run() {
        super.run();
        try {
            JsonResponse response = buildRequest();
            if (response.isSuccess()) {
                mainHandler.post(successCallback::onSuccess);
            } else {
                throw new RemoteException(response.getSecureString("error_message", "Remote error."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(() -> reportError(e));
        }
    }
}
