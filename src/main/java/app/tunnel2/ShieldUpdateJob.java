/*
 * Runs as a coroutine body that refreshes the ad-block host list and then the access state. It
 * first reloads the list from the saved file, then downloads a fresh list with a short-lived
 * OkHttp client. A download that parses to at least 100 hosts is written back to the file and
 * swapped into AdBlockList.blockedHosts. It then syncs access through AccessGate and, when the
 * reply is approved with a profile, pushes settings and the current tunnel state to the web UI.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;
import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

public final class ShieldUpdateJob extends CoroutineTask implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ShieldUpdateJob(MainActivity activity, Continuation completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope s = (CoroutineScope) scope;
        ShieldUpdateJob job = (ShieldUpdateJob) create(s, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // invokeSuspend runs to completion here without suspending, and invoke returns Unit
        // whatever it produced.
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ShieldUpdateJob(activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        MainActivity activity = this.activity;
        // A failed result passed in is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        // The saved list is loaded first, so a failed download still leaves the last stored list
        // in effect.
        AdBlockList.reloadFromFile(activity);
        boolean allowInsecure = activity.allowInsecureTls();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Connecting is limited to 6 seconds and each read to 12 seconds.
        builder.connectTimeout(6L, unit);
        builder.readTimeout(12L, unit);
        TlsConfig.configure(builder, allowInsecure);
        OkHttpClient client = new OkHttpClient(builder);
        ConnectionPool pool = client.connectionPool();
        Dispatcher clientDispatcher = client.dispatcher();
        try
        {
            Request.Builder listRequest = new Request.Builder();
            // a "shield_list_url" setting points the list's address elsewhere (tests)
            listRequest.url(activity.getSharedPreferences("ev_vpn_prefs", 0).getString("shield_list_url", "https://blocklist-host.example/shield-ads.txt"));
            listRequest.get();
            Request request = listRequest.build();
            Call call = client.newCall(request);
            // execute blocks the calling thread until the response headers arrive or a timeout
            // hits.
            Response response = call.execute();
            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    String text = body != null ? body.string() : null;
                    if (text == null) {
                        text = "";
                    }
                    HashSet hosts = AdBlockList.parseHostList(text);
                    // lists with fewer than 100 hosts are ignored
                    if (hosts.size() >= 100) {
                        try {
                            File file = new File(activity.getFilesDir(), "shield-ads.txt");
                            // A failed file write is swallowed, and the in-memory list is still
                            // replaced.
                            FilesKt.writeText(file, text, Charsets.UTF_8);
                        } catch (Throwable throwable) {
                            ResultKt.createFailure(throwable);
                        }
                        AdBlockList.blockedHosts.set(hosts);
                    }
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } catch (Throwable throwable) {
                    // On an error inside, the response is closed with that cause attached and the
                    // error is rethrown. The outer catch swallows Exceptions, while Errors
                    // propagate after the finally.
                    CloseableKt.closeFinally(response, e);
                    throw throwable;
                }
            }
            // On the normal path the response is closed with no cause.
            CloseableKt.closeFinally(response, null);
        }
        catch (Exception e) {
            // a failed download keeps the current list
        }
        finally {
            ((ThreadPoolExecutor)clientDispatcher.executorService()).shutdown();
            // Runs on every path, so each client is used for a single request and then releases
            // its threads and connections.
            pool.evictAll();
        }
        // The result of this call is discarded.
        activity.allowInsecureTls();
        AccessGate gate = AccessGate.INSTANCE;
        JSONObject object = gate.syncAccess(activity);
        // All three conditions must hold: ok is true, status is "approved", and profileCount is
        // above zero.
        if (object.optBoolean("ok", false) && Intrinsics.areEqual(object.optString("status"), "approved") && object.optInt("profileCount", 0) > 0) {
            MainActivity.postSettingsToWeb(activity);
            // Uses the value VpnStats.state holds at this moment.
            TunnelUiState state = (TunnelUiState) VpnStats.state.getValue();
            MainActivity.pushState(activity, state);
        }
        return Unit.INSTANCE;
    }
}
