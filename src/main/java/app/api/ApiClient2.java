/*
 * Sends form-encoded POST requests to a remote API and turns the reply into a JsonResponse or
 * ListResponse. ClientBuilder gathers the form fields and, unless told not to, adds the version,
 * token, language and device fields. build() then gives the finished body and base URL to a new
 * ApiClient2. fetchResult and fetchList run the request on the caller's thread. executeAsync and
 * fetchResultAsync run it on a new thread and post the listeners to the main looper. One static
 * OkHttpClient is shared by every instance and by UploadThread.
 */
package app.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;

import java.io.IOException;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.core.Base64Utils;
import app.core.Preferences;

public class ApiClient2 {

  /**
   * Built once when the class loads and reused for each call, so OkHttp can pool connections
   * across requests.
   */
  private static OkHttpClient httpClient = new OkHttpClient.Builder().build();

  /**
   * Set only through ClientBuilder.build; execute posts it unchanged.
   */
  private RequestBody body;

  private String baseUrl = "https://api.service.example/";

  private void setBody(RequestBody body) {
    this.body = body;
  }

  private void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * Blocks until the reply arrives and reads the whole body into a string. HTTP error statuses do
   * not throw here; the status is kept in the response.
   */
  public ListResponse fetchList() throws ListResponse.ParseFailure, IOException {
    Response response = execute();
    return new ListResponse(response.code(), response.body().string());
  }

  /**
   * Same blocking path as fetchList, but the body must be one JSON object; callers check isSuccess
   * themselves.
   */
  public JsonResponse fetchResult() throws JsonResponse.ResponseException, IOException {
    Response response = execute();
    return new JsonResponse(response.code(), response.body().string());
  }

  /**
   * Every request is a POST to the base URL passed through Endpoints.resolve. It runs on the
   * calling thread, so Android forbids calling it on the main thread.
   */
  private Response execute() throws IOException {
    Request request = new Request.Builder().url(Endpoints.resolve(baseUrl)).post(body).build();
    return httpClient.newCall(request).execute();
  }

  /**
   * Collects form fields in call order, and each add method returns the builder for chaining.
   * Nothing is sent until a fetch or execute method runs.
   */
  public static class ClientBuilder {

    private ApiClient2 client;

    private Context context;

    private FormBody.Builder params;

    private SuccessCallback listener;

    private CompletionListener completeListener;

    private ErrorListener errorListener;

    /**
     * When true, build() appends the v, t, l and d fields after the caller's own fields.
     */
    private boolean includeDefaults = true;

    private String baseUrl = "https://api.service.example/";

    public ClientBuilder(Context context) {
      client = new ApiClient2();
      params = new FormBody.Builder();
      this.context = context;
    }

    public ClientBuilder setCompleteListener(CompletionListener completeListener) {
      this.completeListener = completeListener;
      return this;
    }

    public ClientBuilder setErrorListener(ErrorListener errorListener) {
      this.errorListener = errorListener;
      return this;
    }

    public ClientBuilder setListener(SuccessCallback listener) {
      this.listener = listener;
      return this;
    }

    public ClientBuilder addBoolean(String key, boolean value) {
      params.add(key, Boolean.toString(value));
      return this;
    }

    public ClientBuilder setIncludeDefaults(boolean include) {
      this.includeDefaults = include;
      return this;
    }

    /**
     * A null value is replaced by an empty string, so the key is always sent; unlike addIfNotNull,
     * the value goes through Base64Utils.encodeBase64.
     */
    public ClientBuilder addString(String key, String value) {
      if (value == null) {
        value = "";
      }
      params.add(key, Base64Utils.encodeBase64(value));
      return this;
    }

    public ClientBuilder addInt(String key, int value) {
      params.add(key, Integer.toString(value));
      return this;
    }

    public ClientBuilder addPage(String page) {
      params.add("p", page);
      return this;
    }

    /**
     * Each call appends the default fields again to the same params and returns the same
     * ApiClient2. Each fetch or execute method calls build(), so a builder serves one request.
     */
    public ApiClient2 build() {
      if (includeDefaults) {
        params.add("v", getAppVersion())
            .add("t", getApiToken())
            .add("l", getLanguageCode())
            .add("d", getAndroidId());
      }
      client.setBaseUrl(baseUrl);
      client.setBody(params.build());
      return client;
    }

    /**
     * Skips a null value entirely and sends a non-null one without encoding.
     */
    public ClientBuilder addIfNotNull(String key, String value) {
      if (value == null) return this;
      params.add(key, value);
      return this;
    }

    public ListResponse fetchList() throws ListResponse.ParseFailure, IOException {
      return build().fetchList();
    }

    /**
     * Returns at once. The parsed JSON reaches callback on the main thread, and any failure,
     * including a reply whose check flag is not true, reaches errorListener there.
     */
    public void fetchResultAsync(ResultCallback<JsonPayload> callback) {
      new ResultThread(build(), callback, errorListener).start();
    }

    // "1" for German, "2" for every other language
    private String getLanguageCode() {
      // Read at build time from the default locale; "en" and any other code, such as "fr", take
      // the default branch.
      String code = Locale.getDefault().getLanguage();
      switch (code) {
        case "de":
          return "1";
        case "en":
        default:
          return "2";
      }
    }

    public ClientBuilder setUrl(String url) {
      baseUrl = url;
      return this;
    }

    public JsonResponse fetchResult() throws JsonResponse.ResponseException, IOException {
      return build().fetchResult();
    }

    /**
     * The listener gets no data, only the signal that the reply had check true; completeListener
     * runs after either outcome.
     */
    public void executeAsync() {
      new CompletionThread(build(), listener, errorListener, completeListener).start();
    }

    private String getAppVersion() {
      // On SDK level 34 this yields "1.2.8_5392_34_1".
      return "1.2.8_5392_" + Build.VERSION.SDK_INT + "_1";
    }

    private String getApiToken() {
      return Base64Utils.decodeOrDefault(Preferences.getString("api_token", null), "");
    }

    /**
     * Needs the builder's Context, which is why the constructor takes one.
     */
    private String getAndroidId() {
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

  }

  public static OkHttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Runs one request off the main thread and reports to up to three optional listeners through a
   * main-looper Handler.
   */
  private static class CompletionThread extends Thread {

    private Handler handler = new Handler(Looper.getMainLooper());

    private ApiClient2 client;

    private SuccessCallback listener;

    private ErrorListener errorListener;

    private CompletionListener completeListener;

    CompletionThread(ApiClient2 client, SuccessCallback listener, ErrorListener errorListener,
        CompletionListener completeListener) {
      this.client = client;
      this.listener = listener;
      this.errorListener = errorListener;
      this.completeListener = completeListener;
    }

    @Override
    public void run() {
      super.run();
      try {
        JsonResponse response = client.fetchResult();
        if (!response.isSuccess()) {
          // A reply without check true becomes a RemoteException, so it takes the same path as
          // network and parse errors. The message is the decoded "error_message" field or, for
          // status 500, "Remote error 500".
          throw new RemoteException(response.getSecureString("error_message", String.format("Remote error %1$s", response.getCode())));
        }
        if (listener != null) {
          handler.post(listener :: onSuccess);
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (errorListener != null) {
          handler.post(() -> fail(e));
        }
      } finally {
        if (completeListener != null) {
          // Posted in finally, so it follows success or failure. The main Handler runs posts in
          // order, so onComplete comes after onSuccess or onError.
          handler.post(completeListener :: onComplete);
        }
      }
    }

    private void fail(Exception e) {
      errorListener.onError(e);
    }

  }

  /**
   * Like CompletionThread, but hands the parsed JSON to a ResultCallback and has no completion
   * listener.
   */
  private static class ResultThread extends Thread {

    private Handler handler = new Handler(Looper.getMainLooper());

    private ApiClient2 client;

    private ResultCallback<JsonPayload> callback;

    private ErrorListener errorListener;

    ResultThread(ApiClient2 client, ResultCallback<JsonPayload> callback, ErrorListener errorListener) {
      this.client = client;
      this.callback = callback;
      this.errorListener = errorListener;
    }

    @Override
    public void run() {
      super.run();
      try {
        JsonResponse response = client.fetchResult();
        if (!response.isSuccess()) {
          throw new RemoteException(response.getSecureString("error_message", String.format("Remote error %1$s", response.getCode())));
        }
        if (callback != null) {
          handler.post(() -> deliver(response));
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (errorListener != null) {
          handler.post(() -> fail(e));
        }
      }
    }

    private void deliver(JsonResponse response) {
      callback.onResult(response.getJson());
    }

    private void fail(Exception e) {
      errorListener.onError(e);
    }

  }

}
