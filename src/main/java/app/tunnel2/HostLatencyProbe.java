/*
 * Times a TCP connect to one host and port as a Callable task: a connect that succeeds within 550
 * ms yields a kotlin.Pair of elapsed milliseconds and the host, and any failure yields null.
 */
package app.tunnel2;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Times a TCP connect to host:port; yields (milliseconds, host), or null when it fails. */
public final class HostLatencyProbe implements Callable {
    public final String targetHost;
    public final int targetPort;

    public HostLatencyProbe(String host, int port) {
        this.targetHost = host;
        this.targetPort = port;
    }

    @Override
    public final Object call() {
        long startTime = System.nanoTime();
        Socket socket;
        try {
            socket = new Socket();
        } catch (Exception e) {
            return null;
        }
        try {
            try {
                socket.setTcpNoDelay(true);
                // The connect timeout is 550 ms, so a slower, refused or unresolvable connect
                // throws and ends in the null below.
                socket.connect(new InetSocketAddress(targetHost, targetPort), 550);
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(socket, th);
                throw th;
            }
            // The socket is closed before the clock is read, so closing counts in the time;
            // 42,000,000 ns elapsed gives 42 ms.
            kotlin.io.CloseableKt.closeFinally(socket, null);
            // Elapsed milliseconds paired with the probed host.
            return new kotlin.Pair((System.nanoTime() - startTime) / 1000000L, targetHost);
        } catch (Exception e) {
            return null;
        }
    }
}
