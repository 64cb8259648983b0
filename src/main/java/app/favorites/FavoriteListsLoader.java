/*
 * Loads a user's favorite lists on a background thread and delivers them as feed items on the main
 * thread. run sends da_get_fav_lists, checks the reply, and passes every element of the lists
 * array to parseFavoriteList, which builds a FavoriteList with its owner read by parseUser and
 * wraps it as a compact or full entry depending on the constructor used. Results, the end signal
 * and errors are all posted through one main-looper Handler.
 */
package app.favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import app.model.CompactItem;
import app.model.FavoriteList;
import app.model.FavoriteListEntry;
import app.model.FeedItem;
import app.model.ItemType;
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

public class FavoriteListsLoader extends Thread
{

    public Context context;
    /**
     * Sent as the user parameter only when it is not null.
     */
    public String userId;
    // Set by the short constructor: lists are shown as compact items with only the open action
    public boolean isSimple = false;

    public FavoriteListEntry.FavoriteListAction onOpen;
    public FavoriteListEntry.FavoriteListAction onUserClick;
    public FavoriteListEntry.FavoriteListAction onMenu;

    public EndListener endListener;
    public ErrorListener errorCallback;
    public ResultCallback<List<FeedItem>> resultCallback;

    /**
     * Posts the callbacks onto the main thread, in the order they are posted.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public FavoriteListsLoader(Context context, String userId, FavoriteListEntry.FavoriteListAction onOpen, FavoriteListEntry.FavoriteListAction onUserClick, FavoriteListEntry.FavoriteListAction onMenu, EndListener endListener, ErrorListener errorCallback, ResultCallback<List<FeedItem>> resultCallback)
    {
        this.context = context;
        this.userId = userId;
        this.onOpen = onOpen;
        this.onUserClick = onUserClick;
        this.onMenu = onMenu;
        this.endListener = endListener;
        this.errorCallback = errorCallback;
        this.resultCallback = resultCallback;
    }

    /**
     * Leaves onUserClick and onMenu null and sets isSimple, so parsed lists are never given those
     * handlers.
     */
    public FavoriteListsLoader(Context context, String userId, FavoriteListEntry.FavoriteListAction onOpen, EndListener endListener, ErrorListener errorCallback, ResultCallback<List<FeedItem>> resultCallback)
    {
        this.context = context;
        this.userId = userId;
        this.onOpen = onOpen;
        this.endListener = endListener;
        this.errorCallback = errorCallback;
        this.resultCallback = resultCallback;
        this.isSimple = true;
    }

    private void notifyResult(ArrayList<FeedItem> items)
    {
        resultCallback.onResult(items);
    }

    private void notifyError(Exception e)
    {
        errorCallback.onError(e);
    }

    public final JsonResponse buildRequest() throws JsonResponse.ResponseException, IOException
    {
        return new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_get_fav_lists")
                .addIfNotNull("user", userId)
                .fetchResult();
    }

    /**
     * id, name and rank are required and throw JSONException when missing; both image fields fall
     * back to null.
     */
    public final UserInfo parseUser(JsonPayload data) throws JSONException
    {
        return new UserInfo(data.getString("id"),
                data.getSecureString("name"),
                data.getString("rank"),
                data.optSecureString("image", null),
                data.optSecureString("image_full", null));
    }

    /**
     * id, caption, description, updated, count, type, access and owner are required and throw
     * JSONException when missing, while read_only defaults to false; type and access go through
     * their fromString converters.
     */
    public final FavoriteListEntry parseFavoriteList(JsonPayload data) throws JSONException
    {
        FavoriteList favoriteList = new FavoriteList(
                data.getString("id"),
                data.getSecureString("caption"),
                data.getSecureString("description"),
                data.getSecureString("updated"),
                data.getInt("count"),
                ItemType.fromString(data.getString("type")),
                FavoriteList.Access.fromString(data.getString("access")),
                data.optBoolean("read_only", false),
                parseUser(data.getObject("owner"))
        );

        // The short constructor gives compact items with only the open action. Otherwise the full
        // entry carries the open, user click and menu handlers.
        return isSimple ? new CompactItem(favoriteList, onOpen) : new FavoriteListEntry(favoriteList, onOpen, onUserClick, onMenu);
    }

    @Override
    public void run()
    {
        // Thread.run has no Runnable target here, so this call does nothing.
        super.run();
        try
        {
            JsonResponse response = buildRequest();

            if (!response.isSuccess())
            {
                // An unsuccessful reply is turned into an exception so it shares the catch below,
                // using the server's error_message when present.
                throw new RemoteException(response.getSecureString("error_message", "Remote error."));
            }

            JSONArray lists = response.getJson().getJSONArray("lists");
            ArrayList<FeedItem> favoriteLists = new ArrayList<>();

            // An empty lists array still yields an empty list for the result callback.
            if (lists.length() > 0)
            {
                for (int i = 0; i < lists.length(); i++)
                {
                    // Each element is serialised again so it can be read as a JsonPayload.
                    JsonPayload item = new JsonPayload(lists.getJSONObject(i).toString());
                    favoriteLists.add(parseFavoriteList(item));
                }
            }

            // Posted before any end signal on the same Handler, so the result callback runs first.
            handler.post(() -> notifyResult(favoriteLists));

            if (response.getBoolean("end", false))
            {
                // Unlike the result and error callbacks, the end listener is checked for null and
                // may be left out.
                if (endListener != null)
                {
                    handler.post(endListener::onEnd);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // A failure at any point, even on one list, discards every list parsed so far and only
            // the error is reported.
            handler.post(() -> notifyError(e));
        }
    }
}
