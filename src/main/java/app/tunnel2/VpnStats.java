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
    public static final StateFlow history;

    public static volatile Context appContext;
    public static final AtomicLong nextId;
    public static final AtomicLong txBytes;
    public static final AtomicLong rxBytes;
    public static long txAtConnect;
    public static long rxAtConnect;
    public static long connectedAtMs;

    public static final VpnStats INSTANCE = new VpnStats();

    public static final MutableStateFlow state;
    public static final AtomicInteger pendingCount;
    public static final AtomicLong eventCount;
    public static final AtomicInteger retryCount;
    public static final AtomicLong shieldCount;

    static {
        TunnelUiState initial = new TunnelUiState(ConnectionStatus.DISCONNECTED, "Ba\u011flanmak i\u00e7in g\u00fc\u00e7 halkas\u0131na dokunun.", 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, CollectionsKt.emptyList(), CollectionsKt.emptyList());
        state = StateFlowKt.MutableStateFlow(initial);
        history = FlowKt.asStateFlow(state);
        pendingCount = new AtomicInteger(0);
        eventCount = new AtomicLong(0);
        nextId = new AtomicLong(1);
        txBytes = new AtomicLong(0L);
        rxBytes = new AtomicLong(0L);
        retryCount = new AtomicInteger(0);
        shieldCount = new AtomicLong(0L);
    }

    public static void setAppContext(ContextWrapper wrapper) {
        if (appContext == null) {
            appContext = wrapper.getApplicationContext();
        }
    }

    public static void setConnectionState(ConnectionStatus status, String message, Integer localPort) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        MutableStateFlow stateHolder = state;
        ConnectionStatus oldStatus = ((TunnelUiState) stateHolder.getValue()).status;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            long connectedAtNew;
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
            int lPort = localPort != null ? localPort.intValue() : old.localPort;
            TunnelUiState updated = TunnelUiState.copy$default(old, status, message, lPort, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, connectedAtNew, null, null, 14328);
            if (stateHolder.compareAndSet(expected, updated)) {
                break;
            }
        }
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
        int connectionPending = pendingCount.incrementAndGet();
        long totalEvent = eventCount.incrementAndGet();
        RecentFlow recentFlow = !StringsKt.isBlank(host) ? new RecentFlow(nextId.getAndIncrement(), host, port, protocol, route, System.currentTimeMillis()) : null;
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, connectionPending, totalEvent, 0L, 0L, 0L, 0L, 0, 0L, 0L, null,
                    recentFlow != null ? CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35) : old.recentFlows, 8167);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void recordDnsQuery(String domain) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(domain, "domain");
        if (StringsKt.isBlank(domain)) {
            return;
        }
        RecentFlow recentFlow = new RecentFlow(nextId.getAndIncrement(), domain, 53, "DNS", "DNS-TCP", System.currentTimeMillis());
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, null,
                    CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35), 8191);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void recordTcpEvent(String host, int port, String protocol, String route) {
        if (StringsKt.isBlank(host)) {
            return;
        }
        long totalEvent = eventCount.incrementAndGet();
        RecentFlow recentFlow = new RecentFlow(nextId.getAndIncrement(), host, port, protocol, route, System.currentTimeMillis());
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, 0, totalEvent, 0L, 0L, 0L, 0L, 0, 0L, 0L, null,
                    CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35), 8175);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void recordShieldEvent(String host, int port, String protocol) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        long totalShield = shieldCount.incrementAndGet();
        RecentFlow recentFlow = !StringsKt.isBlank(host) ? new RecentFlow(nextId.getAndIncrement(), host, port, protocol, "SHIELD", System.currentTimeMillis()) : null;
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, totalShield, 0L, null,
                    recentFlow != null ? CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(recentFlow), (Iterable) old.recentFlows), 35) : old.recentFlows, 7167);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void addTxBytes(long bytes) {
        if (bytes <= 0) {
            return;
        }
        long total = txBytes.addAndGet(bytes);
        QuotaTracker tracker = QuotaTracker.INSTANCE;
        if (bytes > 0L && QuotaTracker.appContext != null) {
            tracker.rollDayIfChanged();
            QuotaTracker.usedBytes.addAndGet(bytes);
            QuotaTracker.saveUsage(false);
        }
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, 0, 0L, total, 0L, 0L, 0L, 0, 0L, 0L, null, null, 16351);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void addRxBytes(long bytes) {
        if (bytes <= 0) {
            return;
        }
        long total = rxBytes.addAndGet(bytes);
        QuotaTracker tracker = QuotaTracker.INSTANCE;
        if (bytes > 0L && QuotaTracker.appContext != null) {
            tracker.rollDayIfChanged();
            QuotaTracker.usedBytes.addAndGet(bytes);
            QuotaTracker.saveUsage(false);
        }
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, 0, 0L, 0L, total, 0L, 0L, 0, 0L, 0L, null, null, 16319);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void updateRetries() {
        int retries = pendingCount.updateAndGet(new ZeroFloorDecrement());
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, retries, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, null, null, 16375);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }

    public static void reset() {
        pendingCount.set(0);
        eventCount.set(0L);
        txBytes.set(0L);
        rxBytes.set(0L);
        retryCount.set(0);
        shieldCount.set(0L);
        txAtConnect = 0L;
        rxAtConnect = 0L;
        connectedAtMs = System.currentTimeMillis();
        MutableStateFlow stateHolder = state;
        while (true) {
            Object expected = stateHolder.getValue();
            TunnelUiState old = (TunnelUiState) expected;
            TunnelUiState updated = TunnelUiState.copy$default(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, CollectionsKt.emptyList(), CollectionsKt.emptyList(), 2055);
            if (stateHolder.compareAndSet(expected, updated)) {
                return;
            }
        }
    }
}
