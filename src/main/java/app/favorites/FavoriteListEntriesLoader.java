/*
 * Fetches the entries of one favorite list on a background thread, turns each JSON entry into a
 * joke or comment feed item, and hands the whole list back on the main thread. run calls
 * buildRequest, rejects an unsuccessful reply, and passes every element of the entries array to
 * parseItem, which picks the joke or comment parser by the entry's type field. The handlers given
 * to the constructor are copied into each item built. Results, the end signal and errors are all
 * posted through one main-looper Handler, so every callback runs on the UI thread in the order it
 * was posted.
 */
package app.favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import app.model.CommentItem;
import app.model.FeedItem;
import app.model.ItemType;
import app.model.JokeItem;
import app.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonPayload;
import app.api.JsonResponse;
import app.api.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoriteListEntriesLoader extends Thread
{

    public Context context;
    public String listId;
    /**
     * Sent unchanged as the integer position parameter of the request.
     */
    public int position;

    /**
     * These joke handlers are passed as they are into every JokeItem that parseJokeItem builds;
     * the comment handlers below go the same way into each CommentItem.
     */
    public JokeItem.JokeAction jokeOnClick;
    public JokeItem.JokeAction jokeOnMenu;
    public JokeItem.JokeAction jokeOnLike;
    public JokeItem.JokeAction jokeOnDislike;

    public CommentItem.CommentAction commentOnClick;
    public CommentItem.CommentAction commentOnMenu;
    public CommentItem.CommentAction commentOnLike;
    public CommentItem.CommentAction commentOnDislike;

    public ErrorListener errorCallback;
    public EndListener endListener;
    public ResultCallback<List<FeedItem>> resultCallback;
    /**
     * Bound to the main looper so the callbacks run on the UI thread rather than on this worker
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());


    public FavoriteListEntriesLoader(Context context,
                                     String listId,
                                     int position,
                                     JokeItem.JokeAction jokeOnClick,
                                     JokeItem.JokeAction jokeOnMenu,
                                     JokeItem.JokeAction jokeOnLike,
                                     JokeItem.JokeAction jokeOnDislike,
                                     CommentItem.CommentAction commentOnClick,
                                     CommentItem.CommentAction commentOnMenu,
                                     CommentItem.CommentAction commentOnLike,
                                     CommentItem.CommentAction commentOnDislike,
                                     ErrorListener errorCallback,
                                     EndListener endListener,
                                     ResultCallback<List<FeedItem>> resultCallback)
    {

        this.context = context;
        this.listId = listId;
        this.position = position;

        this.jokeOnClick = jokeOnClick;
        this.jokeOnMenu = jokeOnMenu;
        this.jokeOnLike = jokeOnLike;
        this.jokeOnDislike = jokeOnDislike;

        this.commentOnClick = commentOnClick;
        this.commentOnMenu = commentOnMenu;
        this.commentOnLike = commentOnLike;
        this.commentOnDislike = commentOnDislike;

        this.errorCallback = errorCallback;
        this.endListener = endListener;
        this.resultCallback = resultCallback;
    }

    /**
     * Only reached through handler, so it always runs on the main thread.
     */
    private void notifyResult(ArrayList<FeedItem> result)
    {
        resultCallback.onResult(result);
    }

    private void notifyError(Exception e)
    {
        errorCallback.onError(e);
    }

    /**
     * Builds and sends the da_get_fav_list call synchronously on the calling thread; a null listId
     * leaves out the list parameter, while position is always sent.
     */
    public final JsonResponse buildRequest() throws JsonResponse.ResponseException, IOException
    {
        return new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_get_fav_list")
                .addIfNotNull("list", listId)
                .addInt("position", position)
                .fetchResult();
    }

    public final UserInfo parseUserInfo(JsonPayload data) throws JSONException
    {
        return new UserInfo(data.getString("id"),
                data.getSecureString("name"),
                data.getString("rank"),
                data.optSecureString("image", null),
                data.optSecureString("image_full", null));
    }

    /**
     * The last argument is 2 when votable is false and 0 when it is true; getBoolean makes votable
     * required, so a joke without it fails with JSONException.
     */
    public final JokeItem.JokeData parseJokeData(JsonPayload data) throws JSONException
    {
        return new JokeItem.JokeData(data.getString("id"),
                data.getSecureString("content"),
                data.getString("votesPositive"),
                data.getString("votesNegative"),
                data.getString("commentCount"),
                (!data.getBoolean("votable") ? 2 : 0));
    }

    /**
     * Unlike parseJokeData, votable is optional here and a missing flag counts as false, giving 2;
     * jokeID may come back null, and the author object is required and read by parseUserInfo.
     */
    public final CommentItem.CommentData parseCommentData(JsonPayload data) throws JSONException
    {
        return new CommentItem.CommentData(data.getString("id"),
                data.optString("jokeID", null),
                data.getSecureString("content"),
                data.getString("votesPositive"),
                data.getString("votesNegative"),
                data.getSecureString("info"),
                (!data.optBoolean("votable", false) ? 2 : 0),
                parseUserInfo(data.getObject("author")));
    }

    /**
     * The item id comes from the entry itself, while the joke fields come from its nested data
     * object.
     */
    public final JokeItem parseJokeItem(JsonPayload data) throws JSONException
    {
        return new JokeItem(data.getString("id"),
                ItemType.TYPE_JOKES,
                parseJokeData(data.getObject("data")),
                jokeOnClick,
                jokeOnMenu,
                jokeOnLike,
                jokeOnDislike);
    }

    public final CommentItem parseCommentItem(JsonPayload data) throws JSONException
    {
        return new CommentItem(data.getString("id"),
                ItemType.TYPE_COMMENTS,
                parseCommentData(data.getObject("data")),
                commentOnClick,
                commentOnMenu,
                commentOnLike,
                commentOnDislike);
    }

    /**
     * Any type other than jokes or comments throws, and because run catches it, one unknown entry
     * makes the whole batch end in an error instead of a partial list.
     */
    public final FeedItem parseItem(JsonPayload data) throws JSONException
    {
        switch (ItemType.fromString(data.getString("type")))
        {
            case TYPE_JOKES:
                return parseJokeItem(data);

            case TYPE_COMMENTS:
                return parseCommentItem(data);

            default:
                throw new IllegalArgumentException("Unknown type.");
        }
    }

    @Override
    public void run()
    {
        // Thread.run only calls a Runnable target and none is given to this Thread, so this call
        // does nothing.
        super.run();

        try
        {
            JsonResponse response = buildRequest();
            if (!response.isSuccess())
            {
                // An unsuccessful reply becomes an exception so it takes the same error path as
                // network and parse failures; the server's error_message is used when present.
                throw new RemoteException(response.getSecureString("error_message", "Remote error."));
            }

            JSONArray entries = response.getJson().getJSONArray("entries");
            ArrayList<FeedItem> feedItems = new ArrayList<>();

            // An empty entries array skips the loop and still delivers an empty list to the result
            // callback.
            if (entries.length() > 0)
            {
                for (int i = 0; i < entries.length(); i++)
                {
                    // Each element is serialised and parsed again so the parse methods can read it
                    // as a JsonPayload.
                    JsonPayload entry = new JsonPayload(entries.getJSONObject(i).toString());
                    feedItems.add(parseItem(entry));
                }
            }

            // The result is posted before the end signal on the same Handler, so onEnd runs after
            // the result callback.
            handler.post(() -> notifyResult(feedItems));

            // A missing end flag counts as false, so onEnd is posted only when the reply sets it.
            if (response.getBoolean("end", false))
            {
                handler.post(endListener::onEnd);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a single bad entry, drops the items parsed so far and reports
            // only the exception.
            handler.post(() -> notifyError(e));
        }

    }
}
