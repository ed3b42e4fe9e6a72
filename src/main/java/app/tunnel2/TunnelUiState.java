/*
 * Immutable snapshot of tunnel status, ports, connection counts, traffic totals, speeds, cache and
 * block counters, a connection time and two lists, with value equality over all fourteen fields.
 * copy builds a new snapshot in which a bit mask chooses, field by field, between an existing
 * snapshot and the passed arguments. equals, hashCode and toString all walk the fields in
 * constructor order.
 */
package app.tunnel2;

import java.util.List;

public final class TunnelUiState {

    public final ConnectionStatus status;

    public final String message;
    public final int localPort;
    public final int activeConnections;
    public final long totalConnections;
    public final long bytesSent;
    public final long bytesReceived;
    public final long uploadSpeedBps;
    public final long downloadSpeedBps;
    public final int dnsCacheHits;
    public final long shieldBlockedCount;
    public final long connectedAtEpochMs;

    /**
     * Compared and hashed through List.equals and List.hashCode, so element order matters.
     */
    public final List speedHistory;

    public final List recentFlows;

    public TunnelUiState(ConnectionStatus status, String message, int localPort, int activeConnections, long totalConnections, long bytesSent, long bytesReceived, long uploadSpeedBps, long downloadSpeedBps, int dnsCacheHits, long shieldBlockedCount, long connectedAtEpochMs, List speedHistory, List recentFlows) {
        // Only status, message and the two lists are checked for null. The numeric fields accept
        // any value, including negatives.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(speedHistory, "speedHistory");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recentFlows, "recentFlows");
        this.status = status;
        this.message = message;
        this.localPort = localPort;
        this.activeConnections = activeConnections;
        this.totalConnections = totalConnections;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.uploadSpeedBps = uploadSpeedBps;
        this.downloadSpeedBps = downloadSpeedBps;
        this.dnsCacheHits = dnsCacheHits;
        this.shieldBlockedCount = shieldBlockedCount;
        this.connectedAtEpochMs = connectedAtEpochMs;
        this.speedHistory = speedHistory;
        this.recentFlows = recentFlows;
    }

    // Each value whose bit is set in mask is taken from state instead of the argument.
    public static TunnelUiState copy(TunnelUiState state, ConnectionStatus status, String message, int localPort, int activeConnections, long totalConnections, long bytesSent, long bytesReceived, long uploadSpeedBps, long downloadSpeedBps, int dnsCacheHits, long shieldBlockedCount, long connectedAtEpochMs, List speedHistory, List recentFlows, int mask) {
        // Bits follow constructor order: 1 is status, 2 is message, 4 is localPort, and so on up
        // to 8192 for recentFlows. Example: mask 16383 gives a snapshot equal to state, mask 16382
        // takes only status from the argument, and mask 0 takes every argument.
        ConnectionStatus newStatus = ((mask & 1) != 0) ? state.status : status;
        String newMessage = ((mask & 2) != 0) ? state.message : message;
        int newLocalPort = ((mask & 4) != 0) ? state.localPort : localPort;
        int newActiveConnections = ((mask & 8) != 0) ? state.activeConnections : activeConnections;
        long newTotalConnections = ((mask & 16) != 0) ? state.totalConnections : totalConnections;
        long newBytesSent = ((mask & 32) != 0) ? state.bytesSent : bytesSent;
        long newBytesReceived = ((mask & 64) != 0) ? state.bytesReceived : bytesReceived;
        long newUploadSpeedBps = ((mask & 128) != 0) ? state.uploadSpeedBps : uploadSpeedBps;
        long newDownloadSpeedBps = ((mask & 256) != 0) ? state.downloadSpeedBps : downloadSpeedBps;
        int newDnsCacheHits = ((mask & 512) != 0) ? state.dnsCacheHits : dnsCacheHits;
        long newShieldBlockedCount = ((mask & 1024) != 0) ? state.shieldBlockedCount : shieldBlockedCount;
        long newConnectedAtEpochMs = ((mask & 2048) != 0) ? state.connectedAtEpochMs : connectedAtEpochMs;
        List newSpeedHistory = ((mask & 4096) != 0) ? state.speedHistory : speedHistory;
        List newRecentFlows = ((mask & 8192) != 0) ? state.recentFlows : recentFlows;
        // Checks run on the chosen values, so a null argument passes whenever its bit takes that
        // field from state.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newStatus, "status");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newMessage, "message");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newSpeedHistory, "speedHistory");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newRecentFlows, "recentFlows");
        return new TunnelUiState(newStatus, newMessage, newLocalPort, newActiveConnections, newTotalConnections, newBytesSent, newBytesReceived, newUploadSpeedBps, newDownloadSpeedBps, newDnsCacheHits, newShieldBlockedCount, newConnectedAtEpochMs, newSpeedHistory, newRecentFlows);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelUiState)) {
            return false;
        }
        TunnelUiState tunnelUiState = (TunnelUiState) obj;
        // status is compared by reference, message and both lists by equals, and every numeric
        // field by value; all fourteen must match.
        return this.status == tunnelUiState.status && kotlin.jvm.internal.Intrinsics.areEqual(this.message, tunnelUiState.message) && this.localPort == tunnelUiState.localPort && this.activeConnections == tunnelUiState.activeConnections && this.totalConnections == tunnelUiState.totalConnections && this.bytesSent == tunnelUiState.bytesSent && this.bytesReceived == tunnelUiState.bytesReceived && this.uploadSpeedBps == tunnelUiState.uploadSpeedBps && this.downloadSpeedBps == tunnelUiState.downloadSpeedBps && this.dnsCacheHits == tunnelUiState.dnsCacheHits && this.shieldBlockedCount == tunnelUiState.shieldBlockedCount && this.connectedAtEpochMs == tunnelUiState.connectedAtEpochMs && kotlin.jvm.internal.Intrinsics.areEqual(this.speedHistory, tunnelUiState.speedHistory) && kotlin.jvm.internal.Intrinsics.areEqual(this.recentFlows, tunnelUiState.recentFlows);
    }

    @Override
    public final int hashCode() {
        // Folds all fourteen hashes in constructor order with multiplier 31, using
        // Integer.hashCode and Long.hashCode for the numbers. The reference fields are
        // dereferenced directly, which the constructor's null checks allow.
        return (((((((((((((((((((((((((this.status.hashCode() * 31) + this.message.hashCode()) * 31) + Integer.hashCode(this.localPort)) * 31) + Integer.hashCode(this.activeConnections)) * 31) + Long.hashCode(this.totalConnections)) * 31) + Long.hashCode(this.bytesSent)) * 31) + Long.hashCode(this.bytesReceived)) * 31) + Long.hashCode(this.uploadSpeedBps)) * 31) + Long.hashCode(this.downloadSpeedBps)) * 31) + Integer.hashCode(this.dnsCacheHits)) * 31) + Long.hashCode(this.shieldBlockedCount)) * 31) + Long.hashCode(this.connectedAtEpochMs)) * 31) + this.speedHistory.hashCode()) * 31) + this.recentFlows.hashCode();
    }

    @Override
    public final String toString() {
        return "TunnelUiState(status=" + this.status + ", message=" + this.message + ", localPort=" + this.localPort + ", activeConnections=" + this.activeConnections + ", totalConnections=" + this.totalConnections + ", bytesSent=" + this.bytesSent + ", bytesReceived=" + this.bytesReceived + ", uploadSpeedBps=" + this.uploadSpeedBps + ", downloadSpeedBps=" + this.downloadSpeedBps + ", dnsCacheHits=" + this.dnsCacheHits + ", shieldBlockedCount=" + this.shieldBlockedCount + ", connectedAtEpochMs=" + this.connectedAtEpochMs + ", speedHistory=" + this.speedHistory + ", recentFlows=" + this.recentFlows + ")";
    }
}
