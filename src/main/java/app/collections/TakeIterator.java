package app.collections;

import java.util.Iterator;

import app.iter.TakeIterable;
import kotlin.sequences.SequencesKt;

/** Iterates at most limit elements of a TakeIterable's source; it hands on to kotlin.sequences. */
public final class TakeIterator implements Iterator {
    private final Iterator iterator;

    public TakeIterator(TakeIterable takeIterable) {
        this.iterator = SequencesKt.take(takeIterable.source, takeIterable.limit).iterator();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public Object next() {
        return this.iterator.next();
    }
}
