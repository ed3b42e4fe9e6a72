/*
 * Value key for one TCP flow, made of int-encoded source and destination addresses and ports.
 * equals and hashCode both cover all four fields, so the key can index the engine's tcpSessions
 * map.
 */
package app.tunnel2;

public final class TcpKey {

    public final int dstIp;
    public final int dstPort;
    public final int srcIp;
    public final int srcPort;

    /**
     * Parameters come in source-then-destination order, unlike the field declarations; swapping
     * them would make a different key.
     */
    public TcpKey(int srcIp, int srcPort, int dstIp, int dstPort) {
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof TcpKey)) {
            return false;
        }
        TcpKey tcpKey = (TcpKey)object;
        if (this.srcIp != tcpKey.srcIp) {
            return false;
        }
        if (this.srcPort != tcpKey.srcPort) {
            return false;
        }
        if (this.dstIp != tcpKey.dstIp) {
            return false;
        }
        return this.dstPort == tcpKey.dstPort;
    }

    public final int hashCode() {
        // Combines the fields with multiplier 31 in the order srcIp, srcPort, dstIp, dstPort, so
        // equal keys always get equal hashes.
        return ((Integer.hashCode(this.srcIp) * 31 + Integer.hashCode(this.srcPort)) * 31 + Integer.hashCode(this.dstIp)) * 31 + Integer.hashCode(this.dstPort);
    }

    public final String toString() {
        return "TcpKey(srcIp=" + this.srcIp + ", srcPort=" + this.srcPort + ", dstIp=" + this.dstIp + ", dstPort=" + this.dstPort + ")";
    }
}
