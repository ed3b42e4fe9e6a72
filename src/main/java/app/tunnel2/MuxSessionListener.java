/*
 * Receives events for the WebSocket a MuxClient carries many streams over, and routes binary
 * frames to the PendingOpen waiter registered under each stream id in the client's pending map.
 * Opening stores the socket on the client and releases the connect latch; closing, closed and
 * failure clear the client's socket only if it is still this one, then fail every pending stream.
 * Frames accept or reject an open, carry stream data into the waiter's queue, or end a stream.
 */
package app.tunnel2;

import java.nio.charset.StandardCharsets;
import kotlin.collections.ArraysKt;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MuxSessionListener extends WebSocketListener {

    public final MuxClient client;
    public final AtomicBoolean ready;

    public final CountDownLatch connectedLatch;

    public MuxSessionListener(MuxClient client, AtomicBoolean opened, CountDownLatch connectedLatch) {
        this.client = client;
        this.ready = opened;
        this.connectedLatch = connectedLatch;
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        // The identity check stops a late event from an old socket clearing a newer socket the
        // client has already switched to.
        if (this.client.webSocket == webSocket) {
            this.client.webSocket = null;
        }
        this.client.failAllPending("Mux kapandı");
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close with the same code and reason to complete the close handshake.
        webSocket.close(code, reason);
        if (this.client.webSocket == webSocket) {
            this.client.webSocket = null;
        }
        this.client.failAllPending("Mux kapanıyor");
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable exc, Response response) {
        if (this.client.webSocket == webSocket) {
            this.client.webSocket = null;
        }
        // Releases a thread waiting to connect when the connection fails before opening; ready is
        // not set here, which tells that thread the connect did not succeed.
        this.connectedLatch.countDown();
        String message = exc.getMessage();
        client.failAllPending(message == null ? "Mux bağlantı hatası" : message);
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString byteStringMessage) {
        // Frame: opcode byte, big-endian 4-byte stream id, then payload.
        byte[] bytes = byteStringMessage.toByteArray();
        // Anything shorter than the 5-byte header is dropped.
        if (bytes.length < 5) {
            return;
        }
        int op = bytes[0];
        // Masking with 255 stops bytes above 0x7F from sign-extending; for example header bytes
        // 0,0,1,2 give stream id 258.
        int sid = ((bytes[1] & 255) << 24) | ((bytes[2] & 255) << 16) | ((bytes[3] & 255) << 8) | (bytes[4] & 255);
        PendingOpen waiter = this.client.pending.get(sid);
        // Opcode 2 accepts an open; the waiter stays in the pending map because later data frames
        // for the stream are found there.
        if (op == 2) {
            if (waiter != null) {
                waiter.opened = true;
                waiter.latch.countDown();
                return;
            }
            return;
        }
        if (op == 3) {
            if (waiter != null) {
                waiter.opened = false;
                // Opcode 3 rejects an open: any bytes after the header are read as a UTF-8 reason,
                // otherwise "open_err", and the waiter is removed since the stream will carry no
                // data.
                waiter.reason = bytes.length > 5 ? new String(bytes, 5, bytes.length - 5, StandardCharsets.UTF_8) : "open_err";
                waiter.latch.countDown();
                this.client.pending.remove(Integer.valueOf(sid));
                return;
            }
            return;
        }
        if (op == 4) {
            // Opcode 4 queues a copy of the payload; empty payloads and ids with no waiter are
            // discarded.
            if (waiter != null && bytes.length > 5) {
                waiter.queue.offer(ArraysKt.copyOfRange(bytes, 5, bytes.length));
                return;
            }
            return;
        }
        if (op == 5) {
            // Opcode 5 removes the waiter, releases its latch in case an open is still waiting,
            // and queues MuxClientPool.EMPTY so the queue's reader gets a final item.
            PendingOpen closing = this.client.pending.remove(Integer.valueOf(sid));
            if (closing != null) {
                closing.latch.countDown();
                closing.queue.offer(MuxClientPool.EMPTY);
            }
        }
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        // The socket is stored before the latch is released, so a thread woken by the latch sees
        // it set.
        this.client.webSocket = webSocket;
        this.ready.set(true);
        this.connectedLatch.countDown();
    }
}
