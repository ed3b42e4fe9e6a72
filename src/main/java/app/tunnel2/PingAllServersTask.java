package app.tunnel2;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import databinding.MainBinding;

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

/**
 * Measures latency to a fixed list of five targets in parallel and posts the results to the web
 * view as a JSON array.
 */
public final class PingAllServersTask extends U0.g_2 implements a1.p_2 {
    public Object scope;
    public final MainActivity activity;

    public PingAllServersTask(MainActivity activity, JsBridge config, S0.d continuation) {
        super(continuation);
        this.activity = activity;
        this.config = config;
    }
    public final JsBridge config;

    @Override
    public final S0.d j(S0.d continuation, Object value) {
        PingAllServersTask pingAllServersTask = new PingAllServersTask(this.activity, this.config, continuation);
        pingAllServersTask.scope = value;
        return pingAllServersTask;
    }

    @Override
    public final Object e(Object object, Object object2) {
        i1.s_2 value = (i1.s_2) object;
        PingAllServersTask task = (PingAllServersTask) j((S0.d) object2, value);
        P0.i unit = P0.i.a;
        task.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object obj) {
        y1.d.m0(obj);
        i1.s_2 scope = (i1.s_2) this.scope;
        JSONArray results;
        ExecutorService pool;
        List<GameTarget> targets;
        boolean proxyReachable;
        targets = Q0.k_2.b0(new GameTarget[]{new GameTarget("valorant-tr", "Valorant İstanbul", "TR", "162.249.79.1"), new GameTarget("valorant-eu", "Valorant Frankfurt", "EU", "162.249.72.1"), new GameTarget("cs2-eu", "CS2 / Steam EU", "EU", "155.133.226.68"), new GameTarget("lol-tr", "LoL TR / Riot", "TR", "104.160.141.3"), new GameTarget("discord", "Discord Voice", "EU", "discord.com")});
        // The local proxy is probed only while CONNECTED. Otherwise every LatencyProbeTask gets
        // false.
        if (((TunnelUiState) ((k1.d) (k1.b_2) AppState.INSTANCE.state).d()).status == ConnectionStatus.CONNECTED) {
            // The local proxy counts as reachable only if a connection to it succeeds.
            Object probe;
            try {
                Socket socket = new Socket();
                try {
                    // The 300 ms connect timeout keeps the check short, so it does not delay the
                    // probes.
                    socket.connect(new InetSocketAddress("127.0.0.1", 10808), 300);
                } catch (Throwable connectError) {
                    y1.d.j(socket, connectError);
                    throw connectError;
                }
                y1.d.j(socket, null);
                probe = Boolean.TRUE;
            } catch (Throwable error) {
                probe = y1.d.o(error);
            }
            // Any connect failure, including a timeout, becomes false.
            proxyReachable = (Boolean) (probe instanceof P0.d ? Boolean.FALSE : probe);
        } else {
            proxyReachable = false;
        }
        // One thread per target, so every probe starts at once. Five targets give five threads.
        pool = Executors.newFixedThreadPool(targets.size());
        results = new JSONArray();
        try {
            JsBridge config = this.config;
            ArrayList<Future> futures = new ArrayList<>(Q0.l_2.d0(targets, 10));
            for (GameTarget target : targets) {
                futures.add(pool.submit(new LatencyProbeTask(proxyReachable, config, target, scope)));
            }
            for (Future future : futures) {
                Object outcome;
                try {
                    // Each wait is capped at 10 s, but the waits run one after another. If every
                    // probe hangs, the loop can take up to 50 s.
                    outcome = (JSONObject) future.get(10L, TimeUnit.SECONDS);
                } catch (Throwable error) {
                    outcome = y1.d.o(error);
                }
                // A failed or timed-out probe is dropped, so the array may hold fewer than five
                // entries, or none.
                if (outcome instanceof P0.d) {
                    outcome = null;
                }
                JSONObject result = (JSONObject) outcome;
                if (result != null) {
                    results.put(result);
                }
            }
        } finally {
            // Runs even if the loop throws. It interrupts probes still running after a timeout and
            // releases their threads.
            pool.shutdownNow();
        }
        String json = results.toString();
        b1.h_2.d(json, "toString(...)");
        MainActivity activity = this.activity;
        MainBinding binding = activity.binding;
        // With no binding, the task ends in an exception and posts nothing.
        if (binding == null) {
            b1.h_2.h("binding");
            throw null;
        }
        JsDispatchTask event = new JsDispatchTask(activity, json, 7);
        ((WebView) binding.webView).post(event);
        return P0.i.a;
    }
}
