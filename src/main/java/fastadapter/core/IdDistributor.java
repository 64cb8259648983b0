package fastadapter.core;

import app.resources.IIdentifiable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * a helper implementation of the `{@link AbstractItemAdapter}` to help with the item id distribution
 */
public class IdDistributor<Identifiable extends IIdentifiable> extends AbstractItemAdapter<Identifiable> {
    /**
     * Starts at -2 and is decremented before use, so ids run -3, -4, and so on. This never
     * produces -1, the "no id yet" value.
     */
    public final AtomicLong counter = new AtomicLong(-2L);

    @Override
    public long nextId(Identifiable identifiable) {
        // AtomicLong gives each concurrent caller a distinct id.
        return counter.decrementAndGet();
    }
}
