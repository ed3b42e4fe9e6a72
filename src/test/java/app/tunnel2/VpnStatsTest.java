/*
 * Checks VpnStats's connection state, flow list and byte counters as they appear in the
 * TunnelUiState value, and QuotaTracker's daily usage counter stored in "ev_vpn_prefs". Both
 * classes keep static state, so tearDown resets the counters, the state, the usage and
 * QuotaTracker.appContext.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tunnel state the page shows, and the daily byte counter the traffic feeds. */
@RunWith(RobolectricTestRunner.class)
public class VpnStatsTest {
    @After
    public void tearDown() {
        VpnStats.reset();
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "", null);
        QuotaTracker.usedBytes.set(0L);
        // Cleared the same way the quota test clears it before each initialize call.
        QuotaTracker.appContext = null;
    }

    private static TunnelUiState state() {
        return (TunnelUiState) VpnStats.state.getValue();
    }

    @Test
    public void connectionStateAndFlowsReachTheState() throws Exception {
        VpnStats.reset();
        VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Bağlı", 1080);
        // Captures the first connect time, so the repeated CONNECTED call can be compared against
        // it.
        long connectedAt = state().connectedAtEpochMs;
        assertEquals(ConnectionStatus.CONNECTED, state().status);
        assertEquals(1080, state().localPort);
        assertTrue(connectedAt > 0);
        // The 5 ms pause means a reset connect time would show up as a different value.
        Thread.sleep(5);
        // A second CONNECTED keeps the first connect time; a null port keeps the port.
        VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Hâlâ bağlı", null);
        assertEquals(connectedAt, state().connectedAtEpochMs);
        assertEquals(1080, state().localPort);

        VpnStats.recordConnection("example.com", 443, "HTTPS", "PROXY");
        // A blank host is neither recorded as a flow nor counted as active, so only example.com
        // counts.
        VpnStats.recordTcpEvent("  ", 80, "HTTP", "DIRECT");
        assertEquals(1, state().activeConnections);
        assertEquals(1, state().recentFlows.size());
        assertEquals("example.com", ((RecentFlow) state().recentFlows.get(0)).host);
        VpnStats.decrementActiveConnections();
        VpnStats.decrementActiveConnections();
        // Two decrements from 1 leave 0 rather than -1.
        assertEquals(0, state().activeConnections);

        // Newest first, at most 35 kept.
        for (int i = 0; i < 40; i++) {
            VpnStats.recordDnsQuery("host" + i + ".example");
        }
        // example.com plus 40 queries makes 41 flows. The 6 oldest are dropped, example.com among
        // them.
        assertEquals(35, state().recentFlows.size());
        assertEquals("host39.example", ((RecentFlow) state().recentFlows.get(0)).host);

        VpnStats.addTxBytes(100L);
        VpnStats.addRxBytes(250L);
        // The negative amount is ignored, so received bytes stay at 250.
        VpnStats.addRxBytes(-5L);
        assertEquals(100L, state().bytesSent);
        assertEquals(250L, state().bytesReceived);

        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "Bağlantı kesildi.", null);
        assertEquals(ConnectionStatus.DISCONNECTED, state().status);
        // Disconnecting sets the connect time back to 0.
        assertEquals(0L, state().connectedAtEpochMs);
    }

    @Test
    public void quotaCounterRollsOverADay() {
        Context context = RuntimeEnvironment.getApplication();
        String today = LocalDate.now().toString();
        // Usage saved on another day is not restored; usage saved today is.
        QuotaTracker.appContext = null;
        // The stored day differs from today, so this saved usage belongs to another day.
        context.getSharedPreferences("ev_vpn_prefs", 0).edit().putString("quota_day", "2000-01-01").putLong("quota_used_bytes", 5000L).commit();
        // Drops the old day's 5000 bytes and rewrites quota_day to today.
        QuotaTracker.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        assertEquals(0L, QuotaTracker.usedBytes.get());
        assertEquals(today, QuotaTracker.getPrefs().getString("quota_day", ""));

        QuotaTracker.appContext = null;
        context.getSharedPreferences("ev_vpn_prefs", 0).edit().putString("quota_day", today).putLong("quota_used_bytes", 7000L).commit();
        QuotaTracker.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        // The usage saved under today's date is restored.
        assertEquals(7000L, QuotaTracker.usedBytes.get());

        VpnStats.addTxBytes(1000L);
        // 7000 restored plus 1000 sent gives 8000.
        assertEquals(8000L, QuotaTracker.usedBytes.get());

        // The day changes: the counter starts again before the new bytes are counted.
        QuotaTracker.today = "2000-01-01";
        // Because today no longer matches, the counter is reset to 0 before the 300 bytes are
        // added. today and the stored day both move to the current date.
        VpnStats.addRxBytes(300L);
        assertEquals(300L, QuotaTracker.usedBytes.get());
        assertEquals(today, QuotaTracker.today);
        assertEquals(today, QuotaTracker.getPrefs().getString("quota_day", ""));
    }
}
