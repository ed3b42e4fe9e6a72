/*
 * Holds one client UDP flow, keyed by client address and port and relayed through a SOCKS5 UDP
 * association. Outbound payloads are wrapped in a SOCKS5 UDP header and sent to the relay, and
 * replies are unwrapped and rebuilt into IPv4/UDP packets for the TUN device. TunnelEngine buffers
 * payloads in queue until connected is true, and close releases the active-connection count and
 * both sockets and removes the session from the engine's map.
 */
package app.tunnel2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import kotlin.collections.ArraysKt;
import kotlin.collections.ArrayDeque;
import app.misc.CompatUtils;
import kotlin.ResultKt;

public final class UdpSession {

    public final TunnelEngine owner;
    public final UdpKey key;

    public volatile long lastActive;
    public volatile boolean connected;
    public DatagramSocket udpSocket;
    public Socket tcpSocket;
    public InetAddress remoteAddress;
    public int remotePort;
    public volatile boolean redirectDns;

    public final Object lock = new Object();
    public volatile boolean closed;
    /**
     * True while this session adds to the active-connection count; close reads and clears it under
     * the lock, so the count drops only once.
     */
    public boolean counted;

    public final ArrayDeque queue = new ArrayDeque();

    public UdpSession(TunnelEngine owner, UdpKey key) {
        this.owner = owner;
        this.key = key;
        this.lastActive = System.currentTimeMillis();
    }

    /** Unwraps a SOCKS5 UDP reply and writes it back to the TUN device as an IPv4/UDP packet. */
    public void deliverPacket(byte[] packet, int length) {
        // Ten bytes is a SOCKS5 UDP header with an IPv4 address: reserved bytes, fragment, address
        // type, four address bytes and two port bytes. Address types other than 1 are ignored.
        if (length < 10) return;
        if ((packet[3] & 0xFF) != 0x01) return;
        final CompatUtils ipCodec = TunnelEngine.ipCodec;
        final int origIp = ipCodec.readInt(packet, 4);
        final int origPort = ipCodec.readShort(packet, 8);
        final int payLen = length - 10;
        // A datagram of exactly 10 bytes has no payload and is dropped.
        if (payLen <= 0) return;
        final byte[] payload = ArraysKt.copyOfRange(packet, 10, length);
        VpnStats.addRxBytes(payload.length);
        int resolvedIp = origIp;
        // DNS answers from the upstream resolver appear to come from the address the client queried
        if (redirectDns && origPort == 53) {
            if (origIp == owner.upstreamDns) {
                resolvedIp = owner.dnsAddr;
            }
        }
        // The reply goes to the client from the session key, sent from origIp:origPort or from the
        // remapped DNS address.
        final int clientIp = key.srcIp;
        final int clientPort = key.srcPort;
        final int ipLen = 28 + payload.length;
        final int udpLen = 8 + payload.length;
        final byte[] resp = new byte[ipLen];
        ipCodec.writeHeader(ipLen, 17, resolvedIp, clientIp, resp);
        ipCodec.writeShort(resp, 20, origPort);
        ipCodec.writeShort(resp, 22, clientPort);
        ipCodec.writeShort(resp, 24, udpLen);
        ipCodec.writeShort(resp, 26, 0);
        System.arraycopy(payload, 0, resp, 28, payload.length);
        // pseudo-header sum for the UDP checksum
        long sum = (resolvedIp >>> 16 & 0xFFFF) + (resolvedIp & 0xFFFF)
                + (clientIp >>> 16 & 0xFFFF) + (clientIp & 0xFFFF) + 17 + udpLen;
        int cksum = CompatUtils.computeChecksum(resp, 20, udpLen, sum);
        // A computed checksum of 0 is sent as 0xFFFF, because 0 in the UDP checksum field means no
        // checksum.
        ipCodec.writeShort(resp, 26, cksum != 0 ? cksum : 0xFFFF);
        owner.writeToTun(resp);
    }

    /** Sends the payload wrapped in a SOCKS5 UDP request header (IPv4 destination). */
    public void sendFramed(DatagramSocket socket, InetAddress address, int port, int dstIp, int dstPort, byte[] payload) {
        try {
            // For example, a 5-byte payload to port 53 gives a 15-byte request whose bytes 8 and 9
            // are 0x00 and 0x35.
            byte[] req = new byte[10 + payload.length];
            req[0] = 0;
            req[1] = 0;
            req[2] = 0;
            req[3] = 1;
            req[4] = (byte) (dstIp >>> 24 & 0xFF);
            req[5] = (byte) (dstIp >>> 16 & 0xFF);
            req[6] = (byte) (dstIp >>> 8 & 0xFF);
            req[7] = (byte) (dstIp & 0xFF);
            req[8] = (byte) (dstPort >>> 8 & 0xFF);
            req[9] = (byte) (dstPort & 0xFF);
            System.arraycopy(payload, 0, req, 10, payload.length);
            socket.send(new DatagramPacket(req, req.length, address, port));
            VpnStats.addTxBytes(payload.length);
        } catch (Exception e) {
            // close also removes the session from the engine map, so the next packet from this
            // client creates a fresh session.
            close();
        }
    }

    public void close() {
        boolean wasCounted;
        synchronized (lock) {
            // Checking and setting closed under the lock means only the first caller decrements
            // the counter and releases the sockets.
            if (closed) return;
            closed = true;
            queue.clear();
            wasCounted = counted;
            if (counted) {
                counted = false;
            }
        }
        if (wasCounted) {
            VpnStats.decrementActiveConnections();
        }
        // The two-argument remove deletes the entry only while it still maps to this session, so a
        // replacement created for the same key stays.
        owner.udpSessions.remove(key, this);
        try {
            if (udpSocket != null) udpSocket.close();
        } catch (Throwable t) {
            // Exceptions from closing are captured and discarded so that the TCP socket still gets
            // closed.
            ResultKt.createFailure(t);
        }
        try {
            if (tcpSocket != null) tcpSocket.close();
        } catch (Throwable t2) {
            ResultKt.createFailure(t2);
        }
        udpSocket = null;
        tcpSocket = null;
    }
}
