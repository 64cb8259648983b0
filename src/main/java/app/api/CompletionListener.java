/*
 * Callback that ApiClient2 posts to the main thread once a request ends, whether it succeeded or
 * not.
 */
package app.api;

public interface CompletionListener {

  void onComplete();

}
