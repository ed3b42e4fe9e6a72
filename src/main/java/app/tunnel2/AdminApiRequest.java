package app.tunnel2;

import android.os.SystemClock;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Sends one admin HTTP request carrying the X-Admin-Key header, then always reports an outcome to
 * the bridge under callbackId, including when the request fails.
 */
public final class AdminApiRequest extends U0.g_2 implements a1.p_2 {

    public Object scope;
    public final String url;
    public final String adminKey;
    public final String method;
    public final String body;
    public final JsBridge bridge;
    public final String callbackId;

    public AdminApiRequest(String url, String adminKey, String method, String body, JsBridge bridge, String callbackId, S0.d continuation) {
        super(continuation);
        this.url = url;
        this.adminKey = adminKey;
        this.method = method;
        this.body = body;
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        // j takes the continuation first, so the two arguments are passed to it in reverse order.
        AdminApiRequest adminApiRequest = (AdminApiRequest) j((S0.d) obj2, (i1.s_2) obj);
        P0.i unit = P0.i.a;
        adminApiRequest.m(unit);
        return unit;
    }

    @Override
    public final S0.d j(S0.d continuation, Object obj) {
        // Each run gets a fresh instance with the same request fields; only scope differs.
        AdminApiRequest adminApiRequest = new AdminApiRequest(url, adminKey, method, body, bridge, callbackId, continuation);
        adminApiRequest.scope = obj;
        return adminApiRequest;
    }

    @Override
    public final Object m(Object obj) {
        try {
            String callbackId = this.callbackId;
            JsBridge bridge = this.bridge;
            y1.d.m0(obj);
            i1.s_2 scope = (i1.s_2) this.scope;
            HttpClientConfigCompanion config = HttpClientConfig.companion;
            q1.q_2 builder = new q1.q_2();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // The client is built anew for each request, with 8 and 12 second limits, and it is
            // torn down in the finally block.
            builder.a(8L, timeUnit);
            builder.c(12L, timeUnit);
            HttpClientConfig.configure(builder, true);
            q1.r_2 client = new q1.r_2(builder);
            app.tunnel2.Y0_2 connectionPool = client.b;
            A.j_2 dispatcher = client.a;
            // elapsedRealtime is monotonic, so the measured latency is not affected by wall-clock
            // changes.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            try {
                try {
                    f0.b_2 requestBuilder = new f0.b_2();
                    requestBuilder.o(url);
                    requestBuilder.i("X-Admin-Key", adminKey);
                    // Only POST carries a body. Any other method string is sent through g() with
                    // no body.
                    if (h1.s_2.N(method, "POST")) {
                        Pattern pattern = q1.p_2.c;
                        q1.p_2 mediaType = h.a_2.r("application/json; charset=utf-8");
                        // A blank or empty body is sent as "{}", so the server always receives a
                        // JSON object.
                        requestBuilder.j("POST", h.a_2.e(h1.k_2.Z(body) ? "{}" : body, mediaType));
                    } else {
                        requestBuilder.g();
                    }
                    m.u_2 request = requestBuilder.a();
                    q1.v_2 response = new u1.j_2(client, request, false).e();
                    int statusCode = response.d;
                    try {
                        long latencyMs = y1.l_2.o(SystemClock.elapsedRealtime() - elapsedRealtime, 1L);
                        q1.w_2 responseBody = response.g;
                        String text = responseBody != null ? responseBody.h() : null;
                        Object parsed;
                        try {
                            parsed = new JSONObject(text == null ? "" : text);
                        } catch (Throwable th) {
                            parsed = y1.d.o(th);
                        }
                        // A body that is missing or is not a JSON object leaves data null, and the
                        // result reports "data": null.
                        JSONObject data = (JSONObject) (parsed instanceof P0.d ? null : parsed);
                        JSONObject result = new JSONObject().put("ok", response.c()).put("statusCode", statusCode).put("latencyMs", latencyMs).put("data", data == null ? JSONObject.NULL : data);
                        Object error;
                        if (response.c()) {
                            error = JSONObject.NULL;
                        } else {
                            // optString gives "" for a missing field, so a missing or blank
                            // "error" falls back to the status text, for example "HTTP 503".
                            String message = data != null ? data.optString("error") : null;
                            if (message != null && h1.k_2.Z(message)) {
                                message = null;
                            }
                            error = message != null ? message : "HTTP " + statusCode;
                        }
                        JSONObject resultWithError = result.put("error", error);
                        b1.h_2.b(resultWithError);
                        JsBridge.sendAdminResult(bridge, callbackId, resultWithError);
                    } catch (Throwable th) {
                        // Close the response, keeping the original failure
                        y1.d.j(response, th);
                        throw th;
                    }
                    y1.d.j(response, null);
                } catch (Exception ex) {
                    // Reaching this point means no usable response arrived, so statusCode 0 marks
                    // the failure. A fixed text is used when the exception has no message.
                    long latencyMs = y1.l_2.o(SystemClock.elapsedRealtime() - elapsedRealtime, 1L);
                    JSONObject result = new JSONObject().put("ok", false).put("statusCode", 0).put("latencyMs", latencyMs).put("data", JSONObject.NULL);
                    String message = ex.getMessage();
                    JSONObject resultWithError = result.put("error", message == null ? "Bağlantı hatası" : message);
                    b1.h_2.d(resultWithError, "put(...)");
                    JsBridge.sendAdminResult(bridge, callbackId, resultWithError);
                }
            } finally {
                ((ThreadPoolExecutor) dispatcher.c()).shutdown();
                connectionPool.e();
            }
            return P0.i.a;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
