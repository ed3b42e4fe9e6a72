package app.iter;

import java.util.Iterator;

import kotlin.jvm.internal.FunctionBase;

import app.transform.StateTransform;

public final class MappingIterable implements SourceIterable {
    public final FunctionBase mapper;
    public final SourceIterable source;

    public MappingIterable(SourceIterable sourceIterable, StateTransform stateTransform) {
        this.source = sourceIterable;
        // The transform is stored as a FunctionBase and cast back to StateTransform each time an
        // element is mapped.
        this.mapper = (FunctionBase) stateTransform;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
