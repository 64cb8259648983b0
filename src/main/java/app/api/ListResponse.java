/*
 * Splits a reply into a header object and a list of item objects, and judges success from the
 * header's "check" flag. Everything is parsed in the constructor, so a half-parsed response is
 * never returned.
 */
package app.api;

import java.util.ArrayList;

import org.json.JSONObject;

import app.core.Base64Utils;

public class ListResponse extends BaseResponse {

  private JsonPayload header;

  private ArrayList<JsonPayload> items;

  public ListResponse(int code, String body) throws ParseFailure {
    super(code, body);
    try {
      // The body holds an encoded header followed by encoded items, separated by '#'
      String[] pieces = body.split("#");
      // For "H#A#B" the header comes from H and the items from A and B. String.split drops
      // trailing empty pieces, so "H#A#" yields one item.
      header = new JsonPayload(Base64Utils.decodeBase64(pieces[0]));
      items = new ArrayList<>(pieces.length - 1);
      for (int i = 1; i < pieces.length; i++) {
        items.add(new JsonPayload(Base64Utils.decodeBase64(pieces[i])));
      }
    } catch(Exception e) {
      e.printStackTrace();
      throw new ParseFailure("Parsing response from remote failed.", e);
    }
  }

  public JsonPayload getHeader() {
    return header;
  }

  public ArrayList<JsonPayload> getItems() {
    return items;
  }

  public boolean isSuccess() {
    JSONObject json = header;
    if (json == null) return false;
    return json.optBoolean("check", false);
  }

  public static class ParseFailure extends Exception {

    public ParseFailure(String message, Throwable cause) {
      super(message, cause);
    }

  }

}
