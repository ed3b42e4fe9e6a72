/*
 * Lazily maps a MappingIterable's source: each next() pulls one source element and passes it
 * through the owner's mapper, while hasNext simply delegates to the source iterator.
 */
package app.iter;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

public final class MappingIterator implements Iterator {
    public final Iterator iterator;
    public final MappingIterable owner;

    public MappingIterator(MappingIterable mappingIterable) {
        this.owner = mappingIterable;
        this.iterator = this.owner.source.iterator();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        // The mapper runs on every call and nothing is cached, so each element is mapped exactly
        // once per pass.
        return ((Function1) this.owner.mapper).invoke(this.iterator.next());
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
