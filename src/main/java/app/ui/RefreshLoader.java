/*
 * Loader started by pull-to-refresh once the cooldown has passed. Like the initial loader, it
 * posts an adapter clear to the UI thread before the new rows arrive.
 */
package app.ui;

/**
 * Loader for refresh
 */
public class RefreshLoader extends CuddleFragment.CuddleLoader {

    private final CuddleFragment fragment;

    public RefreshLoader(CuddleFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void notifyAdapterChanged() {
        this.fragment.postOnUiThread(this::notifyAdapterOnUi);
    }

    private void notifyAdapterOnUi() {
        CuddleFragment.getAdapter(this.fragment).clearItems();
    }
}
