/*
 * Keeps process-wide tunnel counters in atomic fields and mirrors them into a MutableStateFlow of
 * TunnelUiState snapshots, which observers read through readOnlyState. Each recording method first
 * updates its atomic counter once. It then loops: read the current snapshot, build a changed copy,
 * and publish it with compareAndSet, retrying if another thread replaced the snapshot meanwhile.
 * Concurrent updates are therefore not lost, and counters are not bumped twice. New events go at
 * the front of the recent-flow list, which keeps the 35 newest. Byte counts are also charged to
 * QuotaTracker.
 */
package app.tunnel2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.service.quicksettings.TileService;

import com.briberio.client.BribeRioTileService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class VpnStats {
    public static final StateFlow readOnlyState;

    /**
     * Stored by setAppContext. It is volatile so that any thread calling setConnectionState sees
     * it when asking the tile service to refresh.
     */
    public static volatile Context appContext;
    /**
     * Supplies ids for recent-flow entries, starting at 1. reset never touches it, so ids keep
     * increasing across sessions.
     */
    public static final AtomicLong nextFlowId;
    public static final AtomicLong txBytes;
    public static final AtomicLong rxBytes;
    /**
     * These hold the byte totals and wall-clock time captured when the status turns CONNECTED, and
     * are cleared or restamped by reset.
     */
    public static long txAtConnect;
    public static long rxAtConnect;
    public static long connectedAtMs;

    public static final VpnStats INSTANCE = new VpnStats();

    public static final MutableStateFlow state;
    public static final AtomicInteger activeConnections;
    public static final AtomicLong totalConnections;
    public static final AtomicInteger dnsCacheHits;
    public static final AtomicLong shieldCount;

    static {
        // The first snapshot is DISCONNECTED with a fixed prompt message, zero counters and empty
        // lists. state must exist before readOnlyState wraps it.
        TunnelUiState initial = new TunnelUiState(ConnectionStatus.DISCONNECTED, "Ba\u011flanmak i\u00e7in g\u00fc\u00e7 halkas\u0131na dokunun.", 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, CollectionsKt.emptyList(), CollectionsKt.emptyList());
        state = StateFlowKt.MutableStateFlow(initial);
        readOnlyState = FlowKt.asStateFlow(state);
        activeConnections = new AtomicInteger(0);
        totalConnections = new AtomicLong(0);
        nextFlowId = new AtomicLong(1);
        txBytes = new AtomicLong(0L);
        rxBytes = new AtomicLong(0L);
        dnsCacheHits = new AtomicInteger(0);
        shieldCount = new AtomicLong(0L);
    }

    public static void setAppContext(ContextWrapper wrapper) {
        // Only the first call stores anything, and it keeps the application context rather than
        // the wrapper passed in.
        if (appContext == null) {
            appContext = wrapper.getApplicationContext();
        }
    }

    public static void setConnectionState(ConnectionStatus status, String message, Integer localPort) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        // Read once before the loop, so the tile refresh below depends on the status seen on entry
        // rather than on each retry.
        ConnectionStatus oldStatus = ((TunnelUiState) state.getValue()).status;
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            long connectedAtNew;
            // Entering CONNECTED from any other status stamps the time and the current byte
            // totals. Staying CONNECTED keeps the earlier timestamp, and every other status sets
            // it to 0.
            if (status == ConnectionStatus.CONNECTED && old.status != ConnectionStatus.CONNECTED) {
                connectedAtMs = System.currentTimeMillis();
                txAtConnect = txBytes.get();
                rxAtConnect = rxBytes.get();
                connectedAtNew = connectedAtMs;
            } else if (status == ConnectionStatus.CONNECTED) {
                connectedAtNew = old.connectedAtEpochMs;
            } else {
                connectedAtNew = 0;
            }
            // A null port keeps the port already in the snapshot.
            int lPort = localPort != null ? localPort.intValue() : old.localPort;
            TunnelUiState updated = TunnelUiState.copy(old, status, message, lPort, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, connectedAtNew, null, null, 14328);
            if (state.compareAndSet(expected, updated)) {
                break;
            }
        }
        // The tile is asked to refresh only on an actual status change and only once a context is
        // registered. Any failure of that request is swallowed, so it cannot break the status
        // update.
        if (oldStatus != status) {
            Context ctx = appContext;
            if (ctx != null) {
                int tileState = BribeRioTileService.tileState;
                try {
                    TileService.requestListeningState(ctx.getApplicationContext(), new ComponentName(ctx.getApplicationContext(), (Class<?>) BribeRioTileService.class));
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
    }

    public static void recordConnection(String host, int port, String protocol, String route) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        // Both counters rise even for a blank host. A blank host adds no recent-flow entry, and
        // the list is left as it was.
        int active = activeConnections.incrementAndGet();
        long total = totalConnections.incrementAndGet();
        RecentFlow recentFlow = !StringsKt.isBlank(host) ? new RecentFlow(nextFlowId.getAndIncrement(), host, port, protocol, route, System.currentTimeMillis()) : null;
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            // The new entry goes first, then take(35) drops the oldest. For example, a full list
            // of 35 plus one new flow keeps the new one and the 34 most recent.
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, active, total, 0L, 0L, 0L, 0L, 0, 0L, 0L, null,
                    recentFlow != null ? CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35) : old.recentFlows, 8167);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void recordDnsQuery(String domain) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(domain, "domain");
        // Blank names are ignored entirely. Other names are logged as port 53 entries on the
        // DNS-TCP route, without changing any counter.
        if (StringsKt.isBlank(domain)) {
            return;
        }
        RecentFlow recentFlow = new RecentFlow(nextFlowId.getAndIncrement(), domain, 53, "DNS", "DNS-TCP", System.currentTimeMillis());
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, null,
                    CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35), 8191);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void recordTcpEvent(String host, int port, String protocol, String route) {
        // Unlike recordConnection, this raises only the total and leaves active connections
        // unchanged. A blank host records nothing at all.
        if (StringsKt.isBlank(host)) {
            return;
        }
        long total = totalConnections.incrementAndGet();
        RecentFlow recentFlow = new RecentFlow(nextFlowId.getAndIncrement(), host, port, protocol, route, System.currentTimeMillis());
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, total, 0L, 0L, 0L, 0L, 0, 0L, 0L, null,
                    CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35), 8175);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void recordShieldEvent(String host, int port, String protocol) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        // The shield count rises on every call, but an entry tagged SHIELD is added only when the
        // host is non-blank.
        long totalShield = shieldCount.incrementAndGet();
        RecentFlow recentFlow = !StringsKt.isBlank(host) ? new RecentFlow(nextFlowId.getAndIncrement(), host, port, protocol, "SHIELD", System.currentTimeMillis()) : null;
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, totalShield, 0L, null,
                    recentFlow != null ? CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35) : old.recentFlows, 7167);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void addTxBytes(long bytes) {
        // Zero and negative amounts return before any counter is touched.
        if (bytes <= 0) {
            return;
        }
        long total = txBytes.addAndGet(bytes);
        QuotaTracker tracker = QuotaTracker.INSTANCE;
        // Quota accounting runs only once QuotaTracker has a context. rollDayIfChanged runs before
        // the bytes are added, and usage is saved on every call.
        if (bytes > 0L && QuotaTracker.appContext != null) {
            tracker.rollDayIfChanged();
            QuotaTracker.usedBytes.addAndGet(bytes);
            QuotaTracker.saveUsage(false);
        }
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, 0L, total, 0L, 0L, 0L, 0, 0L, 0L, null, null, 16351);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void addRxBytes(long bytes) {
        if (bytes <= 0) {
            return;
        }
        // Follows the same steps as addTxBytes, but publishes the receive total.
        long total = rxBytes.addAndGet(bytes);
        QuotaTracker tracker = QuotaTracker.INSTANCE;
        if (bytes > 0L && QuotaTracker.appContext != null) {
            tracker.rollDayIfChanged();
            QuotaTracker.usedBytes.addAndGet(bytes);
            QuotaTracker.saveUsage(false);
        }
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, 0L, 0L, total, 0L, 0L, 0, 0L, 0L, null, null, 16319);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void decrementActiveConnections() {
        // The new value comes from applying ZeroFloorDecrement atomically, and the snapshot shows
        // that value rather than a recount.
        int active = activeConnections.updateAndGet(new ZeroFloorDecrement());
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, active, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, null, null, 16375);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    /**
     * Zeroes every counter and both byte baselines, but sets connectedAtMs to the current time.
     * The snapshot's two lists are replaced with empty ones, while flow ids keep counting up.
     */
    public static void reset() {
        activeConnections.set(0);
        totalConnections.set(0L);
        txBytes.set(0L);
        rxBytes.set(0L);
        dnsCacheHits.set(0);
        shieldCount.set(0L);
        txAtConnect = 0L;
        rxAtConnect = 0L;
        connectedAtMs = System.currentTimeMillis();
        while (true) {
            Object expected = state.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, CollectionsKt.emptyList(), CollectionsKt.emptyList(), 2055);
            if (state.compareAndSet(expected, updated)) {
                return;
            }
        }
    }
}
