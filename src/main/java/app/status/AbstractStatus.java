/*
 * Base for status entries. Each holds a severity level (0 info, 1 warn, 2 error, as the subclasses
 * and toString use them), a message, an origin, an optional throwable and a creation timestamp,
 * plus a tree of child statuses. getEffectiveLevel takes the highest level over the whole subtree,
 * and toString labels the entry with that level. The child list is created on the first addChild,
 * and access to it is synchronized on the instance. Equality and hash code use only level and
 * message.
 */
package app.status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractStatus implements Status  {

    public int level;
    public final String message;
    public List<Status> children;
    public Throwable throwable;
    public final Object origin;
    /**
     * Taken from System.currentTimeMillis at construction; the listener time window and the
     * StatusUtil threshold filters compare against it.
     */
    public long timestamp;

    /**
     * Shared empty list whose iterator is returned when no child has been added.
     */
    public final static List<Status> EMPTY_LIST = new ArrayList<Status>(0);

    public AbstractStatus(int level, String message, Object origin) {
        this(level, message, origin, null);
    }

    public AbstractStatus(int level, String message, Object origin, Throwable t) {
        this.level = level;
        this.message = message;
        this.origin = origin;
        this.throwable = t;

        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public synchronized int getEffectiveLevel() {
        int result = level;
        Iterator i = iterator();
        while (i.hasNext()) {
            Status s = (Status)i.next();
            int effectiveLevel = s.getEffectiveLevel();
            if (effectiveLevel > result) {
                result = effectiveLevel;
            }
        }
        return result;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public synchronized boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    /**
     * Statuses of the same class with equal level and message are equal even if origin, throwable,
     * timestamp or children differ; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        AbstractStatus other = (AbstractStatus) o;

        if (level != other.level) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        return true;
    }

    public synchronized void addChild(Status child) {
        // Null children are rejected here, so iteration never yields null.
        if (child == null) {
            throw new NullPointerException("Null values are not valid Status.");
        }
        if (children == null) {
            children = new ArrayList<Status>();
        }
        children.add(child);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + level;
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }

    @Override
    public synchronized Iterator<Status> iterator() {
        if (children != null) {
            return children.iterator();
        } else {
            return EMPTY_LIST.iterator();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int effectiveLevel = getEffectiveLevel();
        // Levels outside 0 to 2 get no label, so the text then begins with " in" or a space.
        switch (effectiveLevel) {
            case 0:
                sb.append("INFO");
                break;
            case 1:
                sb.append("WARN");
                break;
            case 2:
                sb.append("ERROR");
                break;
        }
        if (origin != null) {
            sb.append(" in ").append(this.origin).append(" -");
        }
        sb.append(" ").append(message);
        if (throwable != null) {
            sb.append(" ").append(throwable);
        }
        return sb.toString();
    }
}
