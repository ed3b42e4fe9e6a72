package app.iter;

import app.collections.TakeIterator;

import java.util.Iterator;

/**
 * Yields at most limit elements of source. A negative count is rejected with
 * IllegalArgumentException after both fields are set.
 */
public final class TakeIterable implements SourceIterable {
    public final SourceIterable source;
    public final int limit;

    public TakeIterable(SourceIterable sourceIterable, int count) {
        this.source = sourceIterable;
        this.limit = count;
        if (count < 0) {
            String message = "count must be non-negative, but was " + this.limit + ".";
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public final Iterator iterator() {
        return new TakeIterator(this);
    }
}
