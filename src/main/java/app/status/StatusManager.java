package app.status;

import java.util.List;

/**
 * Holds statuses and the listeners registered for them.
 */
public interface StatusManager {

    List<Status> getStatuses();

    void add(Status status);

    void addListener(StatusListener listener);

    /**
     * Returns whether the listener was accepted; callers start it only then.
     */
    boolean add(StatusListener listener);

    boolean remove(StatusListener listener);

    List<StatusListener> getListeners();

}
