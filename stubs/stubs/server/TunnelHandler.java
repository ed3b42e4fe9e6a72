/*
 * Stand-in for the relay server's /tunnel endpoint: a WebSocket upgrade (key checked, 401 for a
 * wrong key) that opens a real TCP connection to ?host=&port= and relays bytes both ways as binary
 * frames. With the X-Bpdies-Shield: 1 header, hosts in shieldBlocked are refused with 403.
 * StandInServer.hostAliases lets a test send the app's traffic for an outside address (the TUN
 * path skips 127.x) to a server on 127.0.0.1.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public final class TunnelHandler implements StandInServer.Handler {

    private final StandInServer server;
    /** Hosts the shield refuses (shared with MuxHandler). */
    public static final Set<String> shieldBlocked = ConcurrentHashMap.newKeySet();

    public TunnelHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public MockResponse handle(RecordedRequest request) {
        if (!server.authorized(request)) return StandInServer.unauthorized();
        HttpUrl url = request.getRequestUrl();
        String host = url == null ? null : url.queryParameter("host");
        int port;
        try {
            port = Integer.parseInt(url == null ? "" : url.queryParameter("port"));
        } catch (NumberFormatException e) {
            return StandInServer.json(400, "{\"error\":\"bad port\"}");
        }
        if (host == null || host.isEmpty() || port < 1 || port > 65535) {
            return StandInServer.json(400, "{\"error\":\"bad target\"}");
        }
        if ("1".equals(request.getHeader("X-Bpdies-Shield")) && shieldBlocked.contains(host.toLowerCase())) {
            return StandInServer.json(403, "{\"error\":\"shield_blocked\"}");
        }
        Socket upstream = new Socket();
        try {
            upstream.connect(new InetSocketAddress(server.target(host), server.portAliases.getOrDefault(port, port)), 10000);
        } catch (IOException e) {
            closeQuietly(upstream);
            return StandInServer.json(502, "{\"error\":\"connect_failed\"}");
        }
        return new MockResponse().withWebSocketUpgrade(new Relay(upstream));
    }

    static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** One WebSocket bridged to one TCP connection. */
    static final class Relay extends WebSocketListener {
        final Socket upstream;

        Relay(Socket upstream) {
            this.upstream = upstream;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[16384];
                try {
                    InputStream in = upstream.getInputStream();
                    int n;
                    while ((n = in.read(buf)) != -1) webSocket.send(ByteString.of(buf, 0, n));
                } catch (IOException ignored) {
                }
                closeQuietly(upstream);
                webSocket.close(1000, "upstream closed");
            }, "standin-tunnel");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            try {
                upstream.getOutputStream().write(bytes.toByteArray());
            } catch (IOException e) {
                closeQuietly(upstream);
                webSocket.close(1000, "upstream write failed");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closeQuietly(upstream);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closeQuietly(upstream);
        }
    }
}
