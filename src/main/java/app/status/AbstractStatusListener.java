/*
 * Prints statuses to a stream chosen by subclasses, preceded by prefix when set. start marks the
 * listener started and, when windowMillis is positive, replays the context's stored statuses
 * younger than the window (300 ms by default). After that, addStatus prints each incoming status
 * until stop is called.
 */
package app.status;

import app.lifecycle.ContextAwareComponent;
import app.lifecycle.LifecycleComponent;
import app.logging.StatusFormatter;

import java.io.PrintStream;

public abstract class AbstractStatusListener extends ContextAwareComponent implements StatusListener, LifecycleComponent {

    public String prefix;
    public boolean started = false;
    public long windowMillis = 300;

    public abstract PrintStream getPrintStream();

    public final boolean isWithinWindow(long referenceTime, long statusTime) {
        // With the default 300, a status from 299 ms before the reference is printed and one from
        // 300 ms before is not.
        return referenceTime - statusTime < windowMillis;
    }

    public final void printStatus(Status status) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        StatusFormatter.appendTo(sb, "", status);
        getPrintStream().print(sb);
    }

    public final void printRecentStatuses() {
        // Without a context there is no status manager to replay from.
        if (context == null) {
            return;
        }
        long timeReference = System.currentTimeMillis();
        for (Status status : context.getStatusManager().getStatuses()) {
            if (isWithinWindow(timeReference, status.getTimestamp())) {
                printStatus(status);
            }
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        started = true;
        if (windowMillis > 0) {
            printRecentStatuses();
        }
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void addStatus(Status status) {
        if (!started) {
            return;
        }
        printStatus(status);
    }

}
