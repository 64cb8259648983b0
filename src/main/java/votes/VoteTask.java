/*
 * Sends a positive or negative vote for a joke or comment on a background thread and reports the
 * outcome on the main thread. run() builds an ApiClient2 request against the target's endpoint
 * with the item id, the vote value and a fixed vote=1 flag. It wraps the JsonResponse in a
 * VoteResponse and posts success or failure through a main-looper Handler. Results go to a
 * VoteListener, to a ResultCallback and ErrorListener pair, or to both if both are set, though
 * each constructor fills only one of them. VoteType and VoteTarget map votes and targets to the
 * strings the request needs.
 */
package votes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.ResultCallback;

public class VoteTask extends Thread {
    public final VoteTarget target;
    public final String itemId;
    public final VoteType vote;
    public final Context context;

    public VoteListener listener;
    public ResultCallback<VoteResponse> callback;
    public ErrorListener errorCallback;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public VoteTask(VoteTarget target, String itemId, VoteType vote,
                    Context context, VoteListener listener) {
        this.target = target;
        this.itemId = itemId;
        this.vote = vote;
        this.context = context;
        this.listener = listener;
    }

    public VoteTask(VoteTarget target, String itemId, VoteType vote,
                    Context context, ResultCallback<VoteResponse> callback,
                    ErrorListener errorCallback) {
        this.target = target;
        this.itemId = itemId;
        this.vote = vote;
        this.context = context;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    private void notifyListener(VoteResponse response) {
        listener.onSuccess(response);
    }

    private void notifyCallback(VoteResponse response) {
        callback.onResult(response);
    }

    private void notifyListenerError(Exception e) {
        listener.onError(e);
    }

    private void notifyCallbackError(Exception e) {
        errorCallback.onError(e);
    }

    @Override
    public void run() {
        // No Runnable is passed to Thread, so this call does nothing and the vote logic below does
        // all the work.
        super.run();
        try {
            // Any failure while building, fetching or wrapping the response, including a
            // ResponseException from VoteResponse, is sent to the catch block.
            VoteResponse response = new VoteResponse(new ApiClient2.ClientBuilder(context)
                    .addPage(target.getEndpoint())
                    .addIfNotNull("id", itemId)
                    .addIfNotNull("plus", vote.getValue())
                    .addIfNotNull("vote", "1")
                    .fetchResult());

            // The two notification paths are checked independently, so a task with both a listener
            // and a callback would notify both.
            if (listener != null) {
                handler.post(() -> notifyListener(response));
            }
            if (callback != null) {
                handler.post(() -> notifyCallback(response));
            }
        } catch (final Exception e) {
            // The stack trace is printed even when no error receiver is set.
            e.printStackTrace();
            if (listener != null) {
                handler.post(() -> notifyListenerError(e));
            }
            if (errorCallback != null) {
                handler.post(() -> notifyCallbackError(e));
            }
        }
    }

    public static class VoteResponse extends JsonResponse {

        /**
         * Copies the code and body of the fetched response; construction can fail with
         * ResponseException.
         */
        public VoteResponse(JsonResponse response) throws ResponseException {
            super(response.getCode(), response.getBody());
        }

        /**
         * Returns the newDislikes field of the response JSON as a string.
         */
        public String getNewDislikes() {
            return getJson().optString("newDislikes");
        }

        public String getNewLikes() {
            return getJson().optString("newLikes");
        }
    }

    /**
     * The value is the string sent as the plus parameter: 1 for POSITIVE and 0 for NEGATIVE.
     */
    public enum VoteType {
        POSITIVE("1"),
        NEGATIVE("0");

        public final String value;

        VoteType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Accepts "true" or "1" as POSITIVE and "false" or "0" as NEGATIVE, while any other text,
         * e.g. "yes", falls back to POSITIVE. A null argument throws a NullPointerException from
         * the string switch.
         */
        public static VoteType parse(String like) {
            switch (like) {
                case "true":
                case "1":
                    return POSITIVE;
                case "false":
                case "0":
                    return NEGATIVE;
                default:
                    return POSITIVE;
            }
        }
    }

    /**
     * The endpoint names the API page that the vote is sent to.
     */
    public enum VoteTarget {
        JOKE("da_joke_vote"),
        COMMENT("da_comment_vote");

        public final String endpoint;

        VoteTarget(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    /**
     * Alternative to the ResultCallback and ErrorListener pair; onError receives the caught
     * exception on the main thread.
     */
    public interface VoteListener {

        void onSuccess(VoteResponse response);

        void onError(Throwable error);
    }
}
