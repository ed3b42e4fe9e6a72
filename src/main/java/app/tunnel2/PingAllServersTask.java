/*
 * Measures latency to a fixed list of five targets in parallel and sends the results to the web
 * page as one JSON array. It first applies an optional host override from preferences. When the
 * tunnel is connected, it checks whether the local proxy accepts a connection. It then submits one
 * LatencyProbeTask per target, passing that flag, the bridge, the target and the scope. Results
 * are collected in target order, dropping any that fail or time out, and the array is posted to
 * the WebView through a dispatch task tagged 7.
 */
package app.tunnel2;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import app.ui.MainBinding;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class PingAllServersTask extends CoroutineTask implements Function2<Object, Object, Object> {
    public Object scope;
    public final MainActivity activity;

    public PingAllServersTask(MainActivity activity, JsBridge jsBridge, Continuation continuation) {
        super(continuation);
        this.activity = activity;
        this.jsBridge = jsBridge;
    }
    public final JsBridge jsBridge;

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each run gets its own task carrying the given scope, with activity and bridge shared.
        PingAllServersTask pingAllServersTask = new PingAllServersTask(this.activity, this.jsBridge, continuation);
        pingAllServersTask.scope = value;
        return pingAllServersTask;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        CoroutineScope value = (CoroutineScope) object;
        PingAllServersTask task = (PingAllServersTask) create(value, (Continuation) object2);
        Unit unit = Unit.INSTANCE;
        // Runs the body synchronously on the calling thread and returns Unit.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        CoroutineScope scope = (CoroutineScope) this.scope;
        JSONArray results;
        ExecutorService pool;
        List<GameTarget> targets;
        boolean proxyReachable;
        // Five targets, each with an id, display name, region and host.
        targets = CollectionsKt.listOf(new GameTarget[]{new GameTarget("valorant-tr", "Valorant İstanbul", "TR", "162.249.79.1"), new GameTarget("valorant-eu", "Valorant Frankfurt", "EU", "162.249.72.1"), new GameTarget("cs2-eu", "CS2 / Steam EU", "EU", "155.133.226.68"), new GameTarget("lol-tr", "LoL TR / Riot", "TR", "104.160.141.3"), new GameTarget("discord", "Discord Voice", "EU", "discord.com")});
        // The "game_ping_host" setting (unset by default) points every target at another host, such
        // as 127.0.0.1 for tests.
        String pingHost = this.activity.getSharedPreferences("ev_vpn_prefs", 0).getString("game_ping_host", null);
        if (pingHost != null) {
            List<GameTarget> local = new ArrayList<>();
            for (GameTarget target : targets) {
                // Ids, names and regions stay; only the host is replaced.
                local.add(new GameTarget(target.id, target.name, target.region, pingHost));
            }
            targets = local;
        }
        // When the tunnel is in any other status the probe is skipped and proxyReachable is false.
        if (((TunnelUiState) VpnStats.state.getValue()).status == ConnectionStatus.CONNECTED) {
            // The local proxy counts as reachable only if a connection to it succeeds.
            Object probe;
            try {
                Socket socket = new Socket();
                try {
                    // Waits at most 300 ms; a refused or timed-out connect is closed and rethrown
                    // here, then caught below as a failure.
                    socket.connect(new InetSocketAddress("127.0.0.1", 10808), 300);
                } catch (Throwable connectError) {
                    CloseableKt.closeFinally(socket, connectError);
                    throw connectError;
                }
                // A successful connection is closed at once, since only the fact that it opened is
                // used.
                CloseableKt.closeFinally(socket, null);
                probe = Boolean.TRUE;
            } catch (Throwable error) {
                probe = ResultKt.createFailure(error);
            }
            // Any failure, from connect or from close, counts as unreachable.
            proxyReachable = (Boolean) (probe instanceof Result.Failure ? Boolean.FALSE : probe);
        } else {
            proxyReachable = false;
        }
        // One thread per target, so all five probes run at the same time.
        pool = Executors.newFixedThreadPool(targets.size());
        results = new JSONArray();
        try {
            JsBridge jsBridge = this.jsBridge;
            ArrayList<Future> futures = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(targets, 10));
            for (GameTarget target : targets) {
                futures.add(pool.submit(new LatencyProbeTask(proxyReachable, jsBridge, target, scope)));
            }
            for (Future future : futures) {
                Object outcome;
                try {
                    // Each wait is capped at 10 seconds from the moment get is called. A timeout,
                    // a probe exception or an interruption becomes a failure, and that target is
                    // left out of the array.
                    outcome = (JSONObject) future.get(10L, TimeUnit.SECONDS);
                } catch (Throwable error) {
                    outcome = ResultKt.createFailure(error);
                }
                if (outcome instanceof Result.Failure) {
                    outcome = null;
                }
                JSONObject result = (JSONObject) outcome;
                if (result != null) {
                    results.put(result);
                }
            }
        } finally {
            // shutdownNow interrupts any probe still running, and the finally block makes this
            // happen even if the loop throws.
            pool.shutdownNow();
        }
        String json = results.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        MainActivity activity = this.activity;
        MainBinding binding = activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The dispatch is posted so it runs on the WebView's thread; an uninitialized binding
        // throws above instead.
        JsDispatchTask event = new JsDispatchTask(activity, json, 7);
        ((WebView) binding.webView).post(event);
        return Unit.INSTANCE;
    }
}
