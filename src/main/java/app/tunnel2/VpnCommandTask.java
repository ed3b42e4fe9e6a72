/*
 * Runnable that issues VPN start and stop commands from the activity, chosen by mode. 0 stops the
 * LAN VPN and 2 stops LAN hosting. 1 stops the tunnel only while it is connected or connecting,
 * and any other mode toggles the tunnel. Stops are action intents sent to the matching service
 * through startService. A start validates the saved address and key and stores them in the
 * activity's pending fields. It may then hand over to the notification-permission or VPN-consent
 * launcher, whose result handler resumes the start.
 */
package app.tunnel2;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.briberio.client.HomeTunnelVpnService;
import com.briberio.client.LanVpnService;
import com.briberio.client.MainActivity;

import app.iter.XrayUtils;
import app.net.NetworkUtils;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class VpnCommandTask implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public VpnCommandTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Intent stopLan = new Intent((Context)this.activity, LanVpnService.class);
                stopLan.setAction("com.briberio.client.LAN_STOP");
                this.activity.startService(stopLan);
                return;
            }
            case 1: {
                ConnectionStatus status = ((TunnelUiState)VpnStats.state.getValue()).status;
                // Mode 1 sends STOP only while the tunnel status is CONNECTED or CONNECTING; in
                // any other status it does nothing.
                if (status != ConnectionStatus.CONNECTED && status != ConnectionStatus.CONNECTING) return;
                Intent stopTunnel = new Intent((Context)this.activity, HomeTunnelVpnService.class);
                stopTunnel.setAction("com.briberio.client.action.STOP");
                this.activity.startService(stopTunnel);
                return;
            }
            case 2: {
                Intent stopHost = new Intent((Context)this.activity, LanVpnService.class);
                stopHost.setAction("com.briberio.client.LAN_STOP_HOST");
                this.activity.startService(stopHost);
                return;
            }
        }
        // Toggle: a tunnel that is neither connected nor connecting is started; otherwise control
        // reaches the STOP at the end.
        ConnectionStatus status = ((TunnelUiState)VpnStats.state.getValue()).status;
        MainActivity activity = this.activity;
        if (status != ConnectionStatus.CONNECTED && status != ConnectionStatus.CONNECTING) {
            // Both values are trimmed before validation, so a key of only spaces counts as empty.
            String address = StringsKt.trim((CharSequence)activity.getServerUrl()).toString();
            String accessKey = StringsKt.trim((CharSequence)activity.getToken()).toString();
            ConnectionStatus error = ConnectionStatus.ERROR;
            // A VLESS link needs no separate access key; only its parse must succeed.
            if (XrayUtils.isVlessLink(address)) {
                Object parsed;
                try {
                    parsed = XrayUtils.parseVlessLink(address);
                } catch (Throwable throwable) {
                    // An exception from parseVlessLink becomes a failure value, so the check below
                    // reports it instead of letting it escape run.
                    parsed = ResultKt.createFailure(throwable);
                }
                // A Result.Failure result counts as a failed parse and is reported as an invalid VLESS link.
                if (parsed instanceof Result.Failure) {
                    VpnStats.setConnectionState(error, "Ge\u00e7ersiz VLESS ba\u011flant\u0131s\u0131. L\u00fctfen Ayarlar sekmesinden kontrol edin.", null);
                    return;
                }
            } else {
                // Non-VLESS input needs a host that parseUrlOrNull accepts (non-null) and a
                // non-empty access key.
                address = NetworkUtils.parseUrlOrNull(address);
                if (address == null || accessKey.length() == 0) {
                    VpnStats.setConnectionState(error, "L\u00fctfen Ayarlar sekmesinden ge\u00e7erli t\u00fcnel adresi ve eri\u015fim anahtar\u0131 girin.", null);
                    return;
                }
            }
            // Stored before any prompt because the permission and consent result paths read
            // pendingHost and pendingKey to resume the start.
            activity.pendingHost = address;
            activity.pendingKey = accessKey;
            // On API 33 and above, a non-zero check result (not PERMISSION_GRANTED) launches the
            // notification permission request and ends this run.
            if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                activity.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                return;
            }
            Intent intent;
            // VpnService.prepare returns null once VPN consent is granted; otherwise its intent is
            // launched and the start continues in the result handler.
            if ((intent = VpnService.prepare((Context)activity)) != null) {
                activity.settingsLauncher.launch(intent);
                return;
            }
            // The pending fields are read back, and the start is skipped if either is null.
            String pendingHost = activity.pendingHost;
            if (pendingHost == null) return;
            String pendingKey = activity.pendingKey;
            if (pendingKey == null) return;
            activity.startTunnel(pendingHost, pendingKey);
            return;
        }
        // Reached when the tunnel is connected or connecting, so in that state this mode acts as a
        // stop.
        Intent stopTunnel = new Intent((Context)activity, HomeTunnelVpnService.class);
        stopTunnel.setAction("com.briberio.client.action.STOP");
        activity.startService(stopTunnel);
    }
}
