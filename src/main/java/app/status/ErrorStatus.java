/*
 * Status at level 2, labelled ERROR, optionally carrying the throwable behind it.
 */
package app.status;

public class ErrorStatus extends AbstractStatus {

    public ErrorStatus(String message, Object origin) {
        super(2, message, origin);
    }

    public ErrorStatus(String message, Object origin, Throwable throwable) {
        super(2, message, origin, throwable);
    }
}
