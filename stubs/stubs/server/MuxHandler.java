/*
 * Stand-in for the relay server's /mux endpoint: one WebSocket (key checked, 401 for a wrong key)
 * carrying many TCP streams. Frame: 1 byte type, 4 bytes big-endian stream id, payload.
 * 1 OPEN (port hi, port lo, host in UTF-8), 2 OPEN_OK, 3 OPEN_ERR (UTF-8 reason), 4 DATA, 5 CLOSE.
 * Each OPEN makes a real TCP connection to host:port; hosts in the /tunnel handler's
 * shieldBlocked list get OPEN_ERR "shield_blocked" when the X-Bpdies-Shield: 1 header was sent.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public final class MuxHandler implements StandInServer.Handler {

    public static final byte OPEN = 1, OPEN_OK = 2, OPEN_ERR = 3, DATA = 4, CLOSE = 5;

    private final StandInServer server;
    public MuxHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public MockResponse handle(RecordedRequest request) {
        if (!server.authorized(request)) return StandInServer.unauthorized();
        boolean shield = "1".equals(request.getHeader("X-Bpdies-Shield"));
        return new MockResponse().withWebSocketUpgrade(new Session(shield));
    }

    static byte[] frame(byte type, int id, byte[] payload, int off, int len) {
        byte[] f = new byte[5 + len];
        f[0] = type;
        ByteBuffer.wrap(f, 1, 4).putInt(id);
        if (len > 0) System.arraycopy(payload, off, f, 5, len);
        return f;
    }

    static void send(WebSocket ws, byte type, int id, byte[] payload, int off, int len) {
        ws.send(ByteString.of(frame(type, id, payload, off, len)));
    }

    final class Session extends WebSocketListener {
        final boolean shield;
        final Map<Integer, Socket> streams = new ConcurrentHashMap<>();

        Session(boolean shield) {
            this.shield = shield;
        }

        @Override
        public void onMessage(WebSocket ws, ByteString message) {
            byte[] b = message.toByteArray();
            if (b.length < 5) return;
            int id = ByteBuffer.wrap(b, 1, 4).getInt();
            switch (b[0]) {
                case OPEN: {
                    if (b.length < 7) return;
                    int port = ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
                    String host = new String(b, 7, b.length - 7, StandardCharsets.UTF_8);
                    Thread t = new Thread(() -> open(ws, id, host, port), "standin-mux-" + id);
                    t.setDaemon(true);
                    t.start();
                    return;
                }
                case DATA: {
                    Socket s = streams.get(id);
                    if (s == null) return;
                    try {
                        s.getOutputStream().write(b, 5, b.length - 5);
                    } catch (IOException e) {
                        close(ws, id, true);
                    }
                    return;
                }
                case CLOSE:
                    close(ws, id, false);
                    return;
                default:
            }
        }

        void open(WebSocket ws, int id, String host, int port) {
            if (shield && TunnelHandler.shieldBlocked.contains(host.toLowerCase())) {
                byte[] r = "shield_blocked".getBytes(StandardCharsets.UTF_8);
                send(ws, OPEN_ERR, id, r, 0, r.length);
                return;
            }
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(server.target(host), port), 10000);
            } catch (IOException e) {
                TunnelHandler.closeQuietly(s);
                byte[] r = "connect_failed".getBytes(StandardCharsets.UTF_8);
                send(ws, OPEN_ERR, id, r, 0, r.length);
                return;
            }
            streams.put(id, s);
            send(ws, OPEN_OK, id, null, 0, 0);
            byte[] buf = new byte[16384];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buf)) != -1) send(ws, DATA, id, buf, 0, n);
            } catch (IOException ignored) {
            }
            close(ws, id, true);
        }

        void close(WebSocket ws, int id, boolean tellClient) {
            Socket s = streams.remove(id);
            if (s == null) return;
            TunnelHandler.closeQuietly(s);
            if (tellClient) send(ws, CLOSE, id, null, 0, 0);
        }

        void closeAll() {
            for (Socket s : streams.values()) TunnelHandler.closeQuietly(s);
            streams.clear();
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            closeAll();
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            closeAll();
        }
    }
}
