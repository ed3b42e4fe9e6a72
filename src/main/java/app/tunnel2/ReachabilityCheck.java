package app.tunnel2;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class ReachabilityCheck extends U0.g_2 implements a1.p_2 {
    public Object scope;
    public final VlessConfig $server;

    public ReachabilityCheck(VlessConfig vlessConfig, S0.d completion) {
        super(completion);
        this.$server = vlessConfig;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        i1.s_2 coroutineScope = (i1.s_2) scope;
        return ((ReachabilityCheck) j((S0.d) completion, coroutineScope)).m(P0.i.a);
    }

    @Override
    public final S0.d j(S0.d completion, Object value) {
        // Each run gets a fresh instance carrying the same server and the given scope.
        ReachabilityCheck reachabilityCheck = new ReachabilityCheck($server, completion);
        reachabilityCheck.scope = value;
        return reachabilityCheck;
    }

    @Override
    public final Object m(Object $result) {
        y1.d.m0($result);
        i1.s_2 scope = (i1.s_2) this.scope;
        VlessConfig vlessConfig = $server;
        // Holds the unit value on success, or the wrapped failure.
        Object result;
        try {
            Socket socket = new Socket();
            try {
                // The connect is capped at 5000 ms, so an unreachable server fails here instead of
                // blocking.
                socket.connect(new InetSocketAddress(vlessConfig.address, vlessConfig.port), 5000);
            } catch (Throwable th) {
                y1.d.j(socket, th);
                // Rethrowing hands the failure to the outer catch, so every connect error becomes
                // the result instead of escaping.
                throw th;
            }
            y1.d.j(socket, null);
            result = P0.i.a;
        } catch (Throwable th) {
            result = y1.d.o(th);
        }
        return new P0.e_2(result);
    }
}
