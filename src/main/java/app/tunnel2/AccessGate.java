package app.tunnel2;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device access: the device id, the access server's address, the approval sync that fills the
 * server profiles, and the broadcast text. The profiles live only here, in memory; the access
 * server hands them out again on every sync.
 */
public final class AccessGate {
    public static final AccessGate INSTANCE = new AccessGate();

    /** The server profiles the access server gave this device; empty until it approves it. */
    public static final AtomicReference<List<ServerProfile>> profiles =
        new AtomicReference<>(Collections.<ServerProfile>emptyList());

    /** The access server; the system property points it elsewhere (tests: 127.0.0.1). */
    public static final String DEFAULT_BASE_URL = "https://access.example";

    private AccessGate() {
    }

    /** A random id made once and kept in bpdies_access_prefs. */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("bpdies_access_prefs", 0);
        String deviceId = prefs.getString("device_id", "");
        if (deviceId == null || StringsKt.isBlank(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /** A client for one exchange with the access server; the caller shuts it down. */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        TlsConfig.configure(builder, true);
        return new OkHttpClient(builder);
    }

    /** The access server's root, without a trailing slash. */
    public static String resolveBaseUrl(AccessGate gate, Context context) {
        return StringsKt.trimEnd(System.getProperty("bpdies.access.url", DEFAULT_BASE_URL), '/');
    }

    /** The root of the access server's API. */
    public static String resolveApiBase(Context context) {
        return resolveBaseUrl(INSTANCE, context).concat("/api");
    }

    /**
     * Asks the access server about this device (id and device token). When it answers approved,
     * its profiles become the app's profiles; any other answer, or a refusal (HTTP 401/403), clears
     * them. A server that cannot be reached leaves the last known state. Never throws.
     */
    public final JSONObject syncAccess(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("bpdies_access_prefs", 0);
        String savedStatus = prefs.getString("access_status", "none");
        String userName = prefs.getString("user_name", "");
        OkHttpClient client = createClient();
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("deviceId", getDeviceId(context));
            requestJson.put("deviceToken", prefs.getString("device_token", ""));
            requestJson.put("platform", "android");
            Request request = new Request.Builder()
                .url(resolveApiBase(context).concat("/access/sync"))
                .post(RequestBody.create(requestJson.toString(), MediaType.parse("application/json; charset=utf-8")))
                .build();
            try (Response response = client.newCall(request).execute()) {
                JSONObject responseJson = bodyJson(response);
                if (!response.isSuccessful() || responseJson == null) {
                    String error = responseJson != null ? responseJson.optString("error") : "";
                    if (StringsKt.isBlank(error)) {
                        error = "Erişim durumu alınamadı (HTTP " + response.code() + ")";
                    }
                    if (response.code() == 401 || response.code() == 403) {
                        // The server refused the device: the access it granted ends, as on a rejected answer.
                        savedStatus = "rejected";
                        prefs.edit().putString("access_status", savedStatus).apply();
                        NetworkUtils.saveProfiles(context, new ArrayList<>(), NetworkUtils.getActiveProfileId(context));
                    }
                    return new JSONObject().put("ok", false).put("status", savedStatus)
                        .put("userName", userName).put("profileCount", profiles.get().size()).put("error", error);
                }
                String status = StringsKt.trim((CharSequence) responseJson.optString("status", "none")).toString();
                if (status.length() == 0) {
                    status = "none";
                }
                String newName = StringsKt.trim((CharSequence) responseJson.optString("userName", userName)).toString();
                SharedPreferences.Editor editor = prefs.edit().putString("access_status", status).putString("user_name", newName);
                String deviceToken = StringsKt.trim((CharSequence) responseJson.optString("deviceToken", "")).toString();
                if (deviceToken.length() > 0) {
                    editor.putString("device_token", deviceToken);
                }
                editor.apply();
                ArrayList<ServerProfile> list = new ArrayList<>();
                if (status.equals("approved")) {
                    JSONArray items = responseJson.optJSONArray("profiles");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        String id = StringsKt.trim((CharSequence) item.optString("id", "")).toString();
                        if (id.length() == 0) {
                            continue;
                        }
                        list.add(new ServerProfile(id, item.optString("name", id),
                            StringsKt.trim((CharSequence) item.optString("serverUrl", "")).toString(),
                            StringsKt.trim((CharSequence) item.optString("token", "")).toString(),
                            item.optBoolean("locked", false), item.optString("password", "")));
                    }
                }
                NetworkUtils.saveProfiles(context, list, NetworkUtils.getActiveProfileId(context));
                return new JSONObject().put("ok", responseJson.optBoolean("ok", true)).put("status", status)
                    .put("userName", newName).put("profileCount", profiles.get().size());
            }
        } catch (Exception failure) {
            String message = failure.getMessage();
            try {
                return new JSONObject().put("ok", false).put("status", savedStatus).put("userName", userName)
                    .put("profileCount", profiles.get().size())
                    .put("error", message == null ? "Erişim sunucusuna ulaşılamadı." : message);
            } catch (Exception unreachable) {
                return new JSONObject();
            }
        } finally {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /** The response body as JSON, or null when it is empty or not JSON. */
    static JSONObject bodyJson(Response response) throws java.io.IOException {
        ResponseBody body = response.body();
        String text = body != null ? body.string() : "";
        try {
            return new JSONObject(text);
        } catch (Exception parseFailure) {
            return null;
        }
    }

    /** The access server's broadcast: its JSON when it answers, otherwise ok false and an error. */
    public final JSONObject fetchBroadcast() {
        OkHttpClient client = createClient();
        try {
            Request request = new Request.Builder().url(resolveBaseUrl(INSTANCE, null).concat("/api/broadcast")).get().build();
            try (Response response = client.newCall(request).execute()) {
                JSONObject responseJson = bodyJson(response);
                if (response.isSuccessful() && responseJson != null) {
                    return responseJson;
                }
                String error = responseJson != null ? responseJson.optString("error") : "";
                return new JSONObject().put("ok", false)
                    .put("error", StringsKt.isBlank(error) ? "Duyuru alınamadı (HTTP " + response.code() + ")" : error);
            }
        } catch (Exception failure) {
            String message = failure.getMessage();
            try {
                return new JSONObject().put("ok", false).put("error", message == null ? "Duyuru alınamadı." : message);
            } catch (Exception unreachable) {
                return new JSONObject();
            }
        } finally {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }
}
