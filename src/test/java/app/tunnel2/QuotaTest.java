/*
 * Checks that when usage is over the limit and the quota action is "warn", the VPN service's
 * keep-alive posts exactly one alert-channel notification and leaves the tunnel connected.
 * tearDown resets the static usage counter and connection state that the test changes.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.briberio.client.HomeTunnelVpnService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The daily quota: bytes counted over the limit warn once a day (HomeTunnelVpnServiceTest has the refused start). */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {
    @After
    public void tearDown() {
        QuotaTracker.usedBytes.set(0L);
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "", null);
    }

    /** Creates the service (which starts the tracker), sets a 1 GB limit with the action and counts 1100 MB. */
    private ServiceController<HomeTunnelVpnService> overLimit(String action, Intent intent) {
        // Only create() is called. The service is built but not started with the intent.
        ServiceController<HomeTunnelVpnService> controller = Robolectric.buildService(HomeTunnelVpnService.class, intent).create();
        // Removing quota_warned_day means no warning is on record for today before the test.
        QuotaTracker.getPrefs().edit().putBoolean("quota_enabled", true).putInt("quota_limit_gb", 1)
            .putString("quota_action", action).remove("quota_warned_day").commit();
        // Clears any usage counted while the service was being created, so the next two adds give
        // an exact total.
        QuotaTracker.usedBytes.set(0L);
        // 700 << 20 plus 400 << 20 is 1100 << 20, which is 1,153,433,600 bytes.
        VpnStats.addRxBytes(700L << 20);
        VpnStats.addTxBytes(400L << 20);
        assertEquals(1100L << 20, QuotaTracker.usedBytes.get());
        return controller;
    }

    @Test
    public void warnPostsOneNotificationADayAndKeepsTheTunnel() {
        HomeTunnelVpnService service = overLimit("warn", null).get();
        VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Bağlı", 1080);
        service.startKeepAlive();
        // Advances the main looper by ten seconds so the scheduled keep-alive work runs. Even so,
        // only one alert may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int alerts = 0;
        for (Notification n : shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Counts only notifications on the alert channel, so any notification on another
            // channel is ignored.
            if ("ev_vpn_alerts".equals(n.getChannelId())) alerts++;
        }
        assertEquals(1, alerts);
        assertEquals(ConnectionStatus.CONNECTED, ((TunnelUiState) VpnStats.state.getValue()).status);
    }
}
