/*
 * Checks the CompatUtils packet builders byte by byte. Each test builds an IPv4 packet, reads
 * fields back at their standard header offsets, and compares the checksums with fixed values.
 */
package app.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IPv4/TCP/UDP codec the relay writes to the TUN device, checked against known checksums. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    /**
     * Packs four octets big-endian, so ip(10, 0, 0, 2) is 0x0A000002.
     */
    private static int ip(int a, int b, int c, int d) {
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    @Test
    public void ipv4HeaderChecksumMatchesKnownValue() {
        // 45 00 00 73 00 00 40 00 40 11 [00 00] c0 a8 00 01 c0 a8 00 c7 -> 0xb861
        byte[] h = {0x45, 0, 0, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, 0, 0,
                (byte) 0xc0, (byte) 0xa8, 0, 1, (byte) 0xc0, (byte) 0xa8, 0, (byte) 0xc7};
        // The checksum field (bytes 10 and 11) is zero in the input, as it is when a header is
        // summed before sending.
        assertEquals(0xb861, CompatUtils.computeChecksum(h, 0, 20, 0L));
    }

    @Test
    public void tcpSynAckPacketCarriesKnownChecksums() {
        byte[] p = CompatUtils.buildTcpPacket(ip(10, 0, 0, 2), 80, ip(10, 0, 0, 1), 1234,
                1000L, 2001L, 0x12, new byte[0]);
        // A 20-byte IPv4 header plus a 20-byte TCP header and no payload. Offset 16 is the
        // destination address and offset 33 holds the TCP flags, where 0x12 is SYN plus ACK.
        assertEquals(40, p.length);
        assertEquals(40, CompatUtils.readShortAlt(p, 2));
        assertEquals(0x26ce, CompatUtils.readShortAlt(p, 10));
        assertEquals(80, CompatUtils.readShortAlt(p, 20));
        assertEquals(1234, CompatUtils.readShortAlt(p, 22));
        assertEquals(1000, CompatUtils.readIntAlt(p, 24));
        assertEquals(2001, CompatUtils.readIntAlt(p, 28));
        assertEquals(0x12, p[33]);
        assertEquals(0x8af5, CompatUtils.readShortAlt(p, 36));
        assertEquals("10.0.0.1", CompatUtils.formatIpAddress(CompatUtils.readIntAlt(p, 16)));
    }

    @Test
    public void udpPacketWithOddPayloadCarriesKnownChecksums() {
        byte[] p = CompatUtils.buildUdpPacket(ip(10, 10, 0, 1), 53, ip(10, 10, 0, 2), 40000,
                new byte[]{'a', 'b', 'c'});
        // The packet is 20 + 8 + 3 bytes. The UDP length at offset 24 counts header and payload,
        // and the odd payload makes the checksum pad a zero byte.
        assertEquals(31, p.length);
        assertEquals(0x26b8, CompatUtils.readShortAlt(p, 10));
        assertEquals(11, CompatUtils.readShortAlt(p, 24));
        assertEquals(0x8ae9, CompatUtils.readShortAlt(p, 26));
    }
}
