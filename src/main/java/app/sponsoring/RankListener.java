/*
 * Callback from the status header when the user picks one of the rank radio buttons.
 */
package app.sponsoring;

public interface RankListener {
    void onRankSelected(int adapterPosition, StatusItem statusItem, StatusItem.Rank rank);
}
