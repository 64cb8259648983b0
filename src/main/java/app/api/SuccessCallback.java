package app.api;

/** Called when a request has succeeded (no result value). */
public interface SuccessCallback {
    void onSuccess();
}
