/*
 * Immutable record of one observed flow: an id, host, port, protocol, mode and a millisecond
 * timestamp, with value equality over all six fields. Only host is checked for null. A null
 * protocol or mode is accepted by the constructor but makes hashCode throw.
 */
package app.tunnel2;

public final class RecentFlow {
    public final String host;
    public final long id;
    public final String mode;
    public final int port;
    public final String protocol;
    public final long timestampMs;

    public String toString() {
        return "RecentFlow(id=" + this.id + ", host=" + this.host + ", port=" + this.port + ", protocol=" + this.protocol + ", mode=" + this.mode + ", timestampMs=" + this.timestampMs + ")";
    }

    public int hashCode() {
        // Combines id, host, port, protocol, mode and timestamp in that order with the multiplier
        // 31. Two flows that match except for the timestamp are not equal.
        return (((((((((Long.hashCode(this.id) * 31) + this.host.hashCode()) * 31) + Integer.hashCode(this.port)) * 31) + this.protocol.hashCode()) * 31) + this.mode.hashCode()) * 31) + Long.hashCode(this.timestampMs);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecentFlow)) {
            return false;
        }
        RecentFlow recentFlow = (RecentFlow) other;
        if (this.id != recentFlow.id) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.host, recentFlow.host)) {
            return false;
        }
        if (this.port != recentFlow.port) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.protocol, recentFlow.protocol)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mode, recentFlow.mode)) {
            return false;
        }
        return this.timestampMs == recentFlow.timestampMs;
    }

    public RecentFlow(long id, String host, int port, String protocol, String mode, long timestampMs) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        this.id = id;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.mode = mode;
        this.timestampMs = timestampMs;
    }
}
