/*
 * Fetches the user's sponsoring status on a worker thread and delivers a StatusItem on the main
 * thread. run calls requestStatus and turns the points, time_left and admin fields into the header
 * item. It also wires the given RankListener into that item, so rank changes reach the caller.
 * Both callbacks are invoked without null checks, so callers must pass both.
 */
package app.sponsoring;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import androidx.annotation.NonNull;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.ResultCallback;

public class StatusFetchThread extends Thread {

    public Context context;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public RankListener rankListener;
    public ResultCallback<StatusItem> resultCallback;
    public ErrorListener errorCallback;

    public StatusFetchThread(Context context, RankListener listener, ResultCallback<StatusItem> callback, ErrorListener failCallback) {
        this.context = context;
        this.rankListener = listener;
        this.resultCallback = callback;
        this.errorCallback = failCallback;
    }

    private void deliverStatus(StatusItem status) {
        this.resultCallback.onResult(status);
    }

    private void deliverError(Exception e) {
        this.errorCallback.onError(e);
    }

    /**
     * Requests the da_get_sponsoring_info page with default parameters. Any exception from the
     * client propagates to run, which routes it to the error callback.
     */
    public final JsonResponse requestStatus() throws JsonResponse.ResponseException, IOException {
        return new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_get_sponsoring_info")
                .fetchResult();
    }

    @NonNull
    public final StatusItem.Rank parseRank(String webRank) {
        switch(webRank) {
            case "403":
                return StatusItem.Rank.PLUS_SPONSOR;
            case "400":
                return StatusItem.Rank.SPONSOR;
            default:
                return StatusItem.Rank.DEFAULT;
        }
    }

    public final String formatTimeLeft(JsonResponse response) {
        // Without a time_left field the text stays empty.
        if(response.getSecureString("time_left", null) == null) return "";

        // The text holds bold tags that StatusViewHolder renders through Html.fromHtml. For
        // example, time_left X yields a sentence ending in <b>X</b>.
        return String.format("This will approximately last until <b>%1$s</b>.", response.getSecureString("time_left", "?"));
    }

    @Override
    public void run() {
        super.run();

        try {
            JsonResponse statusResp = requestStatus();

            if (!statusResp.isSuccess()) {
                // The server's error_message, or Remote error. when it is absent, becomes the
                // message of the exception handed to the error callback.
                throw new RemoteException(statusResp.getSecureString("error_message", "Remote error."));
            }

            // points stays a string and falls back to ?, which is shown as is in the header text.
            StatusItem statusItem = new StatusItem(
                    statusResp.getString("points", "?"),
                    formatTimeLeft(statusResp),
                    parseRank(statusResp.getString("admin", "0")),
                    this.rankListener);
            this.mainHandler.post(() -> deliverStatus(statusItem));
        } catch (Exception e) {
            e.printStackTrace();
            this.mainHandler.post(() -> deliverError(e));
        }
    }
}
