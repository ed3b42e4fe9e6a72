/*
 * Turns IPv4 packets from a TUN file descriptor into TCP connections and UDP sessions relayed
 * through a local proxy, and writes the reply packets it builds back to the same descriptor. start
 * opens input and output streams on the descriptor, schedules a TunnelWorker every 15 seconds and
 * launches a daemon reader thread running another TunnelWorker, both holding this engine. Flow
 * state lives in two concurrent maps that are shared with the worker pool and with the session
 * objects. stop only acts after start and closes every session before shutting down the pool.
 */
package app.tunnel2;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.async.SessionFactory;
import app.model.PacketEntry;
import kotlin.collections.ArraysKt;
import app.misc.CompatUtils;
import threads.NamedThreadFactory;
import app.tunnel.TunnelTask;

public final class TunnelEngine {
    public final ParcelFileDescriptor tunFd;
    public final String socksHost;
    public final int socksPort;
    /**
     * Both DNS addresses are packed IPv4 ints, compared directly with the destination address read
     * from packet headers.
     */
    public final int dnsAddr;
    public final int upstreamDns;

    /**
     * Makes start and stop run their bodies once per transition, and makes writeToTun drop output
     * once the engine is stopped.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * No upper bound: a task that finds every thread busy gets a new one, so no task submitted
     * while all threads are busy is dropped silently. Idle threads exit after 30 s.
     */
    public final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new NamedThreadFactory(1, (Object) this), new ThreadPoolExecutor.DiscardPolicy());
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * TcpKey holds both endpoints, but UdpKey holds only the client address and port, so one UDP
     * session carries every destination that a client socket sends to.
     */
    public final ConcurrentHashMap<Object, Object> tcpSessions = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Object, Object> udpSessions = new ConcurrentHashMap<>();

    /**
     * Serializes writes to tunOutput so that packets written from the reader and pool threads do
     * not interleave on the descriptor.
     */
    public final Object lock = new Object();

    public Thread readerThread;
    public FileInputStream tunInput;
    public FileOutputStream tunOutput;

    public static final byte[] EMPTY = new byte[0];
    /**
     * Shared codec for big-endian header reads and writes and for packet building; UdpSession uses
     * it as well.
     */
    public static final CompatUtils ipCodec = new CompatUtils(27);

    public TunnelEngine(ParcelFileDescriptor tunFd) {
        this.tunFd = tunFd;
        this.socksHost = "127.0.0.1";
        this.socksPort = 10808;
        this.dnsAddr = CompatUtils.ipv4EndingInOne(10, 10, 0);
        this.upstreamDns = CompatUtils.ipv4EndingInOne(1, 1, 1);
    }

    public void start() {
        // A second call returns without opening new streams or starting more threads.
        if (!running.compareAndSet(false, true)) return;
        tunInput = new FileInputStream(tunFd.getFileDescriptor());
        tunOutput = new FileOutputStream(tunFd.getFileDescriptor());
        scheduler.scheduleAtFixedRate(new TunnelWorker(this, 0), 15, 15, TimeUnit.SECONDS);
        readerThread = new Thread(new TunnelWorker(this, 1), "socks5-tun-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        scheduler.shutdownNow();
        if (readerThread != null) readerThread.interrupt();
        readerThread = null;

        // Iterating the concurrent maps while close removes entries does not throw, because their
        // iterators are weakly consistent; clear then drops whatever is left.
        Iterator it = tcpSessions.values().iterator();
        while (it.hasNext()) {
            Object next = it.next();
            ((TcpConnection) next).close();
        }
        tcpSessions.clear();

        Iterator it2 = udpSessions.values().iterator();
        while (it2.hasNext()) {
            Object next2 = it2.next();
            ((UdpSession) next2).close();
        }
        udpSessions.clear();

        // After shutdownNow, execute calls from late packets are discarded by the DiscardPolicy
        // instead of throwing.
        workers.shutdownNow();
    }

    public void processPacket(byte[] packet, int length) {
        // Drops anything it cannot handle without a reply: fewer than 20 bytes, a version other
        // than 4, or a header length below 20 or past the buffer.
        if (length < 20) return;
        byte versionIhl = packet[0];
        int version = versionIhl >>> 4 & 0xF;
        if (version != 4) return;
        // IHL counts 32-bit words, so a first byte of 0x45 gives version 4 and ihl 5*4 = 20.
        int ihl = (versionIhl & 0xF) * 4;
        if (ihl < 20 || length < ihl) return;
        int totalLen = ipCodec.readShort(packet, 2);
        // A claimed total length larger than the bytes actually read is clamped to length, so a
        // truncated packet is parsed only as far as its data goes.
        if (totalLen > length) totalLen = length;
        if (totalLen < ihl) return;

        final int protocol = packet[9] & 0xFF;
        final int srcIp = ipCodec.readInt(packet, 12);
        final int dstIp = ipCodec.readInt(packet, 16);
        final int dstFirst = dstIp >>> 24 & 0xFF;

        // loopback and multicast/reserved destinations are not forwarded
        if (dstFirst == 127 || dstFirst >= 224) return;

        if (protocol == 6) {
            if (totalLen < ihl + 20) return;
            int srcPort = ipCodec.readShort(packet, ihl);
            int dstPort = ipCodec.readShort(packet, ihl + 2);
            // Sequence numbers are widened to unsigned 32-bit longs, and later arithmetic masks
            // with 0xFFFFFFFF to wrap, so 0xFFFFFFFF + 2 becomes 1.
            long seqNum = ipCodec.readInt(packet, ihl + 4) & 0xFFFFFFFFL;
            long ackNum = ipCodec.readInt(packet, ihl + 8) & 0xFFFFFFFFL;
            // Data offset is the TCP header length in words; any options between byte 20 and
            // dataOffset are skipped, not parsed.
            int dataOffset = (packet[ihl + 12] >>> 4 & 0xF) * 4;
            if (dataOffset < 20 || totalLen < ihl + dataOffset) return;
            int flags = packet[ihl + 13] & 0xFF;
            boolean fin = (flags & 0x01) != 0;
            boolean syn = (flags & 0x02) != 0;
            boolean rst = (flags & 0x04) != 0;
            boolean ack = (flags & 0x10) != 0;
            byte[] body = EMPTY;
            // For example, totalLen 60 with ihl 20 and dataOffset 32 gives 8 payload bytes.
            int dataLen = totalLen - (ihl + dataOffset);

            TcpKey key = new TcpKey(srcIp, srcPort, dstIp, dstPort);

            // An RST closes the matching session and gets no reply.
            if (rst) {
                TcpConnection tc = (TcpConnection) tcpSessions.remove(key);
                if (tc != null) tc.close();
                return;
            }

            // A bare SYN always starts a fresh session and closes any existing one for the same
            // four-tuple.
            if (syn && !ack) {
                TcpConnection old = (TcpConnection) tcpSessions.remove(key);
                if (old != null) old.close();
                TcpConnection tc = new TcpConnection(this, key, seqNum);
                tcpSessions.put(key, tc);

                String ip = (dstFirst) + "." + (dstIp >>> 16 & 0xFF) + "." + (dstIp >>> 8 & 0xFF) + "." + (dstIp & 0xFF);
                String label = (dstPort == 443) ? "HTTPS" : "TCP";
                VpnStats.recordConnection(ip, dstPort, label, "VLESS TUN");

                tc.countedActive = true;
                long synSeq;
                long synAck;
                // The SYN+ACK takes localSeq and bumps it by one because a SYN uses one sequence
                // number; remoteSeq serves as the acknowledgment.
                synchronized (tc.lock) {
                    synSeq = tc.localSeq;
                    tc.localSeq = synSeq + 1L & 0xFFFFFFFFL;
                    synAck = tc.remoteSeq;
                }
                // SYN+ACK
                tc.sendFrame(synSeq, synAck, 0x12, EMPTY);
                // Further setup runs on a pool thread through TunnelTask, so processPacket returns
                // without waiting for it.
                workers.execute(new TunnelTask(this, 5, tc));
                return;
            }

            TcpConnection conn = (TcpConnection) tcpSessions.get(key);
            if (conn == null) {
                // unknown connection: answer with RST+ACK
                long ackVal = 0L;
                int rstAck = 0x14;
                if (ack) {
                    ackVal = ackNum;
                }
                // The RST+ACK acknowledges everything the segment used, data plus one for a SYN or
                // FIN, so seq 1000 with 10 bytes and FIN gives ack 1011. Addresses and ports are
                // swapped, and its own sequence echoes the peer's ack only when ACK was set.
                long nextAck = seqNum + dataLen + (syn || fin ? 1 : 0) & 0xFFFFFFFFL;
                byte[] resp = ipCodec.buildPacket(dstIp, dstPort, srcIp, srcPort, ackVal, nextAck, rstAck, EMPTY);
                writeToTun(resp);
                return;
            }

            if (dataLen > 0) {
                body = ArraysKt.copyOfRange(packet, ihl + dataOffset, ihl + dataOffset + dataLen);
            }

            // Set before the closed check, so any segment for a known connection refreshes
            // lastActivity, even one that is then ignored.
            conn.lastActivity = System.currentTimeMillis();

            boolean queued = false;
            boolean scheduleWrite = false;
            Long replySeq = null;
            Long replyAck = null;

            synchronized (conn.lock) {
                if (conn.closed) return;
                if (body.length != 0) {
                    long expectedSeq = conn.remoteSeq;
                    // Casting the difference to int compares with 32-bit wraparound, so seqNum 5
                    // against an expected 0xFFFFFFFE gives diff 7, which counts as ahead.
                    int diff = (int) (seqNum - expectedSeq);
                    if (diff == 0) {
                        queued = true;
                        conn.remoteSeq = conn.remoteSeq + body.length & 0xFFFFFFFFL;
                        if (conn.queue.size() < 256) {
                            conn.queue.addLast(body);
                        }
                        // writing is set under the lock before a write task is scheduled, so
                        // another in-order segment that arrives meanwhile queues its data without
                        // scheduling a second task.
                        if (conn.connected && !conn.writing) {
                            conn.writing = true;
                            scheduleWrite = true;
                        }
                        replyAck = conn.remoteSeq;
                    } else if (diff < 0) {
                        // retransmission overlapping already received data: keep only the new tail
                        int offset = -diff;
                        if (offset < body.length) {
                            // For example, with 1000 expected and a 30-byte segment at 990, offset
                            // is 10, so the last 20 bytes are queued and remoteSeq becomes 1020.
                            byte[] partial = ArraysKt.copyOfRange(body, offset, body.length);
                            queued = true;
                            conn.remoteSeq = conn.remoteSeq + partial.length & 0xFFFFFFFFL;
                            if (conn.queue.size() < 256) {
                                conn.queue.addLast(partial);
                            }
                            if (conn.connected && !conn.writing) {
                                conn.writing = true;
                                scheduleWrite = true;
                            }
                            replyAck = conn.remoteSeq;
                        } else {
                            // A segment that is already fully received queues nothing and only
                            // re-acknowledges remoteSeq.
                            queued = false;
                            replyAck = conn.remoteSeq;
                        }
                    } else {
                        // A segment ahead of the expected sequence is dropped, and the ACK repeats
                        // the expected value.
                        replyAck = expectedSeq;
                    }
                }
                // A FIN uses one sequence number on each side: remoteSeq moves past it and
                // localSeq is taken for the answering FIN+ACK. Marking the session closed makes
                // later segments return early.
                if (fin) {
                    conn.remoteSeq = conn.remoteSeq + 1 & 0xFFFFFFFFL;
                    replySeq = conn.localSeq;
                    conn.localSeq = conn.localSeq + 1 & 0xFFFFFFFFL;
                    replyAck = conn.remoteSeq;
                    conn.closed = true;
                }
            }

            if (queued && scheduleWrite) {
                workers.execute(new ConnectionWriteTask(conn, 0));
            }

            if (replySeq != null && replyAck != null) {
                // Flags 17 is FIN|ACK (0x11), and the connection is closed right after it is sent.
                conn.sendFrame(replySeq, replyAck, 17, EMPTY);
                conn.close();
            } else if (replyAck != null) {
                long currentSeq;
                synchronized (conn.lock) {
                    currentSeq = conn.localSeq;
                }
                // A plain ACK (0x10) uses localSeq read under the lock, because that value is
                // shared with other holders of conn.lock.
                conn.sendFrame(currentSeq, replyAck, 16, EMPTY);
            }
        } else if (protocol == 17) {
            int udpStart = ihl + 8;
            if (totalLen < udpStart) return;
            int srcPort = ipCodec.readShort(packet, ihl);
            int dstPort = ipCodec.readShort(packet, ihl + 2);
            int udpLen = ipCodec.readShort(packet, ihl + 4);
            // The UDP length field is capped by totalLen, and a length of 8 or less makes udpEnd
            // <= udpStart, so an empty or malformed datagram is dropped.
            int udpEnd = Math.min(totalLen, ihl + udpLen);
            if (udpEnd <= udpStart) return;
            byte[] payload = ArraysKt.copyOfRange(packet, udpStart, udpEnd);

            // large UDP datagrams to port 443 are rejected with ICMP port unreachable
            if (dstPort == 443 && payload.length >= 512) {
                int headersLen = udpStart;
                // The ICMP port-unreachable reply (type 3, code 3) quotes the original headers,
                // capped at 64 bytes: with ihl 20, quotedLen is 28, so the packet is 20 + 8 + 28 =
                // 56 bytes.
                int quotedLen = Math.min(totalLen, headersLen);
                if (quotedLen > 64) quotedLen = 64;
                int icmpPayloadLen = 8 + quotedLen;
                int icmpTotalLen = 28 + quotedLen;
                byte[] icmp = new byte[icmpTotalLen];
                // Protocol 1 is ICMP; the addresses are swapped so the error appears to come from
                // the original destination.
                ipCodec.writeHeader(icmpTotalLen, 1, dstIp, srcIp, icmp);
                int off = 20;
                icmp[off] = 3;
                icmp[off + 1] = 3;
                ipCodec.writeShort(icmp, off + 2, 0);
                ipCodec.writeInt(icmp, off + 4, 0);
                System.arraycopy(packet, 0, icmp, 28, quotedLen);
                // The checksum field was zeroed above, so the sum over the ICMP header and quote
                // leaves out any old value.
                ipCodec.writeShort(icmp, off + 2, CompatUtils.computeChecksum(icmp, off, icmpPayloadLen, 0L));
                writeToTun(icmp);
                return;
            }

            // Queries to dnsAddr on port 53 are sent to upstreamDns instead. deliverPacket maps
            // replies back when redirectDns is set.
            boolean isDns = (dstPort == 53 && dstIp == dnsAddr);
            UdpKey udpKey = new UdpKey(srcIp, srcPort);
            int routeDstIp = isDns ? upstreamDns : dstIp;
            // computeIfAbsent creates at most one session per client key even when packets race.
            UdpSession us = (UdpSession) udpSessions.computeIfAbsent(udpKey, new SessionFactory(this, 1, (Object) udpKey)::create);
            us.lastActive = System.currentTimeMillis();
            if (isDns) {
                // redirectDns is only ever set, never cleared, so after one DNS query the session
                // remaps upstream port-53 replies for the rest of its life.
                us.redirectDns = true;
            }

            DatagramSocket sock;
            InetAddress ip;
            int port;
            synchronized (us.lock) {
                if (us.closed) return;
                if (!us.connected) {
                    // buffered until the SOCKS5 UDP association is ready
                    if (us.queue.size() < 32) {
                        // The destination is stored already redirected, so a queued DNS query goes
                        // to upstreamDns when it is flushed.
                        us.queue.addLast(new PacketEntry(routeDstIp, dstPort, payload));
                    }
                    return;
                }
                // Socket, address and port are copied under the lock and the send happens outside
                // it, so a slow send does not hold up other threads that need the lock.
                sock = us.udpSocket;
                ip = us.remoteAddress;
                port = us.remotePort;
            }
            if (sock != null && ip != null && port > 0) {
                us.sendFramed(sock, ip, port, routeDstIp, dstPort, payload);
            }
        }
    }

    public void writeToTun(byte[] data) {
        // Drops data once the engine is stopped; IO errors are swallowed so a failed write never
        // throws into the caller.
        if (!running.get()) return;
        synchronized (lock) {
            try {
                FileOutputStream fos = tunOutput;
                if (fos != null) {
                    fos.write(data);
                }
                OutputStream os = tunOutput;
                if (os != null) os.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
