/*
 * An immutable snapshot of everything the LAN screen shows: status and message, room and game,
 * this device's name and address, host details, traffic counters and the peer list. Transforms
 * derive new snapshots with copy, which takes a full set of candidate values plus a bit mask
 * choosing which fields to keep from the source. equals covers every field, so the state flow's
 * compareAndSet and change detection work by content.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;
import app.format.DataClassHelpers;

public final class LanUiState {

    public final String status, message, room, game, deviceName, yourIp, hostIp, hostName, hostNote;
    public final int hostPort;
    public final long broadcastPackets;
    public final long rttMs, bytesSent, bytesReceived;
    public final java.util.List peers;

    /**
     * Stores each argument as given with no validation; peers is kept by reference.
     */
    public LanUiState(String status, String message, String room, String game,
                      String deviceName, String yourIp, String hostIp, String hostName, int hostPort,
                      String hostNote, long broadcastPackets, long rttMs,
                      long bytesSent, long bytesReceived, java.util.List peers) {
        this.status = status; this.message = message;
        this.room = room; this.game = game; this.deviceName = deviceName;
        this.yourIp = yourIp; this.hostIp = hostIp; this.hostName = hostName;
        this.hostPort = hostPort; this.hostNote = hostNote;
        this.broadcastPackets = broadcastPackets;
        this.rttMs = rttMs; this.bytesSent = bytesSent; this.bytesReceived = bytesReceived;
        this.peers = peers;
    }

    /**
     * A plain factory that forwards its arguments to the constructor in the same order; copy
     * builds its result through it.
     */
    public static LanUiState of(String st, String msg, String rm, String gm, String dn,
                                String yip, String hip, String hn, int hp, String hnt,
                                long broadcastPackets, long rtt, long txB, long rxB,
                                java.util.List pl) {
        return new LanUiState(st, msg, rm, gm, dn, yip, hip, hn, hp, hnt,
                broadcastPackets, rtt, txB, rxB, pl);
    }

    /** mask'ta biti açık olan alanlar kaynaktan korunur, diğerleri verilen değeri alır. */
    public static LanUiState copy(LanUiState source,
                                  String st, String msg, String rm, String gm, String dn,
                                  String yip, String hip, String hn, int hp, String hnt,
                                  long broadcastPackets, long rtt, long txB, long rxB,
                                  java.util.List pl, int mask) {
        // Each bit follows constructor order: 1 status, 2 message, 4 room, 8 game, 0x10
        // deviceName, 0x20 yourIp, 0x40 hostIp, 0x80 hostName, 0x100 hostPort, 0x200 hostNote,
        // 0x400 broadcastPackets, 0x800 rttMs, 0x1000 bytesSent, 0x2000 bytesReceived, 0x4000
        // peers. Mask 0 takes every argument, and 0x7FFF keeps the whole source. Arguments whose
        // bit is set are ignored, which is why callers pass null or 0 there.
        String status = (mask & 1) != 0 ? source.status : st;
        String message = (mask & 2) != 0 ? source.message : msg;
        String room = (mask & 4) != 0 ? source.room : rm;
        String game = (mask & 8) != 0 ? source.game : gm;
        String deviceName = (mask & 0x10) != 0 ? source.deviceName : dn;
        String yourIp = (mask & 0x20) != 0 ? source.yourIp : yip;
        String hostIp = (mask & 0x40) != 0 ? source.hostIp : hip;
        String hostName = (mask & 0x80) != 0 ? source.hostName : hn;
        int hostPort = (mask & 0x100) != 0 ? source.hostPort : hp;
        String hostNote = (mask & 0x200) != 0 ? source.hostNote : hnt;
        long packets = (mask & 0x400) != 0 ? source.broadcastPackets : broadcastPackets;
        long rttMs = (mask & 0x800) != 0 ? source.rttMs : rtt;
        long bytesSent = (mask & 0x1000) != 0 ? source.bytesSent : txB;
        long bytesReceived = (mask & 0x2000) != 0 ? source.bytesReceived : rxB;
        // Only the low 15 bits are tested; higher bits in mask have no effect.
        java.util.List peers = (mask & 0x4000) != 0 ? source.peers : pl;
        return of(status, message, room, game, deviceName, yourIp, hostIp, hostName, hostPort, hostNote,
                packets, rttMs, bytesSent, bytesReceived, peers);
    }

    /**
     * Compares all fifteen fields. peers uses List.equals, so lists are compared element by
     * element through LanPeerInfo.equals.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LanUiState)) return false;
        LanUiState other = (LanUiState) o;
        if (!Intrinsics.areEqual(status, other.status)) return false;
        if (!Intrinsics.areEqual(message, other.message)) return false;
        if (!Intrinsics.areEqual(room, other.room)) return false;
        if (!Intrinsics.areEqual(game, other.game)) return false;
        if (!Intrinsics.areEqual(deviceName, other.deviceName)) return false;
        if (!Intrinsics.areEqual(yourIp, other.yourIp)) return false;
        if (!Intrinsics.areEqual(hostIp, other.hostIp)) return false;
        if (!Intrinsics.areEqual(hostName, other.hostName)) return false;
        if (hostPort != other.hostPort) return false;
        if (!Intrinsics.areEqual(hostNote, other.hostNote)) return false;
        if (broadcastPackets != other.broadcastPackets) return false;
        if (rttMs != other.rttMs) return false;
        if (bytesSent != other.bytesSent) return false;
        if (bytesReceived != other.bytesReceived) return false;
        return Intrinsics.areEqual(peers, other.peers);
    }

    @Override
    public final int hashCode() {
        // status and peers are dereferenced directly, so both must be non-null for hashing. The
        // fold order and multiplier 31 match the field order used by equals.
        int result = status.hashCode() * 31;
        result = DataClassHelpers.hashStep(message, result, 31);
        result = DataClassHelpers.hashStep(room, result, 31);
        result = DataClassHelpers.hashStep(game, result, 31);
        result = DataClassHelpers.hashStep(deviceName, result, 31);
        result = DataClassHelpers.hashStep(yourIp, result, 31);
        result = DataClassHelpers.hashStep(hostIp, result, 31);
        result = DataClassHelpers.hashStep(hostName, result, 31);
        result = (Integer.hashCode(hostPort) + result) * 31;
        result = DataClassHelpers.hashStep(hostNote, result, 31);
        result = (Long.hashCode(broadcastPackets) + result) * 31;
        result = (Long.hashCode(rttMs) + result) * 31;
        result = (Long.hashCode(bytesSent) + result) * 31;
        result = (Long.hashCode(bytesReceived) + result) * 31;
        return peers.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "LanUiState(status=" + status + ", message=" + message + ", room=" + room + ", game=" + game
                + ", deviceName=" + deviceName + ", yourIp=" + yourIp + ", hostIp=" + hostIp + ", hostName=" + hostName
                + ", hostPort=" + hostPort + ", hostNote=" + hostNote + ", broadcastPackets=" + broadcastPackets
                + ", rttMs=" + rttMs + ", bytesSent=" + bytesSent + ", bytesReceived=" + bytesReceived + ", peers="
                + peers + ")";
    }
}
