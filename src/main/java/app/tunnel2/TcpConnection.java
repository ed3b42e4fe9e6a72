/*
 * Tracks one TCP flow captured from the tun device and bridges it to a real socket. Outbound data
 * waits in queue until flushQueue writes it to the socket. pumpInbound reads socket data and turns
 * it into TCP segments that it writes back to the tun side. lock guards the flags, queue, output
 * and both sequence numbers, while socket writes and tun frames happen outside it. Shutdown goes
 * through abort (RST) or the end of pumpInbound (FIN); both finish in close, which unregisters the
 * flow from the owner's tcpSessions and closes the socket.
 */
package app.tunnel2;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.packet.PacketBuilder;
import kotlin.ResultKt;
import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.random.Random;

public final class TcpConnection {

    /**
     * Wall-clock millis of the last data moved in either direction; it is volatile because the
     * idle sweep reads it without taking lock.
     */
    public volatile long lastActivity;
    public final Object lock;
    public final TcpKey key;
    public final TunnelEngine owner;
    public final ArrayDeque queue;
    public boolean countedActive;
    public boolean connected;
    public boolean closed;
    /**
     * Next sequence number this side sends toward the tun client, kept within 32 bits.
     */
    public long localSeq;
    /**
     * Next sequence number expected from the client; every frame sent uses it as its ack value.
     */
    public long remoteSeq;
    public OutputStream output;
    public Socket socket;
    /**
     * Cleared under lock whenever flushQueue stops, so it is false whenever no flush loop is
     * running.
     */
    public boolean writing;

    public TcpConnection(TunnelEngine owner, TcpKey key, long clientSeq) {
        this.owner = owner;
        this.key = key;
        this.lastActivity = System.currentTimeMillis();
        this.lock = new Object();
        // The client's SYN consumes one sequence number, so the ack starts at clientSeq + 1,
        // masked to 32 bits; for a clientSeq of 0xFFFFFFFF it becomes 0.
        this.remoteSeq = 0xFFFFFFFFL & clientSeq + 1L;
        this.localSeq = Random.Default.nextInt();
        this.queue = new ArrayDeque();
    }

    public final void close() {
        boolean giveBack;
        synchronized (this.lock) {
            // The active counter is lowered only when countedActive was set. Clearing the flag keeps
            // a repeated close() from counting it again.
            giveBack = true;
            this.closed = true;
            this.queue.clear();
            if (this.countedActive) {
                this.countedActive = false;
            } else {
                giveBack = false;
            }
        }
        if (giveBack) {
            VpnStats.decrementActiveConnections();
        }
        // The two-argument remove only unmaps the key while it still points at this object, so a
        // newer connection under the same key is left in place.
        this.owner.tcpSessions.remove(this.key, this);
        try {
            Socket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        }
        catch (Throwable throwable) {
            // A failure closing the socket is wrapped and discarded; close always goes on to clear
            // socket and output.
            ResultKt.createFailure(throwable);
        }
        this.socket = null;
        this.output = null;
    }

    public final void flushQueue() {
        while (true) {
            Object packet;
            OutputStream output;
            synchronized (this.lock) {
                // The loop stops when the flow is closed, not yet connected, has no output stream
                // or has nothing queued.
                if (this.closed || !this.connected || this.output == null || this.queue.isEmpty()) {
                    this.writing = false;
                    return;
                }
                // The packet is taken under lock but written outside it, so threads adding to
                // queue are not blocked by a slow socket write.
                packet = this.queue.removeFirst();
                output = this.output;
            }
            try {
                output.write((byte[]) packet);
                output.flush();
                this.lastActivity = System.currentTimeMillis();
                VpnStats.addTxBytes(((byte[]) packet).length);
            }
            catch (Exception exception) {
                // On a write failure, writing is cleared first; then abort sends RST to the client
                // and closes the flow.
                synchronized (this.lock) {
                    this.writing = false;
                }
                this.abort();
                return;
            }
        }
    }

    public final void pumpInbound(DataInputStream dataInputStream) {
        // Socket data is read in blocks of up to 5200 bytes.
        byte[] buffer = new byte[5200];
        int read = 0;
        try {
            // The loop ends on end of stream (read returns -1), a zero-byte read, the flow being
            // closed or the engine stopping; every case except a close falls through to the FIN
            // below.
            while (!this.closed && this.owner.running.get() && (read = dataInputStream.read(buffer)) > 0) {
                this.lastActivity = System.currentTimeMillis();
                VpnStats.addRxBytes(read);
                int offset = 0;
                // Forward the data in segments of at most 1300 bytes
                while (offset < read) {
                    // Example: a 3000-byte read becomes chunks of 1300, 1300 and 400 bytes, each
                    // sent with its own sequence number.
                    int end = Math.min(offset + 1300, read);
                    byte[] chunk = ArraysKt.copyOfRange(buffer, offset, end);
                    long currentLocalSeq;
                    long ack;
                    synchronized (this.lock) {
                        if (this.closed) {
                            return;
                        }
                        currentLocalSeq = this.localSeq;
                        // The sequence number advances by the chunk length and is masked to 32
                        // bits, so it wraps past 0xFFFFFFFF back to small values.
                        this.localSeq = currentLocalSeq + (long)chunk.length & 0xFFFFFFFFL;
                        ack = this.remoteSeq;
                    }
                    // PSH|ACK
                    this.sendFrame(currentLocalSeq, ack, 24, chunk);
                    offset = end;
                }
            }
            long currentLocalSeq;
            long ack;
            synchronized (this.lock) {
                if (this.closed) {
                    return;
                }
                // Setting closed before sending FIN lets a concurrent abort see it and return
                // without sending an RST.
                this.closed = true;
                currentLocalSeq = this.localSeq;
                // FIN consumes one sequence number, so localSeq moves on by 1.
                this.localSeq = 1L + currentLocalSeq & 0xFFFFFFFFL;
                ack = this.remoteSeq;
            }
            // FIN|ACK
            this.sendFrame(currentLocalSeq, ack, 17, TunnelEngine.EMPTY);
            this.close();
            return;
        }
        catch (Exception exception) {
            // A read or send failure resets the flow with an RST instead of closing it gracefully.
            this.abort();
        }
    }

    public final void abort() {
        long currentLocalSeq = 0L;
        long ack = 0L;
        Object lock = this.lock;
        synchronized (lock) {
            // abort sends nothing once the flow is already closed.
            if (this.closed) {
                return;
            }
            this.closed = true;
            // The RST uses the current sequence numbers without advancing them.
            currentLocalSeq = this.localSeq;
            ack = this.remoteSeq;
        }
        // RST|ACK
        this.sendFrame(currentLocalSeq, ack, 20, TunnelEngine.EMPTY);
        this.close();
    }

    public final void sendFrame(long localSeq, long ack, int flags, byte[] payload) {
        TcpKey key = this.key;
        // Source and destination are swapped relative to the key, so the frame reaches the tun
        // client as if sent by the remote endpoint. Flags 24, 17 and 20 used above are PSH|ACK
        // (8+16), FIN|ACK (1+16) and RST|ACK (4+16).
        byte[] packet = PacketBuilder.buildTcp(key.dstIp, key.dstPort, key.srcIp, key.srcPort, localSeq, ack, flags, payload);
        this.owner.writeToTun(packet);
    }
}
