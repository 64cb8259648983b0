/*
 * Extends org.json's JSONObject with getters that pass string values through Base64Utils.
 * getObject re-parses a nested object's text so that it comes back as a JsonPayload.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Base64Utils;

public class JsonPayload extends JSONObject {

  public JsonPayload() {
    super();
  }

  public JsonPayload getObject(String key) throws JSONException {
    return new JsonPayload(getJSONObject(key).toString());
  }

  /**
   * Throws JSONException when the key is missing; optSecureString returns the fallback instead.
   */
  public String getSecureString(String key) throws JSONException {
    return Base64Utils.decodeBase64(getString(key));
  }

  public String optSecureString(String key, String fallback) {
    return Base64Utils.decodeOrDefault(optString(key, null), fallback);
  }

  public JsonPayload(String source) throws JSONException {
    super(source);
  }

}
