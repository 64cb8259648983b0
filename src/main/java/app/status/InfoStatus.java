/*
 * Status at level 0, labelled INFO, always without a throwable.
 */
package app.status;

public class InfoStatus extends AbstractStatus {

    public InfoStatus(String message, Object origin) {
        super(0, message, origin);
    }
}
