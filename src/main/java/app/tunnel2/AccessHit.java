/*
 * Immutable value holding a host, port, protocol and mode, with equality and hashing over all four
 * fields so that instances can serve as map or set keys.
 */
package app.tunnel2;

public final class AccessHit {
    public final String host;
    public final String mode;
    public final int port;
    public final String protocol;

    public String toString() {
        return "AccessHit(host=" + this.host + ", port=" + this.port + ", protocol=" + this.protocol + ", mode=" + this.mode + ")";
    }

    public int hashCode() {
        // Combines the fields in the order host, port, protocol, mode with the multiplier 31. A
        // null host, protocol or mode throws here, because the constructor does not check for
        // null.
        return (((((this.host.hashCode() * 31) + Integer.hashCode(this.port)) * 31) + this.protocol.hashCode()) * 31) + this.mode.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessHit)) {
            return false;
        }
        AccessHit accessHit = (AccessHit) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.host, accessHit.host)) {
            return false;
        }
        if (this.port != accessHit.port) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.protocol, accessHit.protocol)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.mode, accessHit.mode);
    }

    public AccessHit(String host, int port, String protocol, String mode) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.mode = mode;
    }
}
