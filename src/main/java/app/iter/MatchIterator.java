package app.iter;

import java.util.Iterator;

/** An iterator over an Iterable (the matches of a MatchSequence). */
public final class MatchIterator implements Iterator {
    private final Iterator iterator;

    public MatchIterator(Iterable iterable) {
        this.iterator = iterable.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
