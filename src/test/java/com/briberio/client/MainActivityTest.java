/*
 * Robolectric tests that build MainActivity against a local StandInServer and drive it through the
 * JsBridge it registers on its WebView as "AndroidVpn". Some bridge calls answer at once, and the
 * test reads their JSON return string. Others answer later with JavaScript the activity evaluates
 * in the WebView, and awaitJs waits for that by running the main looper. AccessGate.profiles, the
 * VpnStats state, the "ev_vpn_prefs" preferences and the bpdies.access.url property outlive a
 * single test, so start resets each of them before building the activity. A test that leaves
 * VpnStats connected restores it itself.
 */
package com.briberio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;

import app.net.NetworkUtils;
import app.tunnel2.AccessGate;
import app.tunnel2.ConnectionStatus;
import app.tunnel2.FileChooserClient;
import app.tunnel2.JsBridge;
import app.tunnel2.QuotaTracker;
import app.tunnel2.ServerProfile;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VpnStats;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Triple;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started fresh for each test in start and shut down again in stop.
     */
    private StandInServer server;
    /**
     * Built and run to the resumed state in start, after the shared state has been reset.
     */
    private MainActivity activity;
    /**
     * The object the activity exposed to the page; tests call it exactly as the page script would.
     */
    private JsBridge bridge;

    @Before
    public void start() throws Exception {
        File config = File.createTempFile("standin", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), "{\"unlock\":{\"cust-1\":{\"password\":\"gizli\",\"serverUrl\":\"http://127.0.0.1:9\",\"token\":\"t9\"}}}".getBytes(StandardCharsets.UTF_8));
        // key-1 is the key the server accepts: verifyServerPostsEachResult expects status 200 for
        // it and 401 for any other key.
        server = new StandInServer("key-1", "key-1", config.getParentFile(), config).start(0);
        // Set before buildActivity because the start-up access sync runs during setup and has to
        // reach this server.
        System.setProperty("bpdies.access.url", server.url());
        // Clears locked profiles that a previous test may have left in this static list, as
        // profilesSwitchAndLockedOnesStayHidden does.
        AccessGate.profiles.set(Collections.emptyList());
        // The state is static and shared between tests; starting disconnected is what the first
        // push in startsWithPageAndSavesSettings is expected to show.
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "-", null);
        // Points the shield list download and the game pings at this machine, so no test goes out
        // to the network; commit writes them before the activity is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("ev_vpn_prefs", 0).edit()
                .putString("shield_list_url", server.url() + "/shield")
                .putString("game_ping_host", "127.0.0.1").commit();
        // setup() takes the activity through create, start and resume, which launches the start-up
        // job and the collectors in its lifecycle scope.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JsBridge) web().getJavascriptInterface("AndroidVpn");
        // the start-up job (shield list, then the access sync that sets the profiles) ends first;
        // the four collectors stay
        Job jobs = JobKt.getJob(activity.lifecycleScope.getCoroutineContext());
        // Polls at most 250 times at 20 ms, about 5 s, while the scope's job has more than four
        // children; if the start-up job still runs after that, the test goes on regardless.
        for (int i = 0; i < 250 && SequencesKt.count(jobs.getChildren()) > 4; i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void stop() {
        server.shutdown();
    }

    /**
     * The shadow records the last URL loaded and the last script evaluated, which is how tests see
     * what the activity sends to the page.
     */
    private ShadowWebView web() {
        return shadowOf(activity.binding.webView);
    }

    /** Runs the main looper a task at a time until the page gets callback; returns its argument. */
    private String awaitJs(String callback) throws InterruptedException {
        // Up to 300 rounds: each drains the main looper one task at a time, checking after every
        // task, then sleeps 20 ms so background threads can post more, about 6 s of sleeping in
        // all.
        for (int i = 0; i < 300; i++) {
            while (true) {
                String js = web().getLastEvaluatedJavascript();
                // A push is recognised by its guard prefix, so a push to some other callback is
                // passed over and the loop keeps running tasks.
                if (js != null && js.startsWith("window." + callback + " && ")) {
                    // Overwrites the recorded script with an empty one, so a later wait for the
                    // same callback only matches a new push and never returns this one twice.
                    activity.binding.webView.evaluateJavascript("", null);
                    // Takes the text between the first '(' and the last ')', so parentheses inside
                    // the JSON argument survive.
                    return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
                }
                if (shadowOf(Looper.getMainLooper()).isIdle()) break;
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Thread.sleep(20);
        }
        // The message shows the last script seen, telling a missing push apart from one sent to
        // another callback.
        throw new AssertionError("no " + callback + ", last: " + web().getLastEvaluatedJavascript());
    }

    @Test
    public void startsWithPageAndSavesSettings() throws Exception {
        // The page comes from the packaged assets on the asset host, not from a remote server.
        assertEquals("https://appassets.app.example/index.html", web().getLastLoadedUrl());
        // The input has a token padded with spaces, nine mux lanes and a blank excluded package;
        // the assertions below expect them trimmed, read back as 4, and dropped.
        JSONObject saved = new JSONObject(bridge.saveConfig("{\"serverUrl\":\"" + server.url() + "\",\"token\":\" key-1 \","
                + "\"muxLanes\":9,\"shieldEnabled\":false,\"gameMode\":true,\"excludedPackages\":[\"com.example.bank\",\" \"]}"));
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        // Saving pushes a fresh state to the page, and with no tunnel up its status is
        // disconnected.
        assertEquals("disconnected", new JSONObject(awaitJs("__onNativeVpnState")).getString("status"));
        JSONObject config = new JSONObject(bridge.getInitialData()).getJSONObject("config");
        assertTrue(config.getString("serverUrl").startsWith(server.url()));
        assertEquals("key-1", config.getString("token"));
        assertEquals(4, config.getInt("muxLanes"));
        assertFalse(config.getBoolean("shieldEnabled"));
        assertTrue(config.getBoolean("gameMode"));
        assertEquals("[\"com.example.bank\"]", config.getJSONArray("excludedPackages").toString());

        // setGameMode answers with the whole updated config, not just the flag.
        assertFalse(new JSONObject(bridge.setGameMode(false)).getJSONObject("config").getBoolean("gameMode"));
        // 62 is the installed build's code that versionAndStatusRules compares against.
        assertEquals(62, new JSONObject(bridge.getAppVersion()).getInt("versionCode"));
        // Seeds the static counter directly so the reset has something to clear; the push that
        // follows must report 0.
        QuotaTracker.usedBytes.set(5000L);
        bridge.resetQuotaToday();
        assertEquals(0L, new JSONObject(awaitJs("__onNativeVpnState")).getLong("quotaUsedBytes"));
    }

    @Test
    public void liveDevExtraKeepsThePackagedPageInAReleaseBuild() {
        // A second activity, built with the live_dev extra, must still load the packaged page.
        ActivityController<MainActivity> dev = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("live_dev", true)).setup();
        assertEquals("https://appassets.app.example/index.html", shadowOf(dev.get().binding.webView).getLastLoadedUrl());
        // Destroyed so this extra activity ends within the test.
        dev.destroy();
    }

    @Test
    public void verifyServerPostsEachResult() throws Exception {
        // Each call ends in exactly one __onVerifyResult push; awaitJs blanks it after reading, so
        // the next wait gets the next result.
        bridge.verifyServer(server.url(), "key-1", false);
        JSONObject ok = new JSONObject(awaitJs("__onVerifyResult"));
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        assertEquals(200, ok.getInt("statusCode"));

        // A key the server does not accept gives ok false together with the server's 401.
        bridge.verifyServer(server.url(), "wrong-key", false);
        JSONObject refused = new JSONObject(awaitJs("__onVerifyResult"));
        assertFalse(refused.getBoolean("ok"));
        assertEquals(401, refused.getInt("statusCode"));

        // An empty address gives ok false with a fixed message; no status code is checked.
        bridge.verifyServer("", "key-1", false);
        JSONObject empty = new JSONObject(awaitJs("__onVerifyResult"));
        assertFalse(empty.getBoolean("ok"));
        assertEquals("Geçersiz tünel adresi.", empty.getString("message"));

        // a VLESS link is checked by reaching its address
        bridge.verifyServer("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:" + server.port() + "?security=none#ev", "", false);
        JSONObject vless = new JSONObject(awaitJs("__onVerifyResult"));
        assertTrue(vless.toString(), vless.getBoolean("ok"));
    }

    @Test
    public void profilesSwitchAndLockedOnesStayHidden() throws Exception {
        String url = server.url();
        // Two profiles are saved with p2 active; default shares p2's address but holds key-1.
        JSONObject saved = new JSONObject(bridge.saveConfig("{\"serverUrl\":\"" + url + "\",\"token\":\"key-1\",\"activeProfileId\":\"p2\",\"profiles\":["
                + "{\"id\":\"default\",\"name\":\"Ev\",\"serverUrl\":\"" + url + "\",\"token\":\"key-1\"},"
                + "{\"id\":\"p2\",\"name\":\"İkinci\",\"serverUrl\":\"" + url + "\",\"token\":\"key-2\"}]}"));
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        // While the home is not unlocked, getConfigJson marks the default profile locked and
        // blanks its address, yet shows p2's token.
        JSONArray profiles = activity.getConfigJson().getJSONArray("profiles");
        assertTrue(profiles.getJSONObject(0).getBoolean("locked"));
        assertEquals("", profiles.getJSONObject(0).getString("serverUrl"));
        assertEquals("key-2", profiles.getJSONObject(1).getString("token"));

        // A wrong home password is refused.
        assertFalse(new JSONObject(bridge.verifyHomePassword("yanlis")).getBoolean("ok"));
        // Switching to the locked profile needs its password, while an unknown id gets its own
        // error and p2 needs none.
        assertEquals("Sunucu şifresi hatalı.", new JSONObject(bridge.switchProfile("default", "yanlis")).getString("error"));
        assertEquals("Profil bulunamadı.", new JSONObject(bridge.switchProfile("yok", "")).getString("error"));
        JSONObject switched = new JSONObject(bridge.switchProfile("p2", ""));
        assertEquals("p2", switched.getJSONObject("config").getString("activeProfileId"));

        // Setting the flag directly, with no password check, makes getConfigJson reveal the
        // default profile's token.
        activity.homeUnlocked = true;
        assertEquals("key-1", activity.getConfigJson().getJSONArray("profiles").getJSONObject(0).getString("token"));

        // saving the profiles again keeps the password stored for one
        ArrayList<ServerProfile> stored = new ArrayList<>();
        // The profile goes straight to storage with a password, bypassing saveConfig, whose JSON
        // below carries none.
        stored.add(new ServerProfile("default", "Ev", url, "key-1", true, "ev-sifre"));
        NetworkUtils.saveProfiles(activity, stored, "default");
        assertTrue(new JSONObject(bridge.saveConfig("{\"serverUrl\":\"" + url + "\",\"token\":\"key-1\",\"profiles\":["
                + "{\"id\":\"default\",\"name\":\"Ev\",\"serverUrl\":\"" + url + "\",\"token\":\"key-1\"}]}")).getBoolean("ok"));
        assertTrue(new JSONObject(bridge.switchProfile("default", "ev-sifre")).getBoolean("ok"));

        // a locked profile without an address asks the server to unlock it
        AccessGate.profiles.set(Collections.singletonList(new ServerProfile("cust-1", "Kilitli", "", "", true, "")));
        // cust-1 has no address or token of its own, so with a wrong password the server's unlock
        // data is not applied.
        assertEquals("Sunucu şifresi hatalı.", new JSONObject(bridge.switchProfile("cust-1", "yanlis")).getString("error"));
        // The right password, taken from the file written in start, fills in the address and token
        // asserted next.
        assertTrue(new JSONObject(bridge.switchProfile("cust-1", "gizli")).getBoolean("ok"));
        assertEquals("http://127.0.0.1:9", activity.getServerUrl());
        assertEquals("t9", activity.getToken());
    }

    @Test
    public void gamePingsGoThroughTheLocalSocksPort() throws Exception {
        // Marks the tunnel connected; the results are then expected to report viaTunnel.
        VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "-", null);
        AtomicReference<String> asked = new AtomicReference<>();
        // A fake SOCKS5 proxy on the fixed local port 10808 that the activity dials; the test
        // cannot start if that port is already taken.
        try (ServerSocket socks = new ServerSocket(10808, 50, InetAddress.getByName("127.0.0.1"))) {
            // Each accept waits at most 10 s; on a timeout the relay thread returns and the
            // assertions judge whatever arrived.
            socks.setSoTimeout(10000);
            Thread relay = new Thread(() -> {
                // the reachability check, then 5 targets x 4 samples: a greeting and a CONNECT each
                for (int i = 0; i < 21; i++) {
                    try (Socket s = socks.accept()) {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        // A SOCKS5 greeting offering one method is 3 bytes; a connection that
                        // closes before sending 3 bytes is skipped but still counts toward the 21.
                        byte[] greeting = in.readNBytes(3);
                        if (greeting.length < 3) continue;
                        // Version 5, method 0: no authentication.
                        out.write(new byte[]{5, 0});
                        // A CONNECT to an IPv4 address is 10 bytes: version, command, reserved,
                        // address type, four address bytes and a two-byte port.
                        byte[] request = in.readNBytes(10);
                        asked.set(greeting[0] + "," + greeting[1] + "," + greeting[2] + "/" + (request[4] & 255) + "." + (request[7] & 255) + ":" + ((request[8] & 255) * 256 + (request[9] & 255)));
                        // Success reply with a zero bound address and port.
                        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            relay.start();
            bridge.measureGamePings();
            JSONArray results = new JSONArray(awaitJs("__onGamePingsResult"));
            // Bounded join, so a relay still waiting in accept cannot hang the test.
            relay.join(10000);
            assertEquals(5, results.length());
            JSONObject first = results.getJSONObject(0);
            assertEquals("valorant-tr", first.getString("id"));
            assertTrue(first.getBoolean("viaTunnel"));
            assertEquals(0, first.getInt("lossPercent"));
            assertEquals("127.0.0.1", first.getString("host"));
            assertEquals("5,1,0/127.1:443", asked.get());
        } finally {
            // VpnStats is static, so the connected state is undone even when an assertion fails.
            VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "-", null);
        }
    }

    @Test
    public void clipboardAndInstalledApps() throws Exception {
        bridge.writeClipboard("merhaba");
        assertEquals("merhaba", bridge.readClipboard());

        // A fake launcher entry, so a query for MAIN/LAUNCHER activities finds one app; its
        // nonLocalizedLabel is what comes back as the label.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "Main";
        chat.nonLocalizedLabel = "Sohbet";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), chat);
        // The list arrives through a push, not through the return value.
        bridge.loadInstalledApps();
        JSONArray apps = new JSONArray(awaitJs("__onInstalledApps"));
        assertEquals("com.example.chat", apps.getJSONObject(0).getString("packageName"));
        assertEquals("Sohbet", apps.getJSONObject(0).getString("label"));
    }

    @Test
    public void launchersRouteResultsToTheirHandlers() throws Exception {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // The chooser starts a GET_CONTENT activity for result, which the shadow records instead
        // of running.
        new FileChooserClient(activity).onShowFileChooser(activity.binding.webView, callback, null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Handing back a result routes the picked uri to the callback that was given to the
        // chooser.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals("content://x/1", picked.get()[0].toString());

        // no VPN consent on file: a refused one reports DISCONNECTED with the refusal
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("VPN izni onaylanmadı.", ((TunnelUiState) VpnStats.state.getValue()).message);

        // A server and token are saved so toggleVpn has a target; the token reappears as the
        // service's extra.
        bridge.saveConfig("{\"serverUrl\":\"" + server.url() + "\",\"token\":\"key-1\"}");
        bridge.toggleVpn();
        // Runs the work toggleVpn posted to the main looper before the permission answer is given.
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 3 with grant result 0, PERMISSION_GRANTED, answers the notification
        // permission request; the VPN consent activity is expected next.
        activity.onRequestPermissionsResult(3, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Approving consent is what starts the tunnel service with the START action.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.briberio.client.action.START", started.getAction());
        assertEquals("key-1", started.getStringExtra("extra_token"));
    }

    @Test
    public void versionAndStatusRules() throws Exception {
        // " v3.5-beta+7" gives (3, 5, 0): the prefix and the -beta+7 suffix are ignored and the
        // missing patch is 0, while null gives all zeros.
        assertEquals(new Triple(3, 5, 0), MainActivity.parseVersion(" v3.5-beta+7"));
        assertEquals(new Triple(0, 0, 0), MainActivity.parseVersion(null));
        // As the cases read, the installed build is code 62 with a name between 3.4.6 and 3.4.7. A
        // higher code needs an update whatever the name, and a lower one (61 or 0) does not. With
        // no code given, names are compared part by part as numbers, so v3.4.10 is above and 3.4
        // below.
        assertTrue(MainActivity.requiresUpdate(activity, 63, null));
        assertFalse(MainActivity.requiresUpdate(activity, 61, "9.9.9"));
        assertTrue(MainActivity.requiresUpdate(activity, 62, "3.4.7"));
        assertFalse(MainActivity.requiresUpdate(activity, null, "3.4.6"));
        assertTrue(MainActivity.requiresUpdate(activity, null, "v3.4.10"));
        assertFalse(MainActivity.requiresUpdate(activity, null, "3.4"));
        assertFalse(MainActivity.requiresUpdate(activity, 0, " "));

        // Indexed by ordinal, so this expects ConnectionStatus to declare its four values in
        // exactly this order.
        String[] names = {"disconnected", "connecting", "connected", "error"};
        for (ConnectionStatus status : ConnectionStatus.values()) {
            // Apart from the status and message, every field is zero or empty.
            TunnelUiState state = new TunnelUiState(status, "m", 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L,
                    Collections.emptyList(), Collections.emptyList());
            JSONObject json = activity.buildStateJson(state);
            assertEquals(names[status.ordinal()], json.getString("status"));
            // With zero values, connectedAtEpochMs comes out as JSON null rather than 0.
            assertTrue(json.isNull("connectedAtEpochMs"));
        }
    }
}
