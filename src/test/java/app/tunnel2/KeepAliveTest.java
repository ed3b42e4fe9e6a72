/*
 * Drives the KeepAlive captive-portal logic against a StandInServer, whose portal page is chosen
 * through the "ka_probe_base" preference. The first test goes through JsBridge, so its result
 * comes back as a script run in the activity's WebView and is read through the ScriptLog shadow.
 * The second test calls KeepAlive.runKeepAlive directly for each detection mode. In both, the same
 * server moves from detected to logged in to online once a login has been made against it.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/** Wi-Fi keep-alive against the stand-in captive portal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class KeepAliveTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("relay-key").start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resets the shared static keepAliveUrl before each test, so a value left by an earlier
        // test does not carry over.
        KeepAlive.keepAliveUrl.set(null);
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    private void probeAt(StandInServer s, String mode) {
        // commit writes synchronously, so the probe base is stored before the keep-alive run reads
        // it.
        activity.getSharedPreferences("ev_vpn_prefs", 0).edit().putString("ka_probe_base", s.url() + "/portal/" + mode).commit();
    }

    private static String config(boolean autoLogin) throws Exception {
        // The username has spaces around it, and portalUrl is empty, so the portal is reached only
        // through the probe.
        return new JSONObject().put("enabled", true).put("autoLogin", autoLogin).put("username", " misafir ")
            .put("password", "portal123").put("portalUrl", "").toString();
    }

    private JSONObject testKeepAlive(String reqId) throws Exception {
        new JsBridge(activity).testKeepAlive(reqId, config(true));
        // Waits for the callback script that carries this reqId, then parses as JSON the argument
        // text that follows the prefix.
        return new JSONObject(ScriptLog.await((WebView) activity.binding.webView, "window.__onKeepAliveResult(" + JSONObject.quote(reqId) + ", "));
    }

    @Test
    public void testKeepAliveLogsInToThePortalThenFindsTheNetworkOnline() throws Exception {
        probeAt(server, "redirect");
        JSONObject login = testKeepAlive("k1");
        assertEquals("logged_in", login.getString("status"));
        assertTrue(login.getBoolean("ok"));
        // A second run against the same server, after the login, reports online.
        assertEquals("online", testKeepAlive("k2").getString("status"));
    }

    @Test
    public void portalIsFoundFromMetaRefreshScriptOrFormAndLoginXmlIsUsed() throws Exception {
        for (String mode : new String[]{"meta", "script", "form", "loginxml"}) {
            // Each mode gets a fresh server, so a login made under one mode cannot make the next
            // mode start out online.
            StandInServer portal = new StandInServer("relay-key").start(0);
            try {
                probeAt(portal, mode);
                // With autoLogin false the run stops at detecting the portal, so the later
                // logged_in result comes from the second call.
                KeepAliveResult detected = KeepAlive.runKeepAlive(activity, KeepAlive.configFromJson(new JSONObject(config(false))));
                assertEquals(mode, "portal_detected", detected.status);
                assertEquals(mode, "logged_in", KeepAlive.runKeepAlive(activity, KeepAlive.configFromJson(new JSONObject(config(true)))).status);
                assertEquals(mode, "online", KeepAlive.runKeepAlive(activity, KeepAlive.configFromJson(new JSONObject(config(true)))).status);
            } finally {
                portal.shutdown();
            }
        }
    }
}
