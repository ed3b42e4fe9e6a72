/*
 * Sends one HTTP request to an admin endpoint with the X-Admin-Key header and reports the outcome
 * through JsBridge.sendAdminResult as a JSON object with ok, statusCode, latencyMs, data and
 * error. It follows the coroutine-task pattern: invoke asks create for a fresh instance bound to
 * the given scope and continuation, then runs invokeSuspend. invokeSuspend builds a private OkHttp
 * client, performs a blocking call and releases that client in a finally block. An Exception
 * during the call or while building the reply becomes a result with ok false and statusCode 0, so
 * the callbackId still gets an answer.
 */
package app.tunnel2;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class AdminApiRequest extends CoroutineTask implements Function2<Object, Object, Object> {

    /**
     * Set only by create; holds the scope passed to invoke and is read back as a CoroutineScope at
     * the start of invokeSuspend.
     */
    public Object scope;
    public final String url;
    public final String adminKey;
    public final String method;
    public final String body;
    public final JsBridge bridge;
    /**
     * Passed unchanged to JsBridge.sendAdminResult so the caller can match the reply to its
     * request.
     */
    public final String callbackId;

    public AdminApiRequest(String url, String adminKey, String method, String body, JsBridge bridge, String callbackId, Continuation continuation) {
        super(continuation);
        this.url = url;
        this.adminKey = adminKey;
        this.method = method;
        this.body = body;
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        AdminApiRequest adminApiRequest = (AdminApiRequest) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        adminApiRequest.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        AdminApiRequest adminApiRequest = new AdminApiRequest(url, adminKey, method, body, bridge, callbackId, continuation);
        adminApiRequest.scope = scope;
        return adminApiRequest;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            String callbackId = this.callbackId;
            JsBridge bridge = this.bridge;
            // Throws the failure if the coroutine was resumed with a Result.Failure instead of a
            // value.
            ResultKt.throwOnFailure(obj);
            CoroutineScope scope = (CoroutineScope) this.scope;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // Connecting gives up after 8 seconds and each read after 12; a timeout surfaces as an
            // exception handled by the Exception branch below.
            builder.connectTimeout(8L, timeUnit);
            builder.readTimeout(12L, timeUnit);
            TlsConfig.configure(builder, true);
            OkHttpClient client = new OkHttpClient(builder);
            // The pool and dispatcher are captured before the try so the finally block can release
            // them after either outcome.
            ConnectionPool connectionPool = client.connectionPool();
            Dispatcher dispatcher = client.dispatcher();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            try {
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    requestBuilder.header("X-Admin-Key", adminKey);
                    // Only POST carries a body. Any other method string is sent through get() with
                    // no body.
                    if (StringsKt.equals(method, "POST", true)) {
                        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
                        // The method name is matched case-insensitively, so "post" also sends
                        // POST. A blank body such as "" or "  " is replaced by "{}".
                        requestBuilder.method("POST", RequestBody.create(StringsKt.isBlank(body) ? "{}" : body, mediaType));
                    } else {
                        requestBuilder.get();
                    }
                    Request request = requestBuilder.build();
                    // execute() blocks until the response arrives or a timeout or I/O error
                    // throws.
                    Response response = client.newCall(request).execute();
                    int statusCode = response.code();
                    try {
                        // Clamped to at least 1 ms, so a reply measured at 0 ms is reported as
                        // latencyMs 1.
                        long latencyMs = RangesKt.coerceAtLeast(SystemClock.elapsedRealtime() - elapsedRealtime, 1L);
                        ResponseBody responseBody = response.body();
                        // string() reads the whole body into memory; a missing body gives null
                        // text.
                        String text = responseBody != null ? responseBody.string() : null;
                        Object parsed;
                        try {
                            // A parse failure, for example an empty body or a top-level JSON
                            // array, is captured as a Result.Failure instead of escaping. data
                            // then becomes null and is sent as JSON null.
                            parsed = new JSONObject(text == null ? "" : text);
                        } catch (Throwable th) {
                            parsed = ResultKt.createFailure(th);
                        }
                        JSONObject data = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
                        JSONObject result = new JSONObject().put("ok", response.isSuccessful()).put("statusCode", statusCode).put("latencyMs", latencyMs).put("data", data == null ? JSONObject.NULL : data);
                        Object error;
                        if (response.isSuccessful()) {
                            error = JSONObject.NULL;
                        } else {
                            // optString returns "" for a missing key, so a missing or blank error
                            // field falls through to the generic text. For example, status 404
                            // with body {"error":" "} yields error "HTTP 404".
                            String message = data != null ? data.optString("error") : null;
                            if (message != null && StringsKt.isBlank(message)) {
                                message = null;
                            }
                            error = message != null ? message : "HTTP " + statusCode;
                        }
                        // On success error is JSON null, so the error key is present in every
                        // result.
                        JSONObject resultWithError = result.put("error", error);
                        Intrinsics.checkNotNull(resultWithError);
                        JsBridge.sendAdminResult(bridge, callbackId, resultWithError);
                    } catch (Throwable th) {
                        // Close the response, keeping the original failure
                        CloseableKt.closeFinally(response, th);
                        throw th;
                    }
                    // Closes the response on the normal path; the Throwable branch above has
                    // already closed it before rethrowing.
                    CloseableKt.closeFinally(response, null);
                } catch (Exception ex) {
                    // Reached on failures while building the request, making the call, reading the
                    // body or sending the result. Latency here is the time until the failure, with
                    // the same 1 ms floor. The reply carries statusCode 0, data null and the
                    // exception message, or a fixed fallback text when the message is null.
                    long latencyMs = RangesKt.coerceAtLeast(SystemClock.elapsedRealtime() - elapsedRealtime, 1L);
                    JSONObject result = new JSONObject().put("ok", false).put("statusCode", 0).put("latencyMs", latencyMs).put("data", JSONObject.NULL);
                    String message = ex.getMessage();
                    JSONObject resultWithError = result.put("error", message == null ? "Bağlantı hatası" : message);
                    Intrinsics.checkNotNullExpressionValue(resultWithError, "put(...)");
                    JsBridge.sendAdminResult(bridge, callbackId, resultWithError);
                }
            } finally {
                // Each run owns its client, so after either branch its dispatcher executor is shut
                // down and its idle pooled connections are evicted.
                dispatcher.executorService().shutdown();
                connectionPool.evictAll();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Anything not caught above, including Errors and a failed resume, is rethrown
            // unchecked through rethrow.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is not checked at runtime, so the original throwable propagates unwrapped; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
