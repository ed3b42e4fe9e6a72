package app.tunnel2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** A two-argument suspend lambda (scope, continuation) run by launch/async. */
public abstract class CoroutineTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public CoroutineTask(Continuation continuation) {
        super(2, continuation);
    }

    /** Runs a fresh copy of the task made by create; the tasks here finish without suspending. */
    @Override
    public Object invoke(Object scope, Object continuation) {
        CoroutineTask task = (CoroutineTask) (Object) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }
}
