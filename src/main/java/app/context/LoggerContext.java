package app.context;

import app.status.StatusManager;

/** The logging context: holds the {@link StatusManager} that collects status messages. */
public class LoggerContext {

    private final StatusManager statusManager;

    public LoggerContext(StatusManager statusManager) {
        this.statusManager = statusManager;
    }

    public StatusManager getStatusManager() {
        return statusManager;
    }
}
