/*
 * Stores the HTTP status code and raw body text that JsonResponse and ListResponse parse.
 */
package app.api;

public abstract class BaseResponse {

  private int code;

  private String body;

  public BaseResponse(int code, String body) {
    this.code = code;
    this.body = body;
  }

  public String getBody() {
    return body;
  }

  public int getCode() {
    return code;
  }

}
