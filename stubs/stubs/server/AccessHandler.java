/*
 * Stand-in for the access, update, broadcast, admin and file-drop endpoints of the server:
 *   POST /api/access/request {deviceId,name,platform,inviteCode}: a new device is kept "pending"
 *        (and gets its deviceToken) until an admin approves it.
 *   POST /api/access/sync {deviceId,deviceToken}: the device's status; when approved, also the
 *        profiles of the server's configuration file ("profiles").
 *   GET  /api/admin/devices, POST /api/admin/devices/approve|reject {deviceId}: the admin API,
 *        X-Admin-Key = the admin key given on the command line.
 *   GET  /api/broadcast: the "broadcast" object of the configuration.
 *   GET  /manifest.json: the "android" release of the configuration, with the size and real SHA-256
 *        of the APK file it names ("apk"); GET /updates/download/android (Bearer key) serves that file.
 *   /api/drop/list, /api/drop/text, /api/drop/file, /api/drop/download/{id}, /api/drop/delete: a
 *        drop box kept in dataDir/drop (one .json per item, file contents in .bin).
 * The configuration file is read on every request, so it can be changed while the server runs.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessHandler implements StandInServer.Handler {
    private final StandInServer server;
    /** deviceId -> {deviceId, name, platform, inviteCode, status, deviceToken, createdAt} */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    public AccessHandler(StandInServer server) {
        this.server = server;
    }

    /** The one line StandInServer calls. */
    public static void registerAll(StandInServer server) {
        AccessHandler handler = new AccessHandler(server);
        for (String prefix : new String[]{"/api/access/", "/api/admin/", "/api/broadcast", "/manifest.json", "/updates/download/", "/api/drop/"}) {
            server.register(prefix, handler);
        }
    }

    @Override
    public MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if (path.equals("/api/access/request") && method.equals("POST")) return accessRequest(body(request));
        if (path.equals("/api/access/sync") && method.equals("POST")) return sync(body(request));
        if (path.startsWith("/api/admin/")) return admin(request, path);
        if (path.equals("/api/broadcast")) {
            JSONObject broadcast = config().optJSONObject("broadcast");
            return ok(broadcast != null ? new JSONObject(broadcast.toString()).put("ok", true) : new JSONObject().put("ok", true).put("message", ""));
        }
        if (path.equals("/manifest.json")) return manifest();
        if (path.equals("/updates/download/android")) {
            if (!server.authorized(request)) return StandInServer.unauthorized();
            File apk = apkFile();
            if (apk == null || !apk.isFile()) return error(404, "APK yok");
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
        }
        if (path.startsWith("/api/drop/")) return drop(request, path.substring("/api/drop/".length()));
        return error(404, "not found");
    }

    // ---- access ----

    private synchronized MockResponse accessRequest(JSONObject in) throws Exception {
        String deviceId = in.optString("deviceId", "").trim();
        if (deviceId.isEmpty()) return error(400, "deviceId gerekli");
        JSONObject device = devices.get(deviceId);
        JSONObject out = new JSONObject().put("ok", true);
        if (device == null) {
            device = new JSONObject().put("deviceId", deviceId).put("name", in.optString("name", ""))
                .put("platform", in.optString("platform", "")).put("inviteCode", in.optString("inviteCode", ""))
                .put("status", "pending").put("deviceToken", UUID.randomUUID().toString())
                .put("createdAt", System.currentTimeMillis());
            devices.put(deviceId, device);
            out.put("deviceToken", device.getString("deviceToken"));
        }
        return ok(out.put("status", device.getString("status")).put("userName", device.getString("name")));
    }

    private MockResponse sync(JSONObject in) throws Exception {
        JSONObject device = devices.get(in.optString("deviceId", ""));
        if (device == null) return ok(new JSONObject().put("ok", true).put("status", "none").put("profiles", new JSONArray()));
        if (!device.getString("deviceToken").equals(in.optString("deviceToken", ""))) return error(403, "Cihaz anahtarı geçersiz");
        String status = device.getString("status");
        JSONObject out = new JSONObject().put("ok", true).put("status", status).put("userName", device.getString("name"));
        JSONArray profiles = config().optJSONArray("profiles");
        return ok(out.put("profiles", status.equals("approved") && profiles != null ? profiles : new JSONArray()));
    }

    private MockResponse admin(RecordedRequest request, String path) throws Exception {
        if (server.adminKey == null || !server.adminKey.equals(request.getHeader("X-Admin-Key"))) return error(401, "Yönetici anahtarı hatalı");
        if (path.equals("/api/admin/devices")) {
            JSONArray list = new JSONArray();
            for (JSONObject device : devices.values()) {
                JSONObject entry = new JSONObject(device.toString());
                entry.remove("deviceToken");
                list.put(entry);
            }
            return ok(new JSONObject().put("ok", true).put("devices", list));
        }
        boolean approve = path.equals("/api/admin/devices/approve");
        if ((approve || path.equals("/api/admin/devices/reject")) && request.getMethod().equals("POST")) {
            JSONObject device = devices.get(body(request).optString("deviceId", ""));
            if (device == null) return error(404, "Cihaz bulunamadı");
            device.put("status", approve ? "approved" : "rejected");
            return ok(new JSONObject().put("ok", true).put("deviceId", device.getString("deviceId")).put("status", device.getString("status")));
        }
        return error(404, "not found");
    }

    // ---- update ----

    private MockResponse manifest() throws Exception {
        JSONObject release = config().optJSONObject("android");
        if (release == null) return ok(new JSONObject().put("ok", true));
        JSONObject android = new JSONObject(release.toString());
        android.remove("apk");
        File apk = apkFile();
        if (apk != null && apk.isFile()) {
            byte[] data = Files.readAllBytes(apk.toPath());
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
            android.put("fileName", apk.getName()).put("sizeBytes", data.length);
            // a "sha256" written in the configuration is published as given
            if (!android.has("sha256")) android.put("sha256", hex.toString());
        }
        return ok(new JSONObject().put("ok", true).put("android", android));
    }

    private File apkFile() throws Exception {
        JSONObject release = config().optJSONObject("android");
        String apk = release != null ? release.optString("apk", "") : "";
        return apk.isEmpty() ? null : new File(apk);
    }

    // ---- drop ----

    private MockResponse drop(RecordedRequest request, String op) throws Exception {
        File dir = new File(server.dataDir, "drop");
        dir.mkdirs();
        if (op.equals("list")) {
            List<JSONObject> items = new ArrayList<>();
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
            for (File f : files != null ? files : new File[0]) {
                items.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            }
            items.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
            return ok(new JSONObject().put("ok", true).put("items", new JSONArray(items)));
        }
        if ((op.equals("text") || op.equals("file")) && request.getMethod().equals("POST")) {
            JSONObject in = body(request);
            String id = UUID.randomUUID().toString();
            JSONObject item = new JSONObject().put("id", id).put("type", op).put("sender", in.optString("sender", ""))
                .put("createdAt", System.currentTimeMillis());
            if (op.equals("text")) {
                String text = in.optString("text", "");
                if (text.trim().isEmpty()) return error(400, "Metin boş");
                item.put("text", text);
            } else {
                byte[] data = Base64.getDecoder().decode(in.optString("dataBase64", ""));
                Files.write(new File(dir, id + ".bin").toPath(), data);
                item.put("fileName", in.optString("fileName", "dosya")).put("mimeType", in.optString("mimeType", "application/octet-stream"))
                    .put("sizeBytes", data.length);
            }
            Files.write(new File(dir, id + ".json").toPath(), item.toString().getBytes(StandardCharsets.UTF_8));
            return ok(new JSONObject().put("ok", true).put("item", item));
        }
        if (op.startsWith("download/")) {
            String id = op.substring("download/".length());
            File data = new File(dir, id + ".bin");
            if (!validId(id) || !data.isFile()) return error(404, "Dosya bulunamadı");
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(Files.readAllBytes(data.toPath())));
        }
        if (op.equals("delete") && request.getMethod().equals("POST")) {
            String id = body(request).optString("id", "");
            File meta = new File(dir, id + ".json");
            if (!validId(id) || !meta.isFile()) return error(404, "Öğe bulunamadı");
            meta.delete();
            new File(dir, id + ".bin").delete();
            return ok(new JSONObject().put("ok", true).put("id", id));
        }
        return error(404, "not found");
    }

    private static boolean validId(String id) {
        return id.matches("[0-9a-fA-F-]{1,64}");
    }

    // ---- helpers ----

    private JSONObject config() throws IOException {
        if (server.configFile == null || !server.configFile.isFile()) return new JSONObject();
        try {
            return new JSONObject(new String(Files.readAllBytes(server.configFile.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad configuration: " + e.getMessage());
        }
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        String text = request.getBody().readUtf8();
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static MockResponse ok(JSONObject json) {
        return StandInServer.json(200, json.toString());
    }

    private static MockResponse error(int code, String message) throws Exception {
        return StandInServer.json(code, new JSONObject().put("ok", false).put("error", message).toString());
    }
}
