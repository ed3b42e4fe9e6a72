/*
 * Value key for the relay's TCP session map. equals compares all four int fields, and hashCode
 * folds them with the multiplier 31, so two keys for the same addresses and ports find the same
 * session.
 */
package app.tunnel2;

/** One TCP flow seen on the TUN interface: client address/port and destination address/port. */
public final class SessionKey {

    public final int srcAddress;
    public final int srcPort;
    public final int destAddress;
    public final int destPort;

    public SessionKey(int srcAddress, int srcPort, int destAddress, int destPort) {
        this.srcAddress = srcAddress;
        this.srcPort = srcPort;
        this.destAddress = destAddress;
        this.destPort = destPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SessionKey)) return false;
        SessionKey k = (SessionKey) o;
        return srcAddress == k.srcAddress && srcPort == k.srcPort && destAddress == k.destAddress && destPort == k.destPort;
    }

    @Override
    public int hashCode() {
        // Int overflow wraps around here, and equal keys still always get equal hashes.
        return ((srcAddress * 31 + srcPort) * 31 + destAddress) * 31 + destPort;
    }
}
