package logger;

/** A named marker attached to a log event. */
public interface Marker {

    String getName();
}
