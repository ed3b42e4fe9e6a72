/*
 * Relays bytes from a WebSocket back to one local client socket and tracks the relay's lifecycle
 * through state shared with the code that opened it. onOpen sets ready and counts down readyLatch,
 * while onFailure counts the latch down without setting ready, so a caller waiting on the latch
 * can read ready to tell success from failure. Every close or failure path sets closed, removes
 * the WebSocket from the owner's activeRelays set and closes the client socket.
 */
package app.tunnel2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class ClientRelayListener extends WebSocketListener {
    public final ProxyServer owner;
    public final AtomicBoolean ready;
    public final CountDownLatch readyLatch;
    public final AtomicBoolean closed;
    public final OutputStream out;
    public final Socket socket;
    public final String host;
    public final int port;
    public final boolean https;

    public ClientRelayListener(ProxyServer owner, AtomicBoolean ready, CountDownLatch readyLatch,
                               AtomicBoolean closed, OutputStream out, Socket socket,
                               String host, int port, boolean https) {
        this.owner = owner;
        this.ready = ready;
        this.readyLatch = readyLatch;
        this.closed = closed;
        this.out = out;
        this.socket = socket;
        this.host = host;
        this.port = port;
        this.https = https;
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String text) {
        closed.set(true);
        owner.activeRelays.remove(webSocket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        closed.set(true);
        owner.activeRelays.remove(webSocket);
        // Echoes the peer's close code and reason to complete the closing handshake before the
        // local socket is closed.
        webSocket.close(code, reason);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        closed.set(true);
        owner.activeRelays.remove(webSocket);

        // Shield engellemesini algıla (403 Forbidden = shield blocked)
        if (owner.shieldEnabled && response != null && response.code() == 403) {
            VpnStats.recordShieldEvent(
                    host,
                    port,
                    https ? "HTTPS" : "HTTP"
            );
        }

        readyLatch.countDown();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        // Frames that arrive after any path has set closed are dropped instead of being written to
        // a closed stream.
        if (closed.get()) return;
        try {
            byte[] payload = bytes.toByteArray();
            out.write(payload);
            out.flush();
            VpnStats.addRxBytes(payload.length);
        } catch (IOException e) {
            // A failed write means the local client is gone, so the flag is set, the socket is
            // closed and the relay is shut down with the normal code 1000.
            closed.set(true);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            webSocket.close(1000, "Client socket closed");
        }
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        // Registered only on open; every close and failure handler removes it again.
        owner.activeRelays.add(webSocket);
        ready.set(true);
        readyLatch.countDown();
    }
}
