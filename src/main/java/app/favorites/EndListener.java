/*
 * Callback posted on the main thread when a load response reports its end.
 */
package app.favorites;

public interface EndListener
{
    void onEnd();
}
