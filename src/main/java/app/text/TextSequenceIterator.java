package app.text;

import java.util.Iterator;

/** A fresh iterator over a TextSequence; it hands on to the sequence's own iterator. */
public final class TextSequenceIterator implements Iterator {
    private final Iterator iterator;

    public TextSequenceIterator(TextSequence textSequence) {
        this.iterator = textSequence.iterator();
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
