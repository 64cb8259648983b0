package lifecycle;

/** A logging event created by an appender ({@code logging.AbstractLifecycleAppender.createEvent}). */
public interface LifecycleEvent {
}
