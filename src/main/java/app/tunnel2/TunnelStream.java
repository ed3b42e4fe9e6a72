package app.tunnel2;

import app.misc.CompatUtils;

import java.util.ArrayDeque;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.WebSocket;

/**
 * One TCP flow from the TUN interface, ended locally and carried over its own /tunnel WebSocket.
 * localSeq is our next sequence number, nextSeq the next byte expected from the client. Data that
 * arrives before the WebSocket opens waits in pending until ChatSocketListener flushes it.
 */
public final class TunnelStream {

    public final TunnelRelay relay;
    public final SessionKey key;
    public final Object lock = new Object();
    public long localSeq;
    public long nextSeq;
    public boolean finished;
    public boolean flushing;
    /** Set by the first close(), which gives back the connection counted when the SYN arrived. */
    public boolean closed;
    public volatile boolean awaitingAck;
    public volatile long lastActivityMs = System.currentTimeMillis();
    public final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    public volatile WebSocket socket;

    public TunnelStream(TunnelRelay relay, SessionKey key, long clientSeq) {
        this.relay = relay;
        this.key = key;
        this.localSeq = ThreadLocalRandom.current().nextInt() & 0xFFFFFFFFL;
        // The client's SYN takes one sequence number.
        this.nextSeq = (clientSeq + 1) & 0xFFFFFFFFL;
    }

    /** Writes a TCP segment to the client, as if sent by the flow's destination. */
    public void sendPacket(long seq, long ack, int flags, byte[] payload) {
        relay.writeToTun(CompatUtils.buildTcpPacket(key.destAddress, key.destPort, key.srcAddress, key.srcPort,
                seq, ack, flags, payload));
    }

    /** The relay side ended: FIN+ACK to the client once, then the session closes. */
    public static void sendFin(TunnelStream stream) {
        long seq;
        long ack;
        synchronized (stream.lock) {
            if (stream.finished) return;
            stream.finished = true;
            seq = stream.localSeq;
            stream.localSeq = (stream.localSeq + 1) & 0xFFFFFFFFL;
            ack = stream.nextSeq;
        }
        stream.sendPacket(seq, ack, 0x11, TunnelRelay.EMPTY);
        stream.close();
    }

    public void close() {
        boolean first;
        synchronized (lock) {
            finished = true;
            pending.clear();
            first = !closed;
            closed = true;
        }
        if (first) VpnStats.decrementActiveConnections();
        relay.tcpSessions.remove(key, this);
        WebSocket ws = socket;
        if (ws != null) {
            try {
                ws.close(1000, "Session closed");
            } catch (Exception e) {
                ws.cancel();
            }
        }
    }
}
