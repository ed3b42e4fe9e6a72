package app.packet;

import app.misc.CompatUtils;

/** Builds the IPv4/TCP packets TcpConnection writes to the TUN device. */
public final class PacketBuilder {

    private PacketBuilder() {
    }

    public static byte[] buildTcp(int srcIp, int srcPort, int dstIp, int dstPort, long seq, long ack, int flags, byte[] payload) {
        return CompatUtils.buildTcpPacket(srcIp, srcPort, dstIp, dstPort, seq, ack, flags, payload);
    }
}
