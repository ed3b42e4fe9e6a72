package app.iter;

import kotlin.sequences.Sequence;
import java.util.Iterator;

public final class WrappedIterable implements Iterable {
    public final Sequence source;

    public WrappedIterable(Sequence sequence) {
        this.source = sequence;
    }

    /**
     * Every call starts a fresh iterator over the same sequence.
     */
    @Override // java.lang.Iterable
    public final Iterator iterator() {
        Sequence sequence = this.source;
        return sequence.iterator();
    }
}
