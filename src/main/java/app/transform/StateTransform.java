package app.transform;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionBase;

/** A one-argument state transform (a kotlin Function1): implementers give transform, callers use apply or invoke. */
public interface StateTransform extends Function1, FunctionBase {
    Object transform(Object value);

    @Override
    default Object invoke(Object value) {
        return transform(value);
    }

    default Object apply(Object value) {
        return invoke(value);
    }

    @Override
    default int getArity() {
        return 1;
    }
}
