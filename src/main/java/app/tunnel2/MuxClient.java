/*
 * Manages one multiplexed WebSocket session to the relay's /mux endpoint, opened lazily by
 * getSocket on first use. open reserves a stream id, registers a PendingOpen under it, and sends
 * an OPEN frame. It then waits on the latch and reads opened and reason from that record. On
 * success the caller gets a MuxStream that writes through this client's send and reads the
 * record's queue. failAllPending releases every waiter at once when the session is shut down.
 */
package app.tunnel2;

import common.MuxOpenResult;
import kotlin.collections.CollectionsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WS relay'e giden tek bir mux oturumu. Tek bir WebSocket üzerinden birden fazla
 * TCP akışını (stream) çoklar.
 *
 * Çerçeve: ilk byte tip (1=OPEN 4=DATA 5=CLOSE), ardından 4 byte akış kimliği ve yük.
 */
public final class MuxClient {

    public final String wsBaseUrl;
    public final String token;
    public final OkHttpClient httpClient;
    public final boolean shieldEnabled;
    /**
     * Once set, for example by MuxClientPool.closeAll, getSocket stops connecting, open fails fast
     * and send refuses frames.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Read without the lock by getSocket and send; cleared under the lock by closeAll and by
     * getSocket's failure path.
     */
    public volatile WebSocket webSocket;
    public final Object lock = new Object();
    /**
     * Stream ids start at 1 and advance on every open call that reaches this point, including ones
     * that later fail.
     */
    public final AtomicInteger nextId = new AtomicInteger(1);
    // akış kimliği → açılışı bekleyen kayıt
    public final ConcurrentHashMap<Integer, PendingOpen> pending = new ConcurrentHashMap<>();

    public MuxClient(String wsBaseUrl, String token, OkHttpClient httpClient, boolean shieldEnabled) {
        this.wsBaseUrl = wsBaseUrl;
        this.token = token;
        this.httpClient = httpClient;
        this.shieldEnabled = shieldEnabled;
    }

    public WebSocket getSocket() {
        // Kilitsiz ilk okuma; alan volatile olduğu için başka iş parçacığının yazdığı değer görünür.
        WebSocket s = webSocket;
        if (s != null) return s;
        // The lock lets only one thread at a time try to create the socket; the second null check
        // returns a socket another thread set while this one waited.
        synchronized (lock) {
            s = webSocket;
            if (s != null) return s;
            if (stopped.get()) return null;
            // Açılışı en fazla 10 sn bekle; olmazsa yarım kalan bağlantıyı iptal et.
            CountDownLatch open = new CountDownLatch(1);
            AtomicBoolean opened = new AtomicBoolean(false);
            Request.Builder muxRequest = new Request.Builder();
            muxRequest.url(wsBaseUrl + "/mux");
            muxRequest.header("Authorization", "Bearer " + token);
            if (shieldEnabled) muxRequest.header("X-Bpdies-Shield", "1");
            Request req = muxRequest.build();
            // The listener receives opened and the latch. Success here requires both that the
            // latch is released within 10 seconds and that opened is true.
            WebSocket created = httpClient.newWebSocket(req, new MuxSessionListener(this, opened, open));
            boolean ok = false;
            // An interrupt is treated like a timeout: ok stays false and the new socket is
            // cancelled.
            try { ok = open.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignore) { }
            if (!ok || !opened.get()) {
                try { created.cancel(); } catch (Exception ignore) { }
                // this.webSocket hâlâ bunu gösteriyorsa temizle; sızmış bir handle kalmasın.
                if (webSocket == created) webSocket = null;
                return null;
            }
            return created;
        }
    }

    /**
     * Iterates a copy of the key set while removing entries. A null from remove means another
     * thread already took that waiter, so each waiter is signalled at most once here. reason is
     * set before the latch is released so open reads it after waking. EMPTY is queued so a stream
     * reader sees the end of the stream.
     */
    public void failAllPending(String reason) {
        for (Object key : CollectionsKt.toList(pending.keySet())) {
            int id = ((Number) key).intValue();
            PendingOpen waiter = pending.remove(id);
            if (waiter != null) {
                waiter.reason = reason;
                waiter.latch.countDown();
                waiter.queue.offer(MuxClientPool.EMPTY);
            }
        }
    }

    /**
     * Mux akışını açmaya çalışır. Başarıda {@link OpenedStream} döner.
     * Başarısızlık durumunda {@link ShieldBlocked} veya {@link OpenFailed} döner.
     */
    public MuxOpenResult open(String host, int port) {
        if (stopped.get()) return new OpenFailed("stopped");
        if (getSocket() == null) return new OpenFailed("connect_failed");
        int id = nextId.getAndIncrement();
        CountDownLatch latch = new CountDownLatch(1);
        LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        PendingOpen waiter = new PendingOpen(latch, queue);
        pending.put(id, waiter);
        // OPEN(1): [1][ID(4)][PORT hi][PORT lo][host baytları]
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        // Example: port 25565 is 0x63DD, giving payload bytes 0x63 and 0xDD. Host "a" adds one
        // byte, so the payload is 3 bytes and the frame is 8.
        byte[] payload = new byte[2 + hostBytes.length];
        payload[0] = (byte) ((port >>> 8) & 0xff);
        payload[1] = (byte) (port & 0xff);
        System.arraycopy(hostBytes, 0, payload, 2, hostBytes.length);
        byte[] frame = buildFrame((byte) 1, id, payload, 0, payload.length);
        // The pending entry is removed on a failed send so no waiter is left behind for a frame
        // that never went out.
        if (!send(frame)) {
            pending.remove(id);
            return new OpenFailed("send_failed");
        }
        boolean ok = false;
        try { ok = latch.await(12, TimeUnit.SECONDS); } catch (InterruptedException ignore) { }
        if (!ok || !waiter.opened || stopped.get()) {
            // Açılış başarısız ya da zaman aşımı: bekleyen kaydı kaldır.
            pending.remove(id);
            String r = waiter.reason;
            // A CLOSE frame goes out only when the latch was released without a reason: the stream
            // did not open, or the client was stopped. After a timeout nothing is sent.
            if (ok && r == null) send(buildFrame((byte) 5, id, null, 0, 0));
            // Reason "shield_blocked" maps to the shared ShieldBlocked instance. Any other reason
            // becomes OpenFailed with that text, and a timeout with no reason becomes
            // OpenFailed("open_timeout").
            return r != null && r.equals("shield_blocked") ? ShieldBlocked.INSTANCE : new OpenFailed(r != null ? r : "open_timeout");
        }
        return new OpenedStream(new MuxStream(id, this, queue));
    }

    /**
     * Returns false without sending when there is no socket, the client is stopped, the
     * back-pressure sleep is interrupted, or WebSocket.send rejects the frame or throws.
     */
    public boolean send(byte[] frame) {
        WebSocket s = webSocket;
        if (s == null) return false;
        // Geri basınç: gönderim kuyruğu 4 MB'ı aşarsa boşalana ya da durdurulana kadar bekle.
        while (true) {
            long queued;
            synchronized (s) {
                queued = s.queueSize();
            }
            if (queued <= 4 * 1024 * 1024 || stopped.get()) break;
            try { Thread.sleep(1); } catch (InterruptedException e) { return false; }
        }
        if (stopped.get()) return false;
        try { return s.send(ByteString.of(frame, 0, frame.length)); } catch (Exception e) { return false; }
    }

    /**
     * The layout is the type byte, then the stream id as 4 big-endian bytes (ByteBuffer's default
     * order), then len payload bytes starting at off. Example: type 5, id 7, no payload gives the
     * 5 bytes 05 00 00 00 07.
     */
    public static byte[] buildFrame(byte type, int streamId, byte[] payload, int off, int len) {
        byte[] f = new byte[5 + len];
        f[0] = type;
        ByteBuffer.wrap(f, 1, 4).putInt(streamId);
        if (payload != null && len > 0) System.arraycopy(payload, off, f, 5, len);
        return f;
    }
}
