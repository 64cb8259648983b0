/*
 * Wraps a provider so that its delegate's result is computed once and then returned to every later
 * caller. get() uses double-checked locking on the volatile instance field, with UNINITIALIZED
 * marking "not yet computed". After a successful computation the delegate reference is dropped. If
 * the same thread calls get() again while the delegate is still running, and that call yields a
 * different object, checkScopedResult throws.
 */
package app.inject;

import app.provider.Provider;

import java.util.Objects;

/**
 * Simple decorator that ensures that single instance gets created per scope.
 *
 * @param <T> instance type
 */
public final class ScopedProvider<T> implements Provider<T> {

    /**
     * Sentinel object that no delegate can return, so a null result is still cached and not
     * recomputed.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Provider<T> delegate;
    public volatile Object instance = UNINITIALIZED;

    /**
     * A provider that is already a ScopedProvider is returned as it is, so wrapping twice adds no
     * second layer; a null delegate fails at once with NullPointerException.
     */
    public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
        Objects.requireNonNull(delegate);
        return delegate instanceof ScopedProvider
                ? delegate
                : new ScopedProvider<T>(delegate);
    }

    /**
     * previous holds whatever instance contained after the delegate ran; anything other than the
     * sentinel means a nested get() already stored a value, and it must be the same object as
     * current.
     */
    public static Object checkScopedResult(Object previous, Object current) {
        final boolean hasCurrent = previous != UNINITIALIZED;
        if (hasCurrent && previous != current) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning "
                    + "different results: " + previous + " & " + current + ". "
                    + "This is likely due to a circular dependency.");
        }

        return current;
    }

    public ScopedProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Reading the volatile field once into a local lets the common, already-initialized path
        // return without taking the lock.
        Object currentInstance = instance;
        if (currentInstance == UNINITIALIZED) {
            synchronized (this) {
                // Re-checking under the lock stops two threads that both saw the sentinel from
                // each running the delegate.
                currentInstance = instance;
                if (currentInstance == UNINITIALIZED) {
                    currentInstance = delegate.get();
                    // instance is read again here, not taken from the local, because a reentrant
                    // get() on this thread (the monitor is reentrant) may have stored a value
                    // while delegate.get() ran.
                    instance = checkScopedResult(instance, currentInstance);
                    // Reached only after a successful delegate call; if delegate.get() throws, the
                    // delegate is kept and instance stays at the sentinel, so a later get() tries
                    // again.
                    delegate = null;
                }
            }
        }
        return (T) currentInstance;
    }
}
