/*
 * Parses the reply body as one JSON object at construction and exposes it through getters with
 * fallbacks. A reply counts as successful only when its "check" field is true.
 */
package app.api;

public class JsonResponse extends BaseResponse {

  private JsonPayload json;

  public JsonResponse(int code, String body) throws ResponseException {
    super(code, body);
    // Any parse failure, including a null or non-object body, is rethrown as ResponseException
    // with the raw body, so a JsonResponse never exists without json.
    try {
      json = new JsonPayload(getBody());
    } catch (Exception e) {
      e.printStackTrace();
      throw new ResponseException("Parsing response from remote failed.", e, body);
    }

  }

  public JsonPayload getJson() {
    return json;
  }

  public boolean isSuccess() {
    return json.optBoolean("check", false);
  }

  public boolean getBoolean(String key, boolean fallback) {
    return getJson().optBoolean(key, fallback);
  }

  public String getSecureString(String key, String fallback) {
    return getJson().optSecureString(key, fallback);
  }

  public String getString(String key, String fallback) {
    return getJson().optString(key, fallback);
  }

  public static class ResponseException extends Exception {

    private String rawBody;

    /**
     * Leaves rawBody null.
     */
    public ResponseException() {
    }

    public String getRawBody() {
      return rawBody;
    }

    public ResponseException(String message, Throwable cause, String body) {
      super(message, cause);
      rawBody = body;
    }

  }

}
