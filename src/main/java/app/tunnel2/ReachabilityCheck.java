/*
 * Checks whether the server config's address and port accept a TCP connection within 5 seconds, as
 * a coroutine body run in a scope. invoke makes a fresh copy through create, which stores the
 * scope, then runs invokeSuspend. invokeSuspend closes the socket, returns the unit value on
 * success, and otherwise returns a kotlin.Result failure wrapping what was thrown.
 */
package app.tunnel2;

import java.net.InetSocketAddress;
import java.net.Socket;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ReachabilityCheck extends CoroutineTask implements Function2<Object, Object, Object> {
    public Object scope;
    public final VlessConfig server;

    public ReachabilityCheck(VlessConfig vlessConfig, Continuation completion) {
        super(completion);
        this.server = vlessConfig;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        // Each call works on a new instance, so the scope field belongs to that one invocation.
        return ((ReachabilityCheck) create(coroutineScope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ReachabilityCheck reachabilityCheck = new ReachabilityCheck(server, completion);
        reachabilityCheck.scope = value;
        return reachabilityCheck;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows if the resumed value is a failure; the unit value from invoke passes.
        ResultKt.throwOnFailure($result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        VlessConfig vlessConfig = server;
        // Holds the unit value on success, or the wrapped failure.
        Object result;
        try {
            Socket socket = new Socket();
            try {
                // The timeout is 5000 ms; a timeout, refusal or unresolvable address throws and
                // becomes the failure below.
                socket.connect(new InetSocketAddress(vlessConfig.address, vlessConfig.port), 5000);
            } catch (Throwable th) {
                CloseableKt.closeFinally(socket, th);
                throw th;
            }
            CloseableKt.closeFinally(socket, null);
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // The unboxed kotlin.Result: the unit value or the failure, for throwOnFailure.
        return result;
    }
}
