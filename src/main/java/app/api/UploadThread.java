/*
 * Uploads one image file to the API as a multipart form on its own thread and reports the outcome
 * on the main thread. run builds the body and posts it with ApiClient2's shared OkHttpClient. It
 * parses the reply as a JsonResponse and treats a reply without a true "check" field as a failure.
 * The form carries the same v, t, l and d fields that ClientBuilder adds by default, plus the page
 * and the file.
 */
package app.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.core.Base64Utils;
import app.core.Preferences;

public class UploadThread extends Thread {

  private Handler handler = new Handler(Looper.getMainLooper());

  private Context context;

  private String page;

  private Uri fileUri;

  private SuccessCallback listener;

  private ErrorListener errorListener;

  public UploadThread(Context context, String page, Uri fileUri, SuccessCallback listener, ErrorListener errorListener) {
    this.context = context;
    this.page = page;
    this.fileUri = fileUri;
    this.listener = listener;
    this.errorListener = errorListener;
  }

  @Override
  public void run() {
    super.run();
    try {
      RequestBody body = buildRequest();
      Request request = new Request.Builder()
          .url(Endpoints.resolve("https://api.service.example/"))
          .post(body)
          .build();
      // Blocks only this thread when started with start(); calling run() directly would do the
      // network work on the caller's thread.
      Response response = ApiClient2.getHttpClient().newCall(request).execute();

      JsonResponse result = new JsonResponse(response.code(), response.body().string());
      if (!result.isSuccess()) {
        // A failed reply becomes an exception so that it reaches errorListener like any other
        // error; the message is "Upload failed." when the reply has no error_message.
        throw new RemoteException(result.getSecureString("error_message", "Upload failed."));
      }

      if (listener != null) {
        handler.post(listener :: onSuccess);
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (errorListener != null) {
        handler.post(() -> fail(e));
      }
    }
  }

  private void fail(Exception e) {
    errorListener.onError(e);
  }

  /**
   * The file part uses "uploaded_file" as both field name and filename. OkHttp reads the file from
   * disk when it writes the body, so a missing file fails inside execute and reaches
   * errorListener.
   */
  private RequestBody buildRequest() {
    return new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("v", getAppVersion())
        .addFormDataPart("t", getApiToken())
        .addFormDataPart("l", getLanguageCode())
        .addFormDataPart("d", getAndroidId())
        .addFormDataPart("p", page)
        .addFormDataPart("uploaded_file", "uploaded_file",
            RequestBody.create(MediaType.parse("image/*"), getFile()))
        .build();
  }

  private File getFile() {
    return new File(fileUri.getPath());
  }

  // "1" for German, "2" for every other language
  private String getLanguageCode() {
    String code = Locale.getDefault().getLanguage();
    switch (code) {
      case "de":
        return "1";
      case "en":
      default:
        return "2";
    }
  }

  private String getAppVersion() {
    return "1.2.8_5392_" + Build.VERSION.SDK_INT + "_1";
  }

  private String getApiToken() {
    return Base64Utils.decodeOrDefault(Preferences.getString("api_token", null), "");
  }

  private String getAndroidId() {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

}
