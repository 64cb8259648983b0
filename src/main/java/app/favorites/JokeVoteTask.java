/*
 * Sends a vote for one joke on a background thread and reports the updated like, dislike and
 * comment counts on the main thread. The action string is used as the API page name, and run
 * builds the request, turns an unsuccessful reply into an exception, and wraps the returned counts
 * in VoteCounts before posting them.
 */
package app.favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.ResultCallback;

public class JokeVoteTask extends Thread
{
    public Context context;
    public String jokeId;
    /**
     * Sent as the plus parameter and left out when null.
     */
    public String plusValue;
    public String action;

    public ResultCallback<VoteCounts> resultCallback;
    public ErrorListener errorCallback;
    public Handler handler = new Handler(Looper.getMainLooper());

    public JokeVoteTask(Context context, String jokeId, String action, String plusValue, ResultCallback<VoteCounts> resultCallback, ErrorListener errorCallback)
    {
        this.context = context;
        this.jokeId = jokeId;
        this.action = action;
        this.plusValue = plusValue;
        this.resultCallback = resultCallback;
        this.errorCallback = errorCallback;
    }

    private void notifyResult(VoteCounts counts)
    {
        resultCallback.onResult(counts);
    }

    private void notifyError(Exception e)
    {
        errorCallback.onError(e);
    }


    public final JsonResponse buildRequest() throws JsonResponse.ResponseException, IOException
    {
        // vote is always sent as 1 because its value is a literal; plus and id are left out when
        // null.
        return new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage(action)
                .addIfNotNull("plus", plusValue)
                .addIfNotNull("vote", "1")
                .addIfNotNull("id", jokeId)
                .fetchResult();
    }

    @Override
    public void run()
    {
        try
        {
            JsonResponse response = buildRequest();

            if (!response.isSuccess())
            {
                throw new RemoteException(response.getSecureString("error_message", "Remote error."));
            }

            // A missing count becomes "-", so for example a reply with only newLikes gives that
            // value plus "-" for dislikes and comments.
            VoteCounts counts = new VoteCounts(
                    response.getString("newLikes", "-"),
                    response.getString("newDislikes", "-"),
                    response.getString("newComments", "-")
            );

            // Each callback is optional; a null one is simply skipped.
            if (resultCallback != null)
            {
                handler.post(() -> notifyResult(counts));
            }

        } catch (Exception e)
        {
            e.printStackTrace();

            if (errorCallback != null)
            {
                handler.post(() -> notifyError(e));
            }
        }
    }

    /**
     * Holds the three counts as strings, either as the reply gives them or as the "-" fallback;
     * nothing here parses them as numbers.
     */
    public static class VoteCounts
    {
        public String likes;
        public String dislikes;
        public String comments;

        public VoteCounts(String likes, String dislikes, String comments)
        {
            this.likes = likes;
            this.dislikes = dislikes;
            this.comments = comments;
        }

        public String getComments()
        {
            return comments;
        }

        public String getDislikes()
        {
            return dislikes;
        }

        public String getLikes()
        {
            return likes;
        }
    }
}
