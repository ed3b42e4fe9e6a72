package app.iter;

import kotlin.sequences.Sequence;
import java.util.Iterator;

import kotlin.jvm.internal.FunctionBase;

import kotlin.jvm.functions.Function1;

public final class MappingIterable implements Sequence {
    public final FunctionBase mapper;
    public final Sequence source;

    public MappingIterable(Sequence sequence, Function1 transform) {
        this.source = sequence;
        // The transform is stored as a FunctionBase and cast back to Function1 each time an
        // element is mapped.
        this.mapper = (FunctionBase) transform;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
