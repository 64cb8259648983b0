/*
 * Checked exception that carries a message, a root cause, or both, passing each straight to the
 * Exception constructors.
 */
package app.logging;

public class ConfigException extends Exception {
    public ConfigException(String msg) {
        super(msg);
    }

    public ConfigException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public ConfigException(Throwable rootCause) {
        super(rootCause);
    }
}
