/*
 * Status at level 1, labelled WARN, with an optional throwable for the cause.
 */
package app.status;

public class WarnStatus extends AbstractStatus {

    public WarnStatus(String message, Object origin) {
        super(1, message, origin);
    }

    public WarnStatus(String message, Object origin, Throwable throwable) {
        super(1, message, origin, throwable);
    }
}
