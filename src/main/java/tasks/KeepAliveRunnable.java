/*
 * Samples the tunnel's byte counters every 2 s while the shared VpnStats state says CONNECTED. It
 * turns the deltas into per-second speeds, writes them back into that state with a compare-and-set
 * loop and shows them in the status notification. Each tick then saves quota usage and checks the
 * daily limit: the warn action keeps ticking, and the cut action tears the service down. The
 * previous counters and time live in fields, so the same instance must be re-posted to keep its
 * baseline.
 */
package tasks;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.briberio.client.HomeTunnelVpnService;

import app.tunnel2.ConnectionStatus;
import app.tunnel2.QuotaTracker;
import app.tunnel2.SpeedSample;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VpnStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * The service's periodic tick while connected (first posted by startKeepAlive, then every 2 s on
 * the main handler until releaseResources removes it): upload/download speed and the speed
 * history of the tunnel state, the notification text, the saved quota usage, and the daily quota
 * (warn once a day, or cut the tunnel).
 */
public final class KeepAliveRunnable implements Runnable {

    public final int kind;
    public final HomeTunnelVpnService service;
    /**
     * -1 marks no baseline: the first tick after (re)connecting only records the counters, so no
     * speed comes from stale values.
     */
    public long lastTx = -1L;
    public long lastRx = -1L;
    public long lastMs;

    public KeepAliveRunnable(int kind, HomeTunnelVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MutableStateFlow stateHolder = VpnStats.state;
        if (((TunnelUiState) stateHolder.getValue()).status != ConnectionStatus.CONNECTED) {
            // Clearing the baseline and returning without re-posting ends the loop, and the next
            // connection starts fresh.
            lastTx = -1L;
            return;
        }
        long now = System.currentTimeMillis();
        long tx = VpnStats.txBytes.get();
        long rx = VpnStats.rxBytes.get();
        // The time check keeps the divisor positive. For example, 500000 more bytes sent over 2000
        // ms gives 500000*1000/2000 = 250000 B/s, and a counter that went backwards counts as 0.
        if (lastTx >= 0 && now > lastMs) {
            long upBps = Math.max(0L, tx - lastTx) * 1000L / (now - lastMs);
            long downBps = Math.max(0L, rx - lastRx) * 1000L / (now - lastMs);
            while (true) {
                Object expected = stateHolder.getValue();
                TunnelUiState old = (TunnelUiState) expected;
                List history = new ArrayList(old.speedHistory);
                history.add(new SpeedSample(downBps, upBps, now));
                while (history.size() > 60) history.remove(0);
                // 11903 keeps every field but uploadSpeedBps, downloadSpeedBps and speedHistory.
                TunnelUiState updated = TunnelUiState.copy(old, null, null, 0, 0, 0L, 0L, 0L, upBps, downBps, 0, 0L, 0L, history, null, 11903);
                // If another writer changed the state since it was read, the copy is rebuilt from
                // the newer value, so neither update is lost; the history keeps at most 60
                // samples, two minutes at this interval.
                if (stateHolder.compareAndSet(expected, updated)) {
                    break;
                }
            }
            TunnelUiState state = (TunnelUiState) stateHolder.getValue();
            String text = "Aktif (yerel port " + state.localPort + ") • ↓ " + formatBytes(downBps) + "/s ↑ " + formatBytes(upBps) + "/s";
            try {
                service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification(text));
            } catch (SecurityException ignored) {
            }
        }
        lastTx = tx;
        lastRx = rx;
        lastMs = now;

        QuotaTracker.saveUsage(false);
        if (QuotaTracker.isQuotaEnabled()) {
            QuotaTracker.INSTANCE.rollDayIfChanged();
            long used = QuotaTracker.usedBytes.get();
            int limitGb = QuotaTracker.getQuotaLimitGb();
            // The limit is widened to long before multiplying by 2^30, so 5 GB becomes 5368709120
            // bytes without int overflow.
            if (used >= limitGb * 1073741824L) {
                SharedPreferences prefs = QuotaTracker.getPrefs();
                String action = prefs != null ? prefs.getString("quota_action", "cut") : "cut";
                String usedText = String.format(Locale.US, "%.2f", used / 1.073741824E9);
                if ("warn".equals(action)) {
                    if (QuotaTracker.shouldWarnQuotaToday()) {
                        service.showQuotaAlert("Günlük kota aşıldı", "Bugün " + usedText + " / " + limitGb + " GB kullanıldı.");
                    }
                } else {
                    // Bumping sessionId before releaseResources, then returning without
                    // re-posting, stops both the loop and the service.
                    service.sessionId.incrementAndGet();
                    service.releaseResources();
                    VpnStats.setConnectionState(ConnectionStatus.ERROR, "Günlük kota doldu (" + usedText + " / " + limitGb + " GB). Ayarlardan sınırı değiştirebilirsiniz.", null);
                    service.stopForeground(1);
                    service.stopSelf();
                    return;
                }
            }
        }
        // Reached only while connected and not cut off, so the warn action keeps the ticks going.
        service.mainHandler.postDelayed(this, 2000L);
    }

    /**
     * Binary units with one decimal: 250000 gives 250000/1024 = 244.1 KB, values of 1048576 and up
     * are shown in MB, and values below 1024 in bytes.
     */
    public static String formatBytes(long bytes) {
        if (bytes >= 1048576L) return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        if (bytes >= 1024L) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return bytes + " B";
    }
}
