/*
 * Limits a sequence to its first limit elements, checking the count once at construction and
 * building a fresh Kotlin take view on every iterator() call.
 */
package app.iter;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;

public final class TakeIterable implements Sequence {
    public final Sequence source;
    public final int limit;

    public TakeIterable(Sequence sequence, int count) {
        this.source = sequence;
        this.limit = count;
        // Zero is accepted and yields an empty iteration.
        if (count < 0) {
            String message = "count must be non-negative, but was " + this.limit + ".";
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public final Iterator iterator() {
        return SequencesKt.take(this.source, this.limit).iterator();
    }
}
