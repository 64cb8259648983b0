package profile;

/**
 * Called when a profile row with an action is tapped.
 */
public interface ActionListener {

    /**
     * position is the adapter position of the tapped row.
     */
    void onAction(int position, String action, String data);
}
