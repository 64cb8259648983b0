package lifecycle;

import app.context.LoggerContext;

/** Base of components that work inside a {@link LoggerContext}. */
public class ContextAwareComponent {

    protected LoggerContext context;

    public void setContext(LoggerContext context) {
        this.context = context;
    }

    public LoggerContext getContext() {
        return context;
    }
}
