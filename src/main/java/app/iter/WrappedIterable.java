package app.iter;

import java.util.Iterator;

import app.text.TextSequence;
import app.text.TextSequenceIterator;

public final class WrappedIterable implements Iterable {
    public final TextSequence source;

    public WrappedIterable(TextSequence textSequence) {
        this.source = textSequence;
    }

    /**
     * Every call starts a fresh iterator over the same text sequence.
     */
    @Override // java.lang.Iterable
    public final Iterator iterator() {
        TextSequence textSequence = this.source;
        return new TextSequenceIterator(textSequence);
    }
}
