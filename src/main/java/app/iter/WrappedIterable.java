package app.iter;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class WrappedIterable implements Iterable {
    public final Sequence source;

    public WrappedIterable(Sequence textSequence) {
        this.source = textSequence;
    }

    /**
     * Every call starts a fresh iterator over the same text sequence.
     */
    @Override // java.lang.Iterable
    public final Iterator iterator() {
        Sequence textSequence = this.source;
        return textSequence.iterator();
    }
}
