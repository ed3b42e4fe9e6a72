/*
 * Tests the tile service's click. With the tunnel connected, a click sends STOP to
 * HomeTunnelVpnService. Otherwise, once the device is approved on the StandInServer and VPN
 * consent is already given, it sends START with the profile's server URL and token. The second
 * test sets up access through the server's HTTP API before clicking. It then polls for the started
 * service, because the START intent comes only after the access sync. tearDown clears the system
 * property, the shared AccessGate profiles and the connection state.
 */
package com.briberio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import app.tunnel2.AccessGate;
import app.tunnel2.ConnectionStatus;
import app.tunnel2.VpnStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.server.StandInServer;

/** The quick-settings tile: a click stops a running tunnel, or syncs access and starts the active profile. */
@RunWith(RobolectricTestRunner.class)
public class BribeRioTileServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) server.shutdown();
        System.clearProperty("bpdies.access.url");
        // AccessGate.profiles is static, so a profile loaded here would otherwise carry into later
        // tests.
        AccessGate.profiles.set(Collections.emptyList());
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "", null);
    }

    @Test
    public void clickStopsARunningTunnel() {
        // Set before the tile is created, so onStartListening sees a running tunnel.
        VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Bağlı", null);
        BribeRioTileService tile = Robolectric.buildService(BribeRioTileService.class).create().get();
        tile.onStartListening();
        // The static tileState follows the connection state, which is ACTIVE here.
        assertEquals(Tile.STATE_ACTIVE, BribeRioTileService.tileState);
        tile.onClick();
        // Robolectric records services started through the application, so the intent the click
        // sent can be read here.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.briberio.client.action.STOP", stop.getAction());
        assertEquals(HomeTunnelVpnService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void clickSyncsAccessAndStartsTheActiveProfile() throws Exception {
        File config = tmp.newFile("server.json");
        // The server is built with the relay key, a separate admin key, a data folder and the
        // profile config file.
        server = new StandInServer("relay-key", "admin-key", tmp.newFolder("data"), config).start(0);
        // The profile points at this server and carries the relay key as its token.
        JSONObject profile = new JSONObject().put("id", "ev-1").put("name", "Ev").put("serverUrl", server.url()).put("token", "relay-key");
        Files.write(config.toPath(), new JSONObject().put("profiles", new JSONArray().put(profile)).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("bpdies.access.url", server.url());
        // the device asked for access and an admin approved it
        Application app = RuntimeEnvironment.getApplication();
        // The same device id the tile's access sync will present is the one sent in the request.
        String deviceId = AccessGate.getDeviceId(app);
        JSONObject asked = post("/api/access/request", null, new JSONObject().put("deviceId", deviceId));
        // Stores the device token the request returned, where the app's access prefs hold it.
        app.getSharedPreferences("bpdies_access_prefs", 0).edit().putString("device_token", asked.getString("deviceToken")).commit();
        // Approval needs the admin key, so only this call sends X-Admin-Key.
        post("/api/admin/devices/approve", "admin-key", new JSONObject().put("deviceId", deviceId));

        // VPN consent was given before, so the tile starts the service itself
        ShadowVpnService.setPrepareResult(null);
        BribeRioTileService tile = Robolectric.buildService(BribeRioTileService.class).create().get();
        tile.onClick();
        Intent start = null;
        // Up to 500 rounds of idling the main looper, with 20 ms sleeps between them, until a
        // started service shows up.
        for (int i = 0; i < 500 && start == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            start = shadowOf(app).getNextStartedService();
            Thread.sleep(20);
        }
        assertNotNull(start);
        assertEquals("com.briberio.client.action.START", start.getAction());
        // The START extras carry the URL and token of the approved profile.
        assertEquals(server.url(), start.getStringExtra("extra_server_url"));
        assertEquals("relay-key", start.getStringExtra("extra_token"));
    }

    private JSONObject post(String path, String adminKey, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + path)
            .post(RequestBody.create(body.toString(), MediaType.parse("application/json")));
        // The X-Admin-Key header is added only when an admin key is given.
        if (adminKey != null) request.header("X-Admin-Key", adminKey);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body is parsed as JSON whatever the status code, so an error reply surfaces as
            // its JSON or a parse failure.
            return new JSONObject(response.body().string());
        }
    }
}
