package app.tunnel2;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

public final class LatencyProbe2 implements Callable {
    public final String $host;
    public final int $port;

    public LatencyProbe2(String host, int port) {
        this.$host = host;
        this.$port = port;
    }

    @Override
    public final Object call() {
        String host = $host;
        int port = $port;
        // Timing starts before the socket is created, so the delay covers setup as well as the
        // connect.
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
                // Hosts slower than 550 ms count as unreachable and yield null.
                socket.connect(new InetSocketAddress(host, port), 550);
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(socket, th);
                throw th;
            }
            kotlin.io.CloseableKt.closeFinally(socket, null);
            // Elapsed milliseconds paired with the probed host.
            return new kotlin.Pair((System.nanoTime() - startTime) / 1000000L, host);
        } catch (Exception e) {
            return null;
        }
    }
}
