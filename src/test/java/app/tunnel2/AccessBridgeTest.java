package app.tunnel2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.briberio.client.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/** Device access, updates, the admin API and the drop box, through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class AccessBridgeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private File config;
    private File apk;
    private File dataDir;
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        apk = tmp.newFile("bribe-3.5.0.apk");
        Files.write(apk.toPath(), "PK\u0003\u0004 stand-in apk".getBytes(StandardCharsets.UTF_8));
        config = tmp.newFile("server.json");
        dataDir = tmp.newFolder("data");
        server = new StandInServer("relay-key", "admin-key", dataDir, config).start(0);
        writeConfig(null);
        System.setProperty("bpdies.access.url", server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the relay the drop box and the update download use, as saved from the settings page
        activity.getSharedPreferences("ev_vpn_prefs", 0).edit()
            .putString("server_url", server.url()).putString("token", "relay-key").commit();
        bridge = new JsBridge(activity);
    }

    @After
    public void tearDown() {
        server.shutdown();
        System.clearProperty("bpdies.access.url");
        AccessGate.profiles.set(java.util.Collections.emptyList());
    }

    private void writeConfig(String sha256) throws Exception {
        JSONObject android = new JSONObject().put("version", "3.5.0").put("versionCode", 63)
            .put("notes", "Yeni sürüm").put("apk", apk.getPath());
        if (sha256 != null) android.put("sha256", sha256);
        JSONObject profile = new JSONObject().put("id", "ev-1").put("name", "Ev")
            .put("serverUrl", server.url()).put("token", "relay-key").put("locked", false);
        JSONObject json = new JSONObject().put("android", android)
            .put("profiles", new JSONArray().put(profile))
            .put("broadcast", new JSONObject().put("message", "Bakım 22:00"));
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the page callback for reqId arrives; returns its JSON. */
    private JSONObject awaitResult(String callback, String reqId) throws Exception {
        return new JSONObject(ScriptLog.await((WebView) activity.binding.webView, "window." + callback + "(" + JSONObject.quote(reqId) + ", "));
    }

    private JSONObject admin(String reqId, String method, String path, String key, String body) throws Exception {
        bridge.adminRequest(reqId, method, server.url() + path, key, body);
        return awaitResult("__onAdminResult", reqId);
    }

    @Test
    public void deviceStaysPendingUntilAdminApprovesThenSyncsProfiles() throws Exception {
        JSONObject asked = new JSONObject(bridge.requestDeviceAccess("Ayşe", ""));
        assertEquals("pending", asked.getString("status"));
        assertEquals("pending", new JSONObject(bridge.syncDeviceAccess()).getString("status"));
        assertTrue(AccessGate.profiles.get().isEmpty());

        JSONObject list = admin("a1", "GET", "/api/admin/devices", "admin-key", "");
        assertTrue(list.getBoolean("ok"));
        JSONObject device = list.getJSONObject("data").getJSONArray("devices").getJSONObject(0);
        assertEquals(AccessGate.getDeviceId(activity), device.getString("deviceId"));
        JSONObject approved = admin("a2", "POST", "/api/admin/devices/approve", "admin-key",
            new JSONObject().put("deviceId", device.getString("deviceId")).toString());
        assertEquals("approved", approved.getJSONObject("data").getString("status"));

        JSONObject synced = new JSONObject(bridge.syncDeviceAccess());
        assertEquals("approved", synced.getString("status"));
        assertEquals(1, synced.getInt("profileCount"));
        assertEquals("ev-1", AccessGate.profiles.get().get(0).id);
        assertEquals("approved", new JSONObject(bridge.getAccessStatus()).getString("status"));
        assertEquals("Bakım 22:00", new JSONObject(bridge.getBroadcast()).getString("message"));

        // The server refuses the device's token: the access it granted ends.
        activity.getSharedPreferences("bpdies_access_prefs", 0).edit().putString("device_token", "wrong").commit();
        JSONObject refused = new JSONObject(bridge.syncDeviceAccess());
        assertEquals("Cihaz anahtarı geçersiz", refused.getString("error"));
        assertEquals("rejected 0", refused.getString("status") + " " + refused.getInt("profileCount"));
        assertEquals("rejected", new JSONObject(bridge.getAccessStatus()).getString("status"));
    }

    @Test
    public void updateIsFoundDownloadedCheckedAndHandedToInstaller() throws Exception {
        bridge.checkUpdate("u1");
        JSONObject found = awaitResult("__onUpdateResult", "u1");
        assertTrue(found.getBoolean("available"));
        assertEquals("3.5.0", found.getString("latestVersion"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.downloadAndInstallUpdate("u2");
        JSONObject done = awaitResult("__onUpdateResult", "u2");
        assertTrue(done.toString(), done.getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.briberio.client.fileprovider", install.getData().getAuthority());
        File saved = new File(activity.getCacheDir(), "updates/bpdies-update.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));

        writeConfig("0000000000000000000000000000000000000000000000000000000000000000");
        bridge.downloadAndInstallUpdate("u3");
        JSONObject refused = awaitResult("__onUpdateResult", "u3");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("APK SHA-256 doğrulaması başarısız.", refused.getString("error"));
        assertFalse(saved.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textAndFileAreDroppedListedDownloadedAndDeleted() throws Exception {
        bridge.dropSendText("d1", "Ayşe", "merhaba");
        String textId = awaitResult("__onDropResult", "d1").getJSONObject("item").getString("id");
        byte[] data = "dosya içeriği".getBytes(StandardCharsets.UTF_8);
        bridge.dropSendFile("d2", "Ayşe", "not.txt", "text/plain", Base64.encodeToString(data, Base64.NO_WRAP));
        String fileId = awaitResult("__onDropResult", "d2").getJSONObject("item").getString("id");

        bridge.dropList("d3");
        JSONArray items = awaitResult("__onDropResult", "d3").getJSONArray("items");
        assertEquals(2, items.length());

        bridge.dropDownloadFile("d4", fileId, "not.txt");
        JSONObject downloaded = awaitResult("__onDropResult", "d4");
        assertArrayEquals(data, Files.readAllBytes(new File(downloaded.getString("path")).toPath()));

        bridge.dropDeleteItem("d5", textId);
        assertTrue(awaitResult("__onDropResult", "d5").getBoolean("ok"));
        bridge.dropDeleteItem("d6", fileId);
        assertTrue(awaitResult("__onDropResult", "d6").getBoolean("ok"));
        bridge.dropList("d7");
        assertEquals(0, awaitResult("__onDropResult", "d7").getJSONArray("items").length());
    }

    @Test
    public void emptyDropTextIsRefusedWithoutSending() throws Exception {
        bridge.dropSendText("e1", "Ayşe", "   ");
        JSONObject refused = awaitResult("__onDropResult", "e1");
        assertFalse(refused.getBoolean("ok"));
        assertNotNull(refused.getString("error"));
        String[] stored = new File(dataDir, "drop").list();
        assertTrue(stored == null || stored.length == 0);
    }

    @Test
    public void httpErrorsAreReported() throws Exception {
        JSONObject denied = admin("h1", "GET", "/api/admin/devices", "wrong-key", "");
        assertFalse(denied.getBoolean("ok"));
        assertEquals(401, denied.getInt("statusCode"));
        assertEquals("Yönetici anahtarı hatalı", denied.getString("error"));

        bridge.dropDownloadFile("h2", "0000", "yok.txt");
        assertEquals("Dosya bulunamadı", awaitResult("__onDropResult", "h2").getString("error"));

        activity.getSharedPreferences("ev_vpn_prefs", 0).edit().putString("token", "wrong").commit();
        bridge.downloadAndInstallUpdate("h3");
        assertEquals("APK indirilemedi (HTTP 401)", awaitResult("__onUpdateResult", "h3").getString("error"));
    }
}
