package profile;

/**
 * Called when a profile row with an action is tapped.
 */
public interface ActionListener {

    /**
     * n is the adapter position of the tapped row.
     */
    void onAction(int n, String action, String data);
}
