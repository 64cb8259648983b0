/*
 * Sends a favorite list's id, caption and description to the da_modify_fav_list call on a
 * background thread and reports success or failure on the main thread. run builds the request,
 * turns an unsuccessful reply into an exception, and posts to whichever callback applies.
 */
package app.favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import app.model.FavoriteList;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.SuccessCallback;

public class FavoriteListUpdateTask extends Thread
{

    public Context context;
    public FavoriteList favoriteList;
    public SuccessCallback callback;
    public ErrorListener errorCallback;

    public Handler handler = new Handler(Looper.getMainLooper());

    public FavoriteListUpdateTask(Context context, FavoriteList favoriteList, SuccessCallback callback, ErrorListener errorCallback)
    {
        this.context = context;
        this.favoriteList = favoriteList;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    private void notifySuccess()
    {
        callback.onSuccess();
    }

    private void notifyError(Exception e)
    {
        errorCallback.onError(e);
    }

    public final JsonResponse buildRequest() throws JsonResponse.ResponseException, IOException
    {
        // The caption is sent under the name parameter; a null id leaves out the list parameter.
        return new ApiClient2.ClientBuilder(context)
                .setIncludeDefaults(true)
                .addPage("da_modify_fav_list")
                .addIfNotNull("list", favoriteList.getId())
                .addString("name", favoriteList.getCaption())
                .addString("description", favoriteList.getDescription())
                .fetchResult();
    }

    @Override
    public void run()
    {
        // No Runnable target is passed to this Thread, so this call does nothing.
        super.run();
        try
        {
            JsonResponse response = buildRequest();

            if (!response.isSuccess())
            {
                throw new RemoteException(response.getSecureString("error_message", "Remote error."));
            }

            // Either callback may be null; the request is still sent and that outcome is simply
            // not reported.
            if (callback != null)
            {
                handler.post(this::notifySuccess);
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
}
