package app.iter;

import java.util.Iterator;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class MappingIterable implements Sequence {
    public final Function mapper;
    public final Sequence source;

    public MappingIterable(Sequence sourceIterable, Function1 stateTransform) {
        this.source = sourceIterable;
        // The transform is stored as a Function and cast back to Function1 each time an
        // element is mapped.
        this.mapper = (Function) stateTransform;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
