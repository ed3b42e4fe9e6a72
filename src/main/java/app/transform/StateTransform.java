package app.transform;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionBase;

/** A one-argument transform the decompiled code calls by apply; it is a kotlin Function1. */
public interface StateTransform extends Function1, FunctionBase {
    default Object apply(Object value) {
        return invoke(value);
    }

    @Override
    default int getArity() {
        return 1;
    }
}
