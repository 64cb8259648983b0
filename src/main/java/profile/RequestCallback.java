package profile;

/**
 * Callbacks of a profile request, called on the main thread in the order onComplete, then
 * onSuccess or onError, then onFinally.
 */
public interface RequestCallback<T> {

    void onComplete();

    void onSuccess(T result);

    void onError(Throwable error);

    void onFinally();
}
