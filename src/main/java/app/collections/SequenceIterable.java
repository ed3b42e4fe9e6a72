package app.collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** A kotlin Sequence as an Iterable. */
public final class SequenceIterable implements Iterable {
    private final Sequence sequence;

    public SequenceIterable(Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
