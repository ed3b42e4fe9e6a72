package app.tunnel2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Açılmayı bekleyen bir mux akışı: açılış sonucu için latch, gelen veri için kuyruk.
 * Kuyruğa boş dizi konması akışın kapandığını bildirir.
 */
public final class PendingOpen {

    /**
     * latch is released once the open outcome is known. Before that, opened or reason is set, and
     * a reason of "shield_blocked" turns into ShieldBlocked.
     */
    public final CountDownLatch latch;
    public final LinkedBlockingQueue<byte[]> queue;
    public volatile boolean opened;
    public volatile String reason;

    public PendingOpen(CountDownLatch latch, LinkedBlockingQueue<byte[]> queue) {
        this.latch = latch;
        this.queue = queue;
    }
}
