/*
 * Builds a fixed set of MuxClient sessions that share one URL, token, HTTP client and shield flag,
 * and shuts them all down together. The requested size is clamped, so 0 gives one client and 8
 * gives four.
 */
package app.tunnel2;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import okhttp3.WebSocket;

/**
 * Aynı relay'e açılan {@link MuxClient}'ların havuzu (1 ile 4 arası istemci).
 */
public final class MuxClientPool {

    /** Akış kuyruğuna konan kapanış işareti. */
    public static final byte[] EMPTY = new byte[0];

    public final String wsBaseUrl;
    public final String token;
    public final OkHttpClient httpClient;
    public final boolean shieldEnabled;

    public final ArrayList<MuxClient> clients;
    public final java.util.concurrent.atomic.AtomicInteger rrIndex = new java.util.concurrent.atomic.AtomicInteger(0);

    public MuxClientPool(String wsBaseUrl, String token, OkHttpClient httpClient, int size, boolean shieldEnabled) {
        Intrinsics.checkNotNullParameter(wsBaseUrl, "wsBaseUrl");
        Intrinsics.checkNotNullParameter(token, "token");
        this.wsBaseUrl = wsBaseUrl;
        this.token = token;
        this.httpClient = httpClient;
        this.shieldEnabled = shieldEnabled;
        int n = RangesKt.coerceIn(size, 1, 4);
        ArrayList<MuxClient> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(new MuxClient(this.wsBaseUrl, this.token, this.httpClient, this.shieldEnabled));
        this.clients = list;
    }

    /** Tüm istemcileri kapat. İdempotent. */
    public void closeAll() {
        for (MuxClient c : clients) {
            // stopped is set before taking the lock, so a getSocket call that acquires the lock
            // afterwards sees it and returns null instead of opening a new socket.
            c.stopped.set(true);
            synchronized (c.lock) {
                try {
                    WebSocket s = c.webSocket;
                    // Close code 1000 is a normal closure; if close throws, the catch cancels the
                    // socket instead.
                    if (s != null) s.close(1000, "Client stopped");
                } catch (Exception e) {
                    // Düzgün kapanmazsa bağlantıyı iptal et.
                    WebSocket s = c.webSocket;
                    if (s != null) s.cancel();
                }
                // Cleared under the same lock getSocket uses, so no thread observes a half-closed
                // socket through that path.
                c.webSocket = null;
            }
            // Runs after the socket is dropped. Any open call waiting on a latch wakes up and
            // returns OpenFailed with this reason, and readers get EMPTY.
            c.failAllPending("Mux kapatıldı");
        }
    }
}
