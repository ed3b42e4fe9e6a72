/*
 * An immutable record of one peer, with an address, a name, two boolean flags and two millisecond
 * latencies. LanStateStore.toJson writes each field under a key of the same name. equals and
 * hashCode cover all six fields, so lists of peers in LanUiState compare by content.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;
import app.format.DataClassHelpers;

/** UI listesindeki bir eşin bilgisi. */
public final class LanPeerInfo {
    public final String ip;
    public final String name;
    public final boolean you;
    public final boolean isHost;
    public final long rttMs;
    public final long peerPingMs;

    public LanPeerInfo(String ip, String name, boolean you, boolean isHost,
                       long rttMs, long peerPingMs) {
        this.ip = ip; this.name = name; this.you = you; this.isHost = isHost;
        this.rttMs = rttMs; this.peerPingMs = peerPingMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LanPeerInfo)) return false;
        LanPeerInfo other = (LanPeerInfo) o;
        if (!Intrinsics.areEqual(ip, other.ip)) return false;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        if (you != other.you) return false;
        if (isHost != other.isHost) return false;
        if (rttMs != other.rttMs) return false;
        return peerPingMs == other.peerPingMs;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, matching equals. ip is
        // dereferenced directly, so it must be non-null.
        int result = ip.hashCode() * 31;
        result = DataClassHelpers.hashStep(name, result, 31);
        result = (Boolean.hashCode(you) + result) * 31;
        result = (Boolean.hashCode(isHost) + result) * 31;
        result = (Long.hashCode(rttMs) + result) * 31;
        return Long.hashCode(peerPingMs) + result;
    }

    @Override
    public final String toString() {
        return "LanPeerInfo(ip=" + ip + ", name=" + name + ", you=" + you + ", isHost=" + isHost + ", rttMs=" + rttMs
                + ", peerPingMs=" + peerPingMs + ")";
    }
}
