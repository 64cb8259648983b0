/*
 * Checked exception that carries a message together with its underlying cause.
 */
package util;

public class WrappedException extends Exception {

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
