/*
 * Read-only view of a status entry: level, time, message, cause and child statuses.
 */
package app.status;

import java.util.Iterator;

public interface Status {

    int getLevel();

    Long getTimestamp();

    String getMessage();

    Throwable getThrowable();

    int getEffectiveLevel();

    boolean hasChildren();

    Iterator<Status> iterator();
}
