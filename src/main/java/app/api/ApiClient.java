/*
 * Wraps a form-encoded POST API. Most request methods build a form with the shared fields v
 * (appVersion), t (apiToken), l (languageCode), d (deviceId) and p (a page name), add their own
 * fields, post the form to baseUrl through one static OkHttpClient, and return the response body
 * as a raw string for the caller to parse. The constructor fills the shared fields once, from
 * package info, the default locale and stored preferences, so later changes have to go through
 * setApiToken or setBaseUrl. Each request method catches exceptions and returns a fallback string
 * instead: mostly ERROR_JSON, ERROR_JSON_TAGGED for the chat, message and notification fetches,
 * and a few ad hoc shapes. Static helpers map state codes to colours and texts, hand the Firebase
 * messaging token to the server and clear cached preferences.
 */
package app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.quatanor.R;

import java.util.Locale;

import org.json.JSONObject;

import app.api.ApiClient2.ClientBuilder;
import app.core.Base64Utils;
import app.core.NetworkUtils;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.core.ResourceHelper;

public class ApiClient {
    /**
     * One client shared by every instance, so all ApiClient objects reuse its connection pool.
     * Each request below runs synchronously through execute(), so callers have to stay off the
     * Android main thread, which rejects network calls.
     */
    public static OkHttpClient httpClient = new OkHttpClient();
    /**
     * The target of nearly every request. It is read at call time, so a change made through
     * setBaseUrl applies to the next request. After the constructor, only setBaseUrl changes it,
     * and setBaseUrl honours addressLocked.
     */
    public String baseUrl;
    /**
     * Either "1" or "2", sent as the l field. It is set once in the constructor from the default
     * locale and is not updated if the locale changes later.
     */
    public String languageCode;

    /**
     * Sent as the d field of every request, including the login lookup.
     */
    public String deviceId;
    /**
     * Sent as t. It starts as the decoded value from loadApiToken and changes only through
     * setApiToken; saveApiToken does not touch it.
     */
    public String apiToken;
    /**
     * Sent as v. It is built in the constructor: for example, versionName "3.4" on SDK 30 gives
     * "3.4_30_1".
     */
    public String appVersion;

    /**
     * Once true, setBaseUrl ignores every later call, which pins the address chosen in the
     * constructor.
     */
    public boolean addressLocked = false;

    /**
     * Fallback reply written as JSON with single quotes, which the org.json parser accepts. Only
     * the error_message value is Base64-encoded, so a caller decodes that one field after parsing.
     */
    public static final String ERROR_JSON = "{'check':false,'error_message':'" + Base64Utils.encodeBase64("Network error!") + "'}";
    /**
     * Encoded fallback: the same JSON text is Base64-encoded as a whole and a trailing '#' is
     * appended. A reader has to drop the marker and decode the rest before it can parse anything.
     */
    public static final String ERROR_JSON_TAGGED = Base64Utils.encodeBase64("{'check':false,'error_message':'" + Base64Utils.encodeBase64("Network error!") + "'}") + "#";

    /**
     * Used for the connectivity checks in getNotifications and getPmOverview, and by resetCaches.
     */
    public Context context;

    public ApiClient(Context context, String deviceId) {
        // baseUrl is resolved before the preference override further down, so that override can
        // still replace it.
        baseUrl = Endpoints.resolve("https://api.example/");

        this.deviceId = deviceId;
        this.context = context;

        // Get the app version
        try {
            // If package info cannot be read, the exception is caught and the fixed fallback
            // version is used instead.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Joins the version name, the platform SDK level and a constant suffix with
            // underscores.
            appVersion = packageInfo.versionName + "_" + Build.VERSION.SDK_INT + "_1";
        } catch (Exception e) {
            appVersion = "9.9.9_999";
        }

        // When dev_use_alternative_version is set, the stored dev_alternative_version replaces the
        // computed string. If that key is missing, the computed value stays.
        if (Preferences.getBoolean("dev_use_alternative_version", false))
            appVersion = Preferences.getString("dev_alternative_version", appVersion);

        // Map the device language to the API's language code
        switch (Locale.getDefault().getLanguage()) {
            case "de":
                languageCode = "1";
                break;
            case "en":
            default:
                languageCode = "2";
                break;
        }

        // Restores the token written earlier by saveApiToken, decoding it from its stored Base64
        // form.
        apiToken = loadApiToken();

        // setBaseUrl is called here while addressLocked still has its default false, so the stored
        // d_access_address always takes effect. Only afterwards can d_access_force lock the
        // address against later setBaseUrl calls.
        if (Preferences.getBoolean("d_access_alt", false)) {
            setBaseUrl(Preferences.getString("d_access_address", baseUrl));
            addressLocked = Preferences.getBoolean("d_access_force", false);
        }
    }

    /**
     * Maps a server state code to a colour resource. "500" and "0" share bg_700, and "402" shares
     * grey_500 with every unknown code. Because this switches on a String, a null state throws
     * NullPointerException.
     */
    public static int getStateColor(String state) {
        switch (state) {
            case "100":
                return ResourceHelper.getResources().getColor(R.color.green_500);
            case "200":
                return ResourceHelper.getResources().getColor(R.color.orange_500);
            case "300":
                return ResourceHelper.getResources().getColor(R.color.cyan_500);
            case "400":
                return ResourceHelper.getResources().getColor(R.color.indigo_500);
            case "500":
                return ResourceHelper.getResources().getColor(R.color.bg_700);
            case "1":
                return ResourceHelper.getResources().getColor(R.color.red_500);
            case "0":
                return ResourceHelper.getResources().getColor(R.color.bg_700);
            case "402":
                return ResourceHelper.getResources().getColor(R.color.grey_500);
            case "403":
                return ResourceHelper.getResources().getColor(R.color.purple_700);
            default:
                return ResourceHelper.getResources().getColor(R.color.grey_500);
        }
    }

    /**
     * Chooses between two parallel string sets with the alternative flag; both sets cover the same
     * nine codes. Any other code returns an empty string rather than a resource, and a null state
     * throws, as in getStateColor.
     */
    public static String getStateText(String state, boolean alternative) {
        if (alternative) {
            switch (state) {
                case "100":
                    return ResourceHelper.getString(R.string.code_api_state_100_alt);
                case "200":
                    return ResourceHelper.getString(R.string.code_api_state_200_alt);
                case "300":
                    return ResourceHelper.getString(R.string.code_api_state_300_alt);
                case "400":
                    return ResourceHelper.getString(R.string.code_api_state_400_alt);
                case "500":
                    return ResourceHelper.getString(R.string.code_api_state_500_alt);
                case "1":
                    return ResourceHelper.getString(R.string.code_api_state_1_alt);
                case "0":
                    return ResourceHelper.getString(R.string.code_api_state_0_alt);
                case "402":
                    return ResourceHelper.getString(R.string.code_api_state_402_alt);
                case "403":
                    return ResourceHelper.getString(R.string.code_api_state_403_alt);
                default:
                    return "";
            }
        } else {
            switch (state) {
                case "100":
                    return ResourceHelper.getString(R.string.code_api_state_100);
                case "200":
                    return ResourceHelper.getString(R.string.code_api_state_200);
                case "300":
                    return ResourceHelper.getString(R.string.code_api_state_300);
                case "400":
                    return ResourceHelper.getString(R.string.code_api_state_400);
                case "500":
                    return ResourceHelper.getString(R.string.code_api_state_500);
                case "1":
                    return ResourceHelper.getString(R.string.code_api_state_1);
                case "0":
                    return ResourceHelper.getString(R.string.code_api_state_0);
                case "402":
                    return ResourceHelper.getString(R.string.code_api_state_402);
                case "403":
                    return ResourceHelper.getString(R.string.code_api_state_403);
                default:
                    return "";
            }
        }
    }

    /**
     * Only a successful task leads to a request, so a failed or cancelled token task is dropped
     * without notice. The token goes out as a settings entry under the key fcm_token, built with
     * defaults included and sent through ClientBuilder's executeAsync. That is a separate path
     * from setSettingsKey in this class.
     */
    public static void storeFcmToken(Context context, Task<String> task) {
        if (task.isSuccessful()) {
            new ClientBuilder(context)
                    .setIncludeDefaults(true)
                    .addPage("da_settings_set_key")
                    .addString("type", "string")
                    .addString("value", task.getResult())
                    .addString("key", "fcm_token")
                    .executeAsync();
        }
    }

    public static void registerFcmToken(Context context) {
        // The listener runs when the token task completes, whether or not it succeeded.
        // storeFcmToken does the filtering.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            storeFcmToken(context, task);
        });
    }

    /**
     * Clears remote-config caches and then the stored category time, user data, first-start flag
     * and stored token. The apiToken field of instances that already exist is not touched, so they
     * keep sending the old token until setApiToken is called.
     */
    public static void clearCaches(Context context) {
        RemoteConfigHelper.clearAppCaches(context);

        Preferences.remove("app_category_cache_time");
        Preferences.remove("user_data_timestamp");
        Preferences.remove("user_data_object");
        Preferences.remove("system_first_start");
        Preferences.remove("api_token");
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sends only the five shared fields. The body is returned whatever the HTTP status, so a
     * non-2xx reply reaches the caller as if it were normal. Only an exception, such as an
     * unreachable host, produces ERROR_JSON.
     */
    public String postRequest(String page) {
        try {
            // FormEncodingBuilder URL-encodes each value, so tokens and free text can contain any
            // characters. The same five shared fields open every form in this class that carries a
            // token.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", page)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            // execute() blocks until the reply arrives. string() reads the whole body into memory
            // and closes it, which frees the connection.
            Response response = httpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Same as postRequest, but posts to the given url, bypassing both baseUrl and addressLocked.
     */
    public String postRequestToUrl(String page, String url) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", page)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    public String getCuddleGlobalStats() {
        return postRequest("da_cuddle_global_stats");
    }

    /**
     * Passes keys through as a single form field. The body is returned for any status, as in
     * postRequest.
     */
    public String getSettingsKeys(String keys) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_settings_get_keys")
                    .add("keys", keys)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    public String getMoveJokeCats() {
        return postRequest("da_move_joke_cats");
    }

    public String getNavCounter() {
        return postRequest("da_get_nav_counter");
    }

    /**
     * Returns without making any request when the device is offline. Otherwise the page size
     * depends on the connection type, and only 2xx replies return their body.
     */
    public String getNotifications(String pos) {
        try {
            // The offline reply is plain, unencoded JSON with no '#', unlike the failure replies
            // further down. Callers therefore see two shapes from this one method.
            if (!NetworkUtils.isNetworkConnected(context))
                return "{'check':false}";

            // Wi-Fi is checked first, so it asks for 60 even when the link would also count as
            // fast. Another fast link asks for 30, and anything else, such as a slow mobile link,
            // keeps 10.
            String count = "10";

            if (NetworkUtils.isWifiConnected(context))
                count = "60";
            else if (NetworkUtils.isFastConnected(context))
                count = "30";

            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_get_notifications")
                    .add("pos", pos)
                    .add("count", count)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful())
                return response.body().string();
            else {
                // The unread body is closed so the connection goes back to the pool. The status
                // code, for example 404, becomes the encoded error_message.
                response.body().close();
                // Same shape as ERROR_JSON_TAGGED: '#' after the encoding, error_message Base64-encoded
                return Base64Utils.encodeBase64("{'check': false, 'error_message': '" + Base64Utils.encodeBase64(String.valueOf(response.code())) + "'}") + "#";
            }

        } catch (Exception e) {
            e.printStackTrace();

            // An exception, such as a timeout, gives the encoded fallback. A failed call from here
            // is therefore always encoded, except for the offline reply above.
            return ERROR_JSON_TAGGED;
        }
    }

    public String getOfferJokes() {
        return postRequest("da_get_offer_jokes");
    }

    /**
     * Fetches a fixed block of 35 entries for receiver, starting from last. The body is returned
     * for any status, and only an exception gives ERROR_JSON_TAGGED.
     */
    public String getPmBlock(String receiver, String last) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_pm_get_block")
                    .add("receiver", receiver)
                    .add("last", last)
                    .add("count", "35")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            return ERROR_JSON_TAGGED;
        }
    }

    /**
     * Same offline check and page-size rule as getNotifications, except that Wi-Fi asks for 45
     * instead of 60.
     */
    public String getPmOverview(String pos) {
        try {
            if (!NetworkUtils.isNetworkConnected(context))
                return "{'check':false}";

            String count = "10";

            if (NetworkUtils.isWifiConnected(context))
                count = "45";
            else if (NetworkUtils.isFastConnected(context))
                count = "30";

            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_pm_overview")
                    .add("count", count)
                    .add("pos", pos)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful())
                return response.body().string();
            else {
                response.body().close();
                // error_message holds both the code and the reason phrase: a 503 with "Service
                // Unavailable" becomes "#503: Service Unavailable" before it is encoded. That
                // inner '#' is encoded along with the rest, so only the trailing one is the
                // marker.
                return Base64Utils.encodeBase64("{'check': false, 'error_message': '" + Base64Utils.encodeBase64("#" + response.code() + ": " + response.message()) + "'}") + "#";
            }
        } catch (Exception e) {
            return ERROR_JSON_TAGGED;
        }
    }

    public String getCommentReportReasons() {
        return postRequest("da_report_comment_reasons");
    }

    public String getJokeReportReasons() {
        return postRequest("da_report_joke_reasons");
    }

    public String getUserReportReasons() {
        return postRequest("da_report_user_reasons");
    }

    public String getSystemInfo() {
        return postRequest("da_get_system_info");
    }

    /**
     * Reverses saveApiToken. The preference holds the Base64 form, and the decoded bytes become
     * the token using the platform default charset.
     */
    public String loadApiToken() {
        String apiToken = Preferences.getString("api_token", "");
        return new String(Base64.decode(apiToken, Base64.DEFAULT));
    }

    /**
     * Returns the address as it is now, which may come from d_access_address rather than the
     * resolved default.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Unlike postRequest, a non-2xx status returns ERROR_JSON instead of the body. The body is
     * closed first so the connection is released. The second isSuccessful() check reads only the
     * status, so the closed body is never read.
     */
    public String getUserChart(String chartTimestamp) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_get_user_chart")
                    .add("chart_timestamp", chartTimestamp)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_JSON;
        }
    }

    /**
     * Sends stats_count and chart_timestamp exactly as given. Failures are handled the same way as
     * in getUserChart.
     */
    public String getCuddleUserStats(String statsCount, String chartTimestamp) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_cuddle_user_stats")
                    .add("stats_count", statsCount)
                    .add("chart_timestamp", chartTimestamp)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_JSON;
        }
    }

    public String getUserRanking() {
        return postRequest("da_get_user_ranking");
    }

    /**
     * cat_id carries catId. A non-2xx status and an exception both give ERROR_JSON.
     */
    public String moveJoke(String id, String catId) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_move_joke")
                    .add("id", id)
                    .add("cat_id", catId)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Failure returns ERROR_JSON, the plain form that its caller (LoginActivity) parses.
     */
    public String restorePassword(String email) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "restore_password")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * reason_id and reason_text go out unchanged next to the comment id. Failures give ERROR_JSON.
     */
    public String reportComment(String id, String reason_id, String reason_text) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_report_comment")
                    .add("id", id)
                    .add("reason_id", reason_id)
                    .add("reason_text", reason_text)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Same fields and failure handling as reportComment, sent to the joke report page.
     */
    public String reportJoke(String id, String reason_id, String reason_text) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_report_joke")
                    .add("id", id)
                    .add("reason_id", reason_id)
                    .add("reason_text", reason_text)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * anonymous goes out as "1" or "0". comment_id and text are passed through unchanged.
     */
    public String addComment(String id, String comment_id, String text, boolean anonymous) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_add_comment")
                    .add("id", id)
                    .add("comment_id", comment_id)
                    .add("text", text)
                    .add("anonymous", anonymous ? "1" : "0")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Same fields and failure handling as reportComment, sent to the user report page.
     */
    public String reportUser(String id, String reason_id, String reason_text) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_report_user")
                    .add("id", id)
                    .add("reason_id", reason_id)
                    .add("reason_text", reason_text)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * The category is sent under the field name cat, and confirm is passed through unchanged.
     */
    public String addJoke(String category, String text, String confirm) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_add_joke")
                    .add("cat", category)
                    .add("text", text)
                    .add("confirm", confirm)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * The result count is fixed at 50. search_for carries searchFor as given.
     */
    public String search(String search, String searchFor) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_search")
                    .add("search", search)
                    .add("search_for", searchFor)
                    .add("count", "50")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * oldToken goes in old_token while t still carries the current apiToken. As in postRequest,
     * the body is returned for any HTTP status.
     */
    public String changePassword(String oldToken, String newPassword) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_change_password")
                    .add("old_token", oldToken)
                    .add("new_password", newPassword)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * pinned goes out as the words "true" or "false", not as "1" or "0" like the other flags in
     * this class.
     */
    public String setCategoryPinned(String id, boolean pinned) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_set_category_pinned")
                    .add("cat_id", id)
                    .add("pinned", pinned ? "true" : "false")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            // The body is read in full before the status check, which also closes it. On a non-2xx
            // status the reply becomes plain text rather than JSON, for example "Request failed
            // (#500)", so a caller that parses JSON has to allow for that.
            String json = response.body().string();

            if (!response.isSuccessful())
                json = String.format("Request failed (#%1$s)", response.code());

            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_JSON;
        }
    }

    public String lookupComment(String id) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_comment_lookup")
                    .add("id", id)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Reduces the reply to its check flag. A non-2xx status is parsed as ERROR_JSON and gives
     * false; an exception, an unparsable body or a reply without check also gives false.
     */
    public boolean setJokeNotification(String jokeId, boolean enable) {
        try {
            String json;
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_set_joke_notification")
                    .add("joke", jokeId)
                    .add("enable", enable ? "1" : "0")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            // json is chosen before the close, so a failed response's body is closed without ever
            // being read.
            json = response.isSuccessful() ? response.body().string() : ERROR_JSON;
            if (!response.isSuccessful())
                response.body().close();
            JSONObject dObject = new JSONObject(json);
            return dObject.optBoolean("check", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getCuddleAll() {
        return postRequest("da_cuddle_all");
    }

    /**
     * key and type are Base64-encoded here, while value is sent unchanged. A non-2xx status turns
     * the result into plain text such as "Request failed (#403)", and an exception gives
     * ERROR_JSON.
     */
    public String setSettingsKey(String key, String value, String type) {
        String json;
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_settings_set_key")
                    .add("key", Base64Utils.encodeBase64(key))
                    .add("type", Base64Utils.encodeBase64(type))
                    .add("value", value)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            json = response.body().string();

            if (!response.isSuccessful())
                json = String.format("Request failed (#%1$s)", response.code());
        } catch (Exception e) {
            e.printStackTrace();
            json = ERROR_JSON;
        }

        return json;
    }

    /**
     * The reply and the exception path both set the json local, so a single return serves both. A
     * non-2xx status gives ERROR_JSON after the body is closed.
     */
    public String cuddleBack(String id, String cuddleBack) {
        String json;
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_cuddle_back")
                    .add("id", id)
                    .add("cuddle_back", cuddleBack)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            json = response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            e.printStackTrace();
            json = ERROR_JSON;
        }

        return json;
    }

    /**
     * Only persists the token; the apiToken field keeps its value until setApiToken is called.
     * Base64.DEFAULT may insert line breaks, which the decoder in loadApiToken accepts.
     */
    public void saveApiToken(String apiToken) {
        Preferences.putString("api_token", Base64.encodeToString(apiToken.getBytes(), Base64.DEFAULT));
    }

    /**
     * Sends the id alone. Failures give ERROR_JSON, as in getUserChart.
     */
    public String deleteComment(String id) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_delete_comment")
                    .add("id", id)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Once addressLocked is set, calls are ignored without any signal, so a caller cannot tell
     * whether the new address was applied.
     */
    public void setBaseUrl(String url) {
        if (!addressLocked)
            baseUrl = url;
    }

    /**
     * Same pattern as deleteComment, sent to the chat deletion page.
     */
    public String deletePmChat(String id) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_delete_pm_chat")
                    .add("id", id)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Sends dToken as t instead of the stored apiToken. Failures come back as Base64-encoded plain
     * text rather than JSON: a 404 encodes "Error.\nResponse code: 404 (Not Found)", and an
     * exception encodes its toString().
     */
    public String lookupTokenByToken(String dToken) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", dToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_token_lookup")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : Base64Utils.encodeBase64("Error.\nResponse code: " + response.code() + " (" + response.message() + ")");
        } catch (Exception e) {
            return Base64Utils.encodeBase64("Exception.\n" + e.toString());
        }
    }

    /**
     * Same pattern as deleteComment, sent to the joke deletion page.
     */
    public String deleteJoke(String id) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_delete_joke")
                    .add("id", id)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Sends email and password and no t field at all, so the lookup does not depend on a stored
     * token.
     */
    public String lookupTokenByLogin(String password, String email) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_token_lookup")
                    .add("email", email)
                    .add("password", password)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Same pattern as deleteComment, sent to the single-message deletion page.
     */
    public String deletePmSingle(String id) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_delete_pm_single")
                    .add("id", id)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Instance shortcut for clearCaches that uses the context stored at construction.
     */
    public void resetCaches() {
        clearCaches(context);
    }

    /**
     * Changes only the in-memory token used by later requests. saveApiToken persists a token
     * separately.
     */
    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    /**
     * plus and vote are passed through as given.
     */
    public String voteJoke(String id, String plus, String vote) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_joke_vote")
                    .add("id", id)
                    .add("plus", plus)
                    .add("vote", vote)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Posts to the same page as editNotification but without an id field. read and delete carry
     * the caller's values unchanged.
     */
    public String editNotifications(String read, String del) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_edit_notification")
                    .add("read", read)
                    .add("delete", del)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_JSON;
        }
    }

    /**
     * Adds an id field to the request that editNotifications sends.
     */
    public String editNotification(String id, String read, String del) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_edit_notification")
                    .add("id", id)
                    .add("read", read)
                    .add("delete", del)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_JSON;
        }
    }

    public String getAboutOverview() {
        return postRequest("da_about_overview");
    }

    public String getAboutDetails(String cat) {
        try {
            // cat is sent under the field name id.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_about_details")
                    .add("id", cat)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    public String getActiveUsers() {
        return postRequest("da_get_active_users");
    }

    public String getBanner() {
        return postRequest("da_get_banner");
    }

    public String getBirthdayUsers() {
        return postRequest("da_get_birthday_users");
    }

    public String getCats() {
        return postRequest("da_get_cats");
    }

    public String getChangelog(String ver) {
        try {
            // ver is sent under the field name build.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_get_changelog")
                    .add("build", ver)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            return response.isSuccessful() ? response.body().string() : ERROR_JSON;
        } catch (Exception e) {
            return ERROR_JSON;
        }
    }

    /**
     * Works like getPmBlock: 35 entries for room starting from last. The body is returned for any
     * status, and ERROR_JSON_TAGGED comes only from an exception.
     */
    public String getChatBlock(String room, String last) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_chat_get_block")
                    .add("room", room)
                    .add("last", last)
                    .add("count", "35")
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            return ERROR_JSON_TAGGED;
        }
    }

    public String getChatOnlineList(String room) {
        try {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("v", appVersion)
                    .add("t", apiToken)
                    .add("l", languageCode)
                    .add("d", deviceId)
                    .add("p", "da_chat_online_list")
                    .add("room", room)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful())
                response.body().close();
            // A non-2xx status gives plain JSON with only the code encoded and no '#'. An
            // exception gives the fully encoded ERROR_JSON_TAGGED, so a caller has to accept both
            // shapes.
            return response.isSuccessful() ? response.body().string() : "{'check': false, 'error_message': '" + Base64Utils.encodeBase64(String.valueOf(response.code())) + "'}";
        } catch (Exception e) {
            return ERROR_JSON_TAGGED;
        }
    }

    public String getChatOverview() {
        return postRequest("da_chat_overview");
    }

    /**
     * Delegates to postRequest, so a non-2xx body is returned unchanged and only an exception
     * gives ERROR_JSON.
     */
    public String getCuddleRequests() {
        return postRequest("da_get_cuddle_requests");
    }
}
