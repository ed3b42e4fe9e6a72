/*
 * A handle for one opened stream. Outgoing bytes become DATA frames sent through the owning
 * MuxClient. Incoming data is read from recvQueue, where EMPTY marks the end.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mux üzerinden açılmış tek bir TCP benzeri akış; {@code write()} ile veri gönderir,
 * {@code close()} ile kapatır.
 */
public final class MuxStream {

    public final int id;
    public final MuxClient owner;
    public final LinkedBlockingQueue<byte[]> recvQueue;
    public final AtomicBoolean closed = new AtomicBoolean(false);

    public MuxStream(int id, MuxClient owner, LinkedBlockingQueue<byte[]> queue) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        this.id = id;
        this.owner = owner;
        this.recvQueue = queue;
    }

    public boolean write(byte[] data, int off, int len) {
        Intrinsics.checkNotNullParameter(data, "data");
        // A zero or negative length sends nothing and returns true while the stream is open. After
        // close, write returns false without sending.
        if (closed.get() || len <= 0) return !closed.get();
        return owner.send(MuxClient.buildFrame((byte) 4, id, data, off, len));
    }

    public void close() {
        // compareAndSet makes the body run once even when several threads call close; later calls
        // return immediately.
        if (!closed.compareAndSet(false, true)) return;
        owner.pending.remove(id);
        byte[] closeFrame = MuxClient.buildFrame((byte) 5, id, null, 0, 0);
        owner.send(closeFrame);
        // EMPTY wakes a reader blocked on recvQueue and tells it the stream has ended.
        recvQueue.offer(MuxClientPool.EMPTY);
    }
}
