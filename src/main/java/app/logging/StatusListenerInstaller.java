/*
 * Attaches status listeners to a LoggerContext's status manager. A listener is either handed in
 * ready-made or created from a class name through OptionHelper, and that name can come from the
 * "logback.statusListenerClass" property. Registration sets the context first, then adds the
 * listener to the manager, and calls start only when the manager's add returns true.
 */
package app.logging;

import app.component.ContextAwareComponent;
import app.component.LifecycleComponent;
import app.context.LoggerContext;
import app.status.ConsoleStatusListener;
import app.status.StatusListener;

public class StatusListenerInstaller {
    public static void initAndStart(LoggerContext store, ConsoleStatusListener listener) {
        listener.setContext(store);
        // start() runs only when add reports success, so a listener the manager turns away stays
        // unstarted.
        if (store.getStatusManager().add(listener)) {
            listener.start();
        }
    }

    public static void addListenerClass(LoggerContext context, String classImpl) {
        // A failed instantiation yields null, which registerListener ignores, so a bad class name
        // only prints a stack trace.
        StatusListener listener = instantiateListener(context, classImpl);
        registerListener(context, listener);
    }

    public static StatusListener instantiateListener(LoggerContext context, String classImpl) {
        StatusListener listener = null;
        try {
            listener = (StatusListener) OptionHelper.instantiateByClassName(classImpl, StatusListener.class, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listener;
    }

    public static void registerListener(LoggerContext context, StatusListener registerMe) {
        if (registerMe != null) {
            // Both calls depend on optional interfaces; a listener that implements neither is only
            // added to the manager.
            if (registerMe instanceof ContextAwareComponent) {
                ((ContextAwareComponent) registerMe).setContext(context);
            }
            if (context.getStatusManager().add(registerMe)) {
                if (registerMe instanceof LifecycleComponent) {
                    ((LifecycleComponent) registerMe).start();
                }
            }
        }
    }

    // Installs the listener class named by the "logback.statusListenerClass" property, if set.
    public static void configureStatusListener(LoggerContext context) {
        String listenerClass = OptionHelper.getProperty("logback.statusListenerClass");
        // No listener is installed when OptionHelper.isEmpty reports the property value as empty.
        if (!OptionHelper.isEmpty(listenerClass)) {
            StatusListenerInstaller.addListenerClass(context, listenerClass);
        }
    }
}
