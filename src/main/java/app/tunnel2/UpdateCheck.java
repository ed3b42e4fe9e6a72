/*
 * Checks for a newer Android release by fetching manifest.json from the base URL that
 * AccessGate.resolveBaseUrl returns for the activity, then reports one JSON result through
 * JsBridge.sendUpdateResult. invoke asks create for a fresh instance and runs invokeSuspend on the
 * calling thread. The blocking call uses a private OkHttp client with a 10 second connect timeout
 * and a 20 second read timeout, and that client is torn down in a finally block. The manifest's
 * "android" object is copied into a result alongside the hard-coded current version fields, and
 * MainActivity.requiresUpdate decides the available flag. Failures during the call become a result
 * with ok false and an error text.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;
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

public final class UpdateCheck extends CoroutineTask implements Function2<Object, Object, Object> {

    /**
     * Used twice: to resolve the manifest base URL and as the argument to requiresUpdate.
     */
    public final MainActivity activity;
    public final JsBridge bridge;
    /**
     * Passed unchanged to each sendUpdateResult call so the caller can match the reply to its
     * request.
     */
    public final String callbackId;

    public UpdateCheck(Continuation continuation, MainActivity activity, String callbackId, JsBridge bridge) {
        super(continuation);
        this.activity = activity;
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UpdateCheck updateCheck = (UpdateCheck) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        updateCheck.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Unlike the admin request, the scope argument is not kept, because invokeSuspend never reads it.
        return new UpdateCheck(continuation, activity, callbackId, bridge);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            String callbackId = this.callbackId;
            JsBridge bridge = this.bridge;
            Unit unit = Unit.INSTANCE;
            // Throws the failure if the coroutine was resumed with a Result.Failure instead of a
            // value.
            ResultKt.throwOnFailure(obj);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            builder.connectTimeout(10L, timeUnit);
            builder.readTimeout(20L, timeUnit);
            TlsConfig.configure(builder, true);
            OkHttpClient client = new OkHttpClient(builder);
            ConnectionPool connectionPool = client.connectionPool();
            Dispatcher dispatcher = client.dispatcher();
            AccessGate gateInstance = AccessGate.INSTANCE;
            MainActivity activity = this.activity;
            // Resolved before the inner try, so a failure here is not turned into an error result
            // and is rethrown by the outer catch.
            String manifestUrl = AccessGate.resolveBaseUrl(gateInstance, activity).concat("/manifest.json");
            try {
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(manifestUrl);
                    requestBuilder.get();
                    Request request = requestBuilder.build();
                    Response response = client.newCall(request).execute();
                    try {
                        ResponseBody responseBody = response.body();
                        // A missing body is treated as empty text. On a success status, empty text
                        // makes new JSONObject throw, which ends in the Exception handler.
                        String text = responseBody != null ? responseBody.string() : null;
                        if (text == null) {
                            text = "";
                        }
                        // When isSuccessful() is false, the status code is put into the error text, and the
                        // manifest is never parsed.
                        if (!response.isSuccessful()) {
                            JSONObject result = new JSONObject().put("ok", false).put("error", "Güncelleme kontrolü başarısız (HTTP " + response.code() + ")");
                            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                            JsBridge.sendUpdateResult(bridge, callbackId, result);
                        } else {
                            // Parses the whole body as one JSON object; a malformed manifest
                            // throws JSONException, which is reported with its message through the
                            // Exception handler.
                            JSONObject manifest = new JSONObject(text);
                            // A missing "ok" key counts as true, so only an explicit false stops
                            // here. A missing "error" falls back to a fixed text.
                            if (!manifest.optBoolean("ok", true)) {
                                JSONObject result = new JSONObject().put("ok", false).put("error", manifest.optString("error", "Manifest hatası"));
                                Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                                JsBridge.sendUpdateResult(bridge, callbackId, result);
                            } else {
                                JSONObject androidRelease = manifest.optJSONObject("android");
                                // Without an "android" object the check still succeeds: available
                                // is false, every release field is JSON null, and a fixed message
                                // says that no release is published.
                                if (androidRelease == null) {
                                    JSONObject result = new JSONObject();
                                    result.put("ok", true);
                                    result.put("currentVersion", "3.4.6");
                                    result.put("currentVersionCode", 62);
                                    result.put("available", false);
                                    Object nullValue = JSONObject.NULL;
                                    result.put("latestVersion", nullValue);
                                    result.put("latestVersionCode", nullValue);
                                    result.put("notes", nullValue);
                                    result.put("fileName", nullValue);
                                    result.put("sizeBytes", nullValue);
                                    result.put("sha256", nullValue);
                                    result.put("publishedAt", nullValue);
                                    result.put("message", "Sunucuda yayınlanmış Android sürümü bulunmuyor.");
                                    JsBridge.sendUpdateResult(bridge, callbackId, result);
                                } else {
                                    // Blank strings become null here and also for notes, fileName,
                                    // sha256 and publishedAt. Each null is then written as JSON
                                    // null, so every key is present in the result.
                                    String version = androidRelease.optString("version", "");
                                    Intrinsics.checkNotNull(version);
                                    if (StringsKt.isBlank(version)) {
                                        version = null;
                                    }
                                    // versionCode is null only when the key is missing or JSON
                                    // null. A non-numeric value makes optInt return 0, so
                                    // {"versionCode":"x"} gives 0, not null.
                                    Integer versionCode = androidRelease.has("versionCode") && !androidRelease.isNull("versionCode") ? new Integer(androidRelease.optInt("versionCode", 0)) : null;
                                    // requiresUpdate receives the possibly null code and version
                                    // and alone decides the available flag.
                                    boolean available = MainActivity.requiresUpdate(activity, versionCode, version);
                                    // The new-version text needs both available true and a
                                    // non-null version; otherwise the up-to-date text is used.
                                    String message = !available || version == null ? "Uygulama güncel (v3.4.6)." : "Yeni sürüm mevcut: v" + version;
                                    JSONObject result = new JSONObject();
                                    result.put("ok", true);
                                    result.put("currentVersion", "3.4.6");
                                    result.put("currentVersionCode", 62);
                                    result.put("available", available);
                                    result.put("latestVersion", version == null ? JSONObject.NULL : version);
                                    result.put("latestVersionCode", versionCode == null ? JSONObject.NULL : versionCode);
                                    String notes = androidRelease.optString("notes", "");
                                    Intrinsics.checkNotNull(notes);
                                    if (StringsKt.isBlank(notes)) {
                                        notes = null;
                                    }
                                    result.put("notes", notes == null ? JSONObject.NULL : notes);
                                    String fileName = androidRelease.optString("fileName", "");
                                    Intrinsics.checkNotNull(fileName);
                                    if (StringsKt.isBlank(fileName)) {
                                        fileName = null;
                                    }
                                    result.put("fileName", fileName == null ? JSONObject.NULL : fileName);
                                    // Follows the same presence rule as versionCode: optLong
                                    // yields 0 for a non-numeric value, and a missing or null size
                                    // becomes JSON null.
                                    Object sizeBytes = androidRelease.has("sizeBytes") && !androidRelease.isNull("sizeBytes") ? new Long(androidRelease.optLong("sizeBytes")) : JSONObject.NULL;
                                    result.put("sizeBytes", sizeBytes);
                                    String sha256 = androidRelease.optString("sha256", "");
                                    Intrinsics.checkNotNull(sha256);
                                    if (StringsKt.isBlank(sha256)) {
                                        sha256 = null;
                                    }
                                    result.put("sha256", sha256 == null ? JSONObject.NULL : sha256);
                                    String publishedAt = androidRelease.optString("publishedAt", "");
                                    Intrinsics.checkNotNull(publishedAt);
                                    if (StringsKt.isBlank(publishedAt)) {
                                        publishedAt = null;
                                    }
                                    result.put("publishedAt", publishedAt == null ? JSONObject.NULL : publishedAt);
                                    result.put("message", message);
                                    JsBridge.sendUpdateResult(bridge, callbackId, result);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Close the response, keeping the original failure
                        CloseableKt.closeFinally(response, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(response, null);
                } catch (Exception ex) {
                    // Catches failures from the call, the body read, JSON parsing and result
                    // building. ok is false and error is the exception message, or a fixed
                    // fallback when the message is null. Unlike the non-success path, no status
                    // code is reported.
                    JSONObject result = new JSONObject().put("ok", false);
                    String message = ex.getMessage();
                    JSONObject resultWithError = result.put("error", message == null ? "Güncelleme kontrolü başarısız." : message);
                    Intrinsics.checkNotNullExpressionValue(resultWithError, "put(...)");
                    JsBridge.sendUpdateResult(bridge, callbackId, resultWithError);
                }
            } finally {
                ((ThreadPoolExecutor) dispatcher.executorService()).shutdown();
                // Together with the executor shutdown just before it, this releases the per-run
                // client's resources after either branch; evictAll closes the idle pooled
                // connections.
                connectionPool.evictAll();
            }
            return unit;
        } catch (Throwable th) {
            // Any other throwable, including one raised before the inner try, is rethrown
            // unchecked through rethrow.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is not checked at runtime, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
