/*
 * Loader started by CuddleFragment.onActivityCreated. Its notifyAdapterChanged posts a clear of
 * the adapter to the UI thread, so fresh rows replace the old ones.
 */
package app.ui;

/**
 * Loader for initial loading
 */
public class InitialLoader extends CuddleFragment.CuddleLoader {

    private final CuddleFragment fragment;

    public InitialLoader(CuddleFragment fragment) {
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
