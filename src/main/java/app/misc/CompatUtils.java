package app.misc;

/**
 * IPv4/TCP/UDP packet codec used by TunnelRelay and TunnelEngine: big-endian reads and writes,
 * the IPv4 header, the Internet checksum (RFC 1071) and whole TCP/UDP packets; also small
 * compatibility helpers other parts of the app call.
 */
public final class CompatUtils {

    /** A notification text cut to 5120 characters, as notifications keep no more. */
    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Service.startForeground with a foreground-service type (0 below API 34). */
    public static void startForegroundCompat(android.app.Service service, int id, android.app.Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public final int kind;

    public CompatUtils(int kind) {
        this.kind = kind;
    }

    public int readShort(byte[] b, int off) {
        return readShortAlt(b, off);
    }

    public int readInt(byte[] b, int off) {
        return readIntAlt(b, off);
    }

    public void writeShort(byte[] b, int off, int v) {
        writeShortAlt(b, off, v);
    }

    public void writeInt(byte[] b, int off, int v) {
        writeIntAlt(b, off, v);
    }

    /** Writes a 20-byte IPv4 header (no options, TTL 64) with its checksum at the start of buf. */
    public void writeHeader(int totalLength, int protocol, int srcIp, int dstIp, byte[] buf) {
        buf[0] = 0x45;
        buf[1] = 0;
        writeShortAlt(buf, 2, totalLength);
        writeShortAlt(buf, 4, 0);
        writeShortAlt(buf, 6, 0x4000); // DF
        buf[8] = 64;
        buf[9] = (byte) protocol;
        writeShortAlt(buf, 10, 0);
        writeIntAlt(buf, 12, srcIp);
        writeIntAlt(buf, 16, dstIp);
        writeShortAlt(buf, 10, computeChecksum(buf, 0, 20, 0L));
    }

    public byte[] buildPacket(int srcIp, int srcPort, int dstIp, int dstPort, long seq, long ack, int flags, byte[] payload) {
        return buildTcpPacket(srcIp, srcPort, dstIp, dstPort, seq, ack, flags, payload);
    }

    public static int readShortAlt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static int readIntAlt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void writeShortAlt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    public static void writeIntAlt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * Internet checksum over len bytes from off, starting from initialSum (a pseudo-header sum or
     * 0): 16-bit big-endian words, an odd last byte padded with zero, carries folded, complemented.
     */
    public static int computeChecksum(byte[] b, int off, int len, long initialSum) {
        long sum = initialSum;
        int i = off;
        int end = off + len;
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) sum += (b[i] & 0xFF) << 8;
        while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return (int) (~sum & 0xFFFF);
    }

    public static String formatIpAddress(int ip) {
        return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /** The IPv4 address a.b.c.1 as an int (10,10,0 -> 10.10.0.1; 1,1,1 -> 1.1.1.1). */
    public static int ipv4EndingInOne(int a, int b, int c) {
        return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((c & 0xFF) << 8) | 1;
    }

    private static long pseudoHeaderSum(int srcIp, int dstIp, int protocol, int length) {
        return ((srcIp >>> 16) & 0xFFFF) + (srcIp & 0xFFFF) + ((dstIp >>> 16) & 0xFFFF) + (dstIp & 0xFFFF)
                + protocol + length;
    }

    /** An IPv4/UDP packet carrying payload, with IP and UDP checksums. */
    public static byte[] buildUdpPacket(int srcIp, int srcPort, int dstIp, int dstPort, byte[] payload) {
        int udpLen = 8 + payload.length;
        byte[] p = new byte[20 + udpLen];
        new CompatUtils(0).writeHeader(p.length, 17, srcIp, dstIp, p);
        writeShortAlt(p, 20, srcPort);
        writeShortAlt(p, 22, dstPort);
        writeShortAlt(p, 24, udpLen);
        System.arraycopy(payload, 0, p, 28, payload.length);
        int cksum = computeChecksum(p, 20, udpLen, pseudoHeaderSum(srcIp, dstIp, 17, udpLen));
        writeShortAlt(p, 26, cksum != 0 ? cksum : 0xFFFF);
        return p;
    }

    /** An IPv4/TCP packet (20-byte TCP header, window 65535) carrying payload, with checksums. */
    public static byte[] buildTcpPacket(int srcIp, int srcPort, int dstIp, int dstPort, long seq, long ack, int flags, byte[] payload) {
        int tcpLen = 20 + payload.length;
        byte[] p = new byte[20 + tcpLen];
        new CompatUtils(0).writeHeader(p.length, 6, srcIp, dstIp, p);
        writeShortAlt(p, 20, srcPort);
        writeShortAlt(p, 22, dstPort);
        writeIntAlt(p, 24, (int) seq);
        writeIntAlt(p, 28, (int) ack);
        p[32] = 0x50; // data offset 5 words
        p[33] = (byte) flags;
        writeShortAlt(p, 34, 0xFFFF);
        System.arraycopy(payload, 0, p, 40, payload.length);
        writeShortAlt(p, 36, computeChecksum(p, 20, tcpLen, pseudoHeaderSum(srcIp, dstIp, 6, tcpLen)));
        return p;
    }
}
