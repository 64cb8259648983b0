/*
 * Home-screen widget that shows a joke fetched from the API. For each widget id, onUpdate starts a
 * WidgetUpdateThread that reads a remote JSON configuration to choose the API base URL, downloads
 * an encoded joke, and decodes its title, text and a read-more flag. The thread then posts the
 * RemoteViews update through a Handler created on the thread that called onUpdate. Any network,
 * parse or decode failure is printed and leaves the widget as it was.
 */
package de.quatanor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.quatanor.loader.LoaderActivity;

import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.api.Endpoints;
import app.core.AppInit;
import app.core.Base64Utils;
import app.core.ResourceHelper;

import org.json.JSONObject;

public class JODWidget extends AppWidgetProvider {

    public static final String TAG = JODWidget.class.getSimpleName();

    public static void startUpdate(Context context, AppWidgetManager appWidgetManager,
                            int appWidgetId) {
        // A Handler built this way binds to the calling thread's looper, which is the main thread
        // for AppWidgetProvider callbacks, so updateWidgetViews runs there and not on the worker.
        Handler handler = new Handler();
        new WidgetUpdateThread(context, appWidgetManager, appWidgetId, handler).start();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            startUpdate(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    public static class WidgetUpdateThread extends Thread {

        public Context context;
        public AppWidgetManager appWidgetManager;
        public int appWidgetId;
        public Handler handler;

        public WidgetUpdateThread(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Handler handler) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            AppInit.initPreferences(context);
            String url;
            ApiClient apiClient = new ApiClient(context, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            try {
                OkHttpClient client = new OkHttpClient();
                // Only the connect timeout is raised to 30 seconds; the read and write timeouts
                // keep the client defaults.
                client.setConnectTimeout(30, TimeUnit.SECONDS);
                Request request = new Request.Builder()
                        .url(Endpoints.resolve("https://config.example/master/url.txt"))
                        .build();
                Response response = client.newCall(request).execute();
                if(response.isSuccessful()) {
                    String responseText = response.body().string();
                    JSONObject responseObj = new JSONObject(responseText);
                    // The update continues only when the configuration has check set to true;
                    // apiurl then replaces the base URL, and the current one is kept when that key
                    // is missing. A missing check, a non-success status or any exception ends the
                    // thread with the widget unchanged.
                    if(responseObj.optBoolean("check", false)) {
                        url = responseObj.optString("apiurl", apiClient.baseUrl);
                        apiClient.setBaseUrl(Endpoints.resolve(url));
                    } else {
                        return;
                    }
                } else {
                    // The body of an unsuccessful response is closed so that its connection is
                    // released.
                    response.body().close();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                // The joke payload is the second #-separated field, for example "a#b#c" yields
                // "b"; a response without # throws here, and the catch below absorbs it. That
                // field is Base64 JSON whose title and text are Base64-encoded again.
                String encodedJod = apiClient.getOfferJokes().split("#")[1];
                JSONObject obj = new JSONObject(Base64Utils.decodeBase64(encodedJod));
                String title = Base64Utils.decodeBase64(obj.optString("title"));
                String text = Base64Utils.decodeBase64(obj.optString("text"));
                String readMoreStr = "";
                // The read-more label appears only when read_more is true; otherwise its TextView
                // gets an empty string.
                if(obj.optBoolean("read_more", false)) {
                    readMoreStr = ResourceHelper.getString(R.string.code_joke_preview_read_more);
                }
                final String finalReadMoreStr = readMoreStr;
                // The RemoteViews are built and pushed on the Handler's thread, not on this
                // worker.
                handler.post(() -> updateWidgetViews(text, title, finalReadMoreStr)
                );
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        private void updateWidgetViews(String text, String title, String readMore) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.jodwidget);
            views.setTextViewText(R.id.jod_widget_content, text);
            views.setTextViewText(R.id.jod_widget_quatanor, context.getString(R.string.app_name));
            views.setTextViewText(R.id.jod_widget_title, title);
            views.setTextViewText(R.id.jod_widget_read_more, readMore);

            // Create an intent to launch the app
            Intent launcherIntent = new Intent(context, LoaderActivity.class);
            // Every widget instance uses request code 0; FLAG_IMMUTABLE is required from Android 12
            // on. A tap anywhere on the container opens LoaderActivity.
            views.setOnClickPendingIntent(R.id.jod_widget_container,
                    PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_IMMUTABLE));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
