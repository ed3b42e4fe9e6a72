package app.tunnel2;

import com.briberio.client.MainActivity;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Lists the drop box on the active profile's server (GET /api/drop/list) and answers the page's
 * __onDropResult. The other drop tasks send their requests through send as well.
 */
public final class ListDrops extends CoroutineTask {
    public final MainActivity activity;
    public final String callbackId;
    public final JsBridge bridge;

    public ListDrops(Continuation continuation, MainActivity activity, String callbackId, JsBridge bridge) {
        super(continuation);
        this.activity = activity;
        this.callbackId = callbackId;
        this.bridge = bridge;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ListDrops(continuation, this.activity, this.callbackId, this.bridge);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Pair<String, OkHttpClient> target = JsBridge.buildProfileTarget(this.bridge);
        if (target == null) {
            reportError(this.bridge, this.callbackId, null);
            return Unit.INSTANCE;
        }
        send(this.bridge, this.callbackId, target.getSecond(),
            new Request.Builder().url(target.getFirst().concat("/api/drop/list")).get().build());
        return Unit.INSTANCE;
    }

    /** Posts a JSON body to path on the profile's server, through send. */
    static void postJson(JsBridge bridge, String callbackId, Pair<String, OkHttpClient> target, String path, String json) {
        Request request = new Request.Builder().url(target.getFirst().concat(path))
            .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8"))).build();
        send(bridge, callbackId, target.getSecond(), request);
    }

    /** Sends one drop request and passes the server's JSON on, or ok false with its error. */
    static void send(JsBridge bridge, String callbackId, OkHttpClient client, Request request) {
        try (Response response = client.newCall(request).execute()) {
            JSONObject json = AccessGate.bodyJson(response);
            if (response.isSuccessful() && json != null) {
                JsBridge.sendDropResult(bridge, callbackId, json);
            } else {
                String error = json != null ? json.optString("error") : "";
                reportError(bridge, callbackId, StringsKt.isBlank(error) ? "HTTP " + response.code() : error);
            }
        } catch (Exception failure) {
            String message = failure.getMessage();
            reportError(bridge, callbackId, message == null ? "Bağlantı hatası" : message);
        } finally {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /** ok false with the error; null means there is no server profile to drop to. */
    static void reportError(JsBridge bridge, String callbackId, String error) {
        try {
            JsBridge.sendDropResult(bridge, callbackId, new JSONObject().put("ok", false)
                .put("error", error == null ? "Dosya kutusu için aktif sunucu profili bulunamadı." : error));
        } catch (Exception unreachable) {
            throw new IllegalStateException(unreachable);
        }
    }
}
