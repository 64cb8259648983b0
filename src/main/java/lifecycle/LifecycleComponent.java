package lifecycle;

/** A component that can be started and stopped. */
public interface LifecycleComponent {

    boolean isStarted();

    void start();

    void stop();
}
