package app.provider;

/**
 * Supplies an instance of T on demand (the javax.inject form, used by app.inject.ScopedProvider).
 */
public interface Provider<T> {

    T get();
}
