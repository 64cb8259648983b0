/*
 * Tracks whether the appender is running through one flag: start sets it, stop clears it and
 * isStarted reports it.
 */
package logging;

import logger.Logger;
import logger.Marker;

import lifecycle.ContextAwareComponent;
import lifecycle.LifecycleEvent;
import lifecycle.LifecycleComponent;

import app.context.LoggerContext;

public abstract class AbstractLifecycleAppender extends ContextAwareComponent implements LifecycleComponent {

  public boolean started = false;

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void start() {
    started = true;
  }

  @Override
  public void stop() {
    started = false;
  }

  /**
   * Subclasses build the event from the context, logger, marker, message, parameters and
   * exception.
   */
  public abstract LifecycleEvent createEvent(LoggerContext context, Logger logger, Marker marker, String msg, Object[] params, Throwable exception);
}
