/*
 * Receives the exception when a request fails; the request threads post it to the main thread.
 */
package app.api;

public interface ErrorListener {

  void onError(Throwable throwable);

}
