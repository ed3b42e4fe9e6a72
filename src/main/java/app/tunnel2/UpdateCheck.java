package app.tunnel2;

import com.briberio.client.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fetches manifest.json from the configured server and reports whether a newer Android build
 * exists. Every outcome, including network and parse errors, is sent to callbackId.
 */
public final class UpdateCheck extends U0.g_2 implements a1.p_2 {

    public final MainActivity activity;
    public final JsBridge bridge;
    public final String callbackId;

    public UpdateCheck(S0.d continuation, MainActivity activity, String callbackId, JsBridge bridge) {
        super(continuation);
        this.activity = activity;
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        UpdateCheck updateCheck = (UpdateCheck) j((S0.d) obj2, (i1.s_2) obj);
        P0.i unit = P0.i.a;
        updateCheck.m(unit);
        return unit;
    }

    @Override
    public final S0.d j(S0.d continuation, Object obj) {
        // Unlike the admin request, the second argument is not kept, because m never reads it.
        return new UpdateCheck(continuation, activity, callbackId, bridge);
    }

    @Override
    public final Object m(Object obj) {
        try {
            String callbackId = this.callbackId;
            JsBridge bridge = this.bridge;
            P0.i unit = P0.i.a;
            y1.d.m0(obj);
            HttpClientConfigCompanion config = HttpClientConfig.companion;
            q1.q_2 builder = new q1.q_2();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // These limits are longer than the admin request's. The client is created per check
            // and shut down in the finally block.
            builder.a(10L, timeUnit);
            builder.c(20L, timeUnit);
            HttpClientConfig.configure(builder, true);
            q1.r_2 client = new q1.r_2(builder);
            app.tunnel2.Y0_2 connectionPool = client.b;
            A.j_2 dispatcher = client.a;
            ServerSettings settings = ServerSettings.INSTANCE;
            MainActivity activity = this.activity;
            // The manifest location follows the current ServerSettings base URL, so changing the
            // server also changes where updates are checked.
            String manifestUrl = ServerSettings.baseUrl(settings, activity).concat("/manifest.json");
            try {
                try {
                    f0.b_2 requestBuilder = new f0.b_2();
                    requestBuilder.o(manifestUrl);
                    requestBuilder.g();
                    m.u_2 request = requestBuilder.a();
                    q1.v_2 response = new u1.j_2(client, request, false).e();
                    try {
                        q1.w_2 responseBody = response.g;
                        String text = responseBody != null ? responseBody.h() : null;
                        // A missing body becomes "". On a successful response, that makes the
                        // manifest parse throw, and the outer catch reports it.
                        if (text == null) {
                            text = "";
                        }
                        // When c() is false, the status code is put into the error text, and the
                        // manifest is never parsed.
                        if (!response.c()) {
                            JSONObject result = new JSONObject().put("ok", false).put("error", "Güncelleme kontrolü başarısız (HTTP " + response.d + ")");
                            b1.h_2.d(result, "put(...)");
                            JsBridge.sendUpdateResult(bridge, callbackId, result);
                        } else {
                            // The body must be a JSON object. Anything else throws and is reported
                            // with the exception message.
                            JSONObject manifest = new JSONObject(text);
                            // A missing "ok" counts as true. Only an explicit false reports the
                            // manifest's own error, with a fixed fallback text.
                            if (!manifest.optBoolean("ok", true)) {
                                JSONObject result = new JSONObject().put("ok", false).put("error", manifest.optString("error", "Manifest hatası"));
                                b1.h_2.d(result, "put(...)");
                                JsBridge.sendUpdateResult(bridge, callbackId, result);
                            } else {
                                JSONObject androidRelease = manifest.optJSONObject("android");
                                // A manifest without an "android" object is still a success. It
                                // sends the same keys as the other branch, with available false
                                // and every release field null, so the caller sees one shape.
                                if (androidRelease == null) {
                                    JSONObject result = new JSONObject();
                                    result.put("ok", true);
                                    // The current version and code literals are repeated in the
                                    // other success branch and in the up-to-date message, so all
                                    // of them must change together.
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
                                    String version = androidRelease.optString("version", "");
                                    b1.h_2.b(version);
                                    if (h1.k_2.Z(version)) {
                                        version = null;
                                    }
                                    // The version code is read only when the key is present and
                                    // not null. optInt coerces "63" to 63 but turns a non-numeric
                                    // value such as "abc" into 0.
                                    Integer versionCode = androidRelease.has("versionCode") && !androidRelease.isNull("versionCode") ? new Integer(androidRelease.optInt("versionCode", 0)) : null;
                                    boolean available = MainActivity.isUpdateAvailable(activity, versionCode, version);
                                    // The up-to-date message is shown when no update is available,
                                    // and also when an update is flagged but no version string was
                                    // given.
                                    String message = !available || version == null ? "Uygulama güncel (v3.4.6)." : "Yeni sürüm mevcut: v" + version;
                                    JSONObject result = new JSONObject();
                                    result.put("ok", true);
                                    result.put("currentVersion", "3.4.6");
                                    result.put("currentVersionCode", 62);
                                    result.put("available", available);
                                    result.put("latestVersion", version == null ? JSONObject.NULL : version);
                                    result.put("latestVersionCode", versionCode == null ? JSONObject.NULL : versionCode);
                                    // Optional text fields that are blank or missing are sent as
                                    // JSON null, never as "".
                                    String notes = androidRelease.optString("notes", "");
                                    b1.h_2.b(notes);
                                    if (h1.k_2.Z(notes)) {
                                        notes = null;
                                    }
                                    result.put("notes", notes == null ? JSONObject.NULL : notes);
                                    String fileName = androidRelease.optString("fileName", "");
                                    b1.h_2.b(fileName);
                                    if (h1.k_2.Z(fileName)) {
                                        fileName = null;
                                    }
                                    result.put("fileName", fileName == null ? JSONObject.NULL : fileName);
                                    // A present, non-null sizeBytes is sent as a Long. A
                                    // non-numeric value becomes 0.
                                    Object sizeBytes = androidRelease.has("sizeBytes") && !androidRelease.isNull("sizeBytes") ? new Long(androidRelease.optLong("sizeBytes")) : JSONObject.NULL;
                                    result.put("sizeBytes", sizeBytes);
                                    String sha256 = androidRelease.optString("sha256", "");
                                    b1.h_2.b(sha256);
                                    if (h1.k_2.Z(sha256)) {
                                        sha256 = null;
                                    }
                                    result.put("sha256", sha256 == null ? JSONObject.NULL : sha256);
                                    String publishedAt = androidRelease.optString("publishedAt", "");
                                    b1.h_2.b(publishedAt);
                                    if (h1.k_2.Z(publishedAt)) {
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
                        y1.d.j(response, th);
                        throw th;
                    }
                    y1.d.j(response, null);
                } catch (Exception ex) {
                    // This result has only ok and error, with no status code or version fields.
                    JSONObject result = new JSONObject().put("ok", false);
                    String message = ex.getMessage();
                    JSONObject resultWithError = result.put("error", message == null ? "Güncelleme kontrolü başarısız." : message);
                    b1.h_2.d(resultWithError, "put(...)");
                    JsBridge.sendUpdateResult(bridge, callbackId, resultWithError);
                }
            } finally {
                ((ThreadPoolExecutor) dispatcher.c()).shutdown();
                connectionPool.e();
            }
            return unit;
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
