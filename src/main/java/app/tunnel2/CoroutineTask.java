package app.tunnel2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** A two-argument suspend lambda (scope, continuation) run by launch/async. */
public abstract class CoroutineTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public CoroutineTask(Continuation continuation) {
        super(2, continuation);
    }
}
