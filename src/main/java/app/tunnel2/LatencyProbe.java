/*
 * Resolves a server link to a host and port and times one TCP connect to it, returning the elapsed
 * milliseconds or null. Links that the link parser accepts take their address and port from the
 * parsed config, and any other link is read as a URI. A parse failure, a missing or blank host, or
 * a failed connect all give null, so a caller cannot tell a malformed link from an unreachable
 * server.
 */
package app.tunnel2;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.Result.Failure;
import app.iter.XrayUtils;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** Measures the TCP connect time to a server link in milliseconds, or yields null. */
public final class LatencyProbe implements Callable {
    public final String serverLink;

    public LatencyProbe(String link, JsBridge bridge) {
        this.serverLink = link;
    }

    @Override
    public final Object call() {
        String link = this.serverLink;
        Pair target;
        // A parse exception is caught and wrapped as a Result failure, so the instanceof check
        // below turns it into a null return instead of a thrown exception.
        if (XrayUtils.isVlessLink(link)) {
            Object o;
            try {
                o = XrayUtils.parseVlessLink(link);
            } catch (Throwable th) {
                o = ResultKt.createFailure(th);
            }
            VlessConfig config = (VlessConfig) ((o instanceof Failure) ? null : o);
            if (config == null) {
                return null;
            }
            target = new Pair(config.address, config.port);
        } else {
            Object o;
            try {
                o = new URI(link);
            } catch (Throwable th) {
                o = ResultKt.createFailure(th);
            }
            URI uri = (URI) ((o instanceof Failure) ? null : o);
            if (uri == null) {
                return null;
            }
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            // A URI without an explicit port reports -1 and falls back to 443; for example, a URI
            // with no port probes 443 and one with port 8443 probes 8443.
            Integer uriPort = uri.getPort() > 0 ? uri.getPort() : 443;
            target = new Pair(host, uriPort);
        }
        String address = (String) target.getFirst();
        int port = ((Number) target.getSecond()).intValue();
        if (StringsKt.isBlank(address)) {
            return null;
        }
        // Timing starts before the socket is created, so socket setup counts toward the result,
        // and the connect gives up after 1800 ms.
        long connectStart = System.nanoTime();
        try {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address, port), 1800);
            } catch (Throwable th2) {
                try {
                    throw th2;
                } catch (Throwable th3) {
                    // The socket is closed on both paths, keeping the original exception on
                    // failure; the rethrown exception reaches the outer catch and becomes null.
                    CloseableKt.closeFinally(socket, th2);
                    throw th3;
                }
            }
            CloseableKt.closeFinally(socket, null);
            // Nanoseconds are cut down to whole milliseconds and raised to at least 1, so a fast
            // connect of 400000 ns gives 0, which is reported as 1.
            return RangesKt.coerceAtLeast((System.nanoTime() - connectStart) / 1000000, 1L);
        } catch (Exception e) {
            return null;
        }
    }
}
