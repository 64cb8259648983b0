/*
 * Callback given the LogFile a row's share or delete action targets.
 */
package app.logs;

public interface LogItemListener {
    void onItemAction(LogFile file);
}
