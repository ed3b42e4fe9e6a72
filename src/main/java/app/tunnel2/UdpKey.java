/*
 * Value key for a UDP session made only of source address and port. All datagrams from one local
 * socket therefore share one session whatever their destination.
 */
package app.tunnel2;

public final class UdpKey {

    public final int srcIp;
    public final int srcPort;

    public UdpKey(int srcIp, int srcPort) {
        this.srcIp = srcIp;
        this.srcPort = srcPort;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof UdpKey)) {
            return false;
        }
        UdpKey udpKey = (UdpKey)object;
        if (this.srcIp != udpKey.srcIp) {
            return false;
        }
        return this.srcPort == udpKey.srcPort;
    }

    public final int hashCode() {
        // Combines srcIp and srcPort with multiplier 31, consistent with equals.
        return Integer.hashCode(this.srcIp) * 31 + Integer.hashCode(this.srcPort);
    }

    public final String toString() {
        return "UdpKey(srcIp=" + this.srcIp + ", srcPort=" + this.srcPort + ")";
    }
}
