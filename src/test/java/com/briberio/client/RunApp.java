/*
 * A manual run rather than a check: it asserts nothing and prints the page URL, the last push and
 * the initial data to be read by eye. Unlike MainActivityTest, it seeds a server address and
 * token, so the activity starts already configured.
 */
package com.briberio.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tunnel2.JsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StandInServer;

/**
 * Starts the app under Robolectric: MainActivity with its real classes, run to resumed, with the
 * stand-in server from stubs/ on 127.0.0.1 as its server, and prints what the page receives.
 * Not part of the normal test run: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // The key comes from -Drunapp.key when given, else the default, and is stored below as the
        // app's token.
        StandInServer server = new StandInServer(System.getProperty("runapp.key", "anahtar")).start(0);
        try {
            System.setProperty("bpdies.access.url", server.url());
            RuntimeEnvironment.getApplication().getSharedPreferences("ev_vpn_prefs", 0).edit()
                    .putString("server_url", server.url())
                    .putString("token", server.key)
                    .putString("shield_list_url", server.url() + "/shield")
                    .putString("game_ping_host", "127.0.0.1").commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView web = shadowOf(activity.binding.webView);
            System.out.println("page: " + web.getLastLoadedUrl());
            // Ten rounds of draining the main looper and sleeping 50 ms, about half a second, let
            // the start-up work push to the page.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("last push: " + web.getLastEvaluatedJavascript());
            // One call returns both the state snapshot and the settings.
            JSONObject initial = new JSONObject(((JsBridge) web.getJavascriptInterface("AndroidVpn")).getInitialData());
            System.out.println("state (__onNativeVpnState): " + initial.getJSONObject("snapshot").toString(2));
            System.out.println("settings (__onNativeVpnConfig): " + initial.getJSONObject("config").toString(2));
        } finally {
            // Shut down even when the activity fails to start.
            server.shutdown();
        }
    }
}
