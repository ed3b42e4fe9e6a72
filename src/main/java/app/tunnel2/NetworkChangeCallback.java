/*
 * Watches for networks becoming available and, when the network handle differs from the one stored
 * on the service, schedules a tunnel refresh through the service's main-thread handler. The first
 * network seen is only recorded, and the refresh is scheduled only while the tunnel is connected
 * with a running Xray runner.
 */
package app.tunnel2;

import android.net.ConnectivityManager;
import android.net.Network;

import com.briberio.client.HomeTunnelVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final HomeTunnelVpnService service;

    public NetworkChangeCallback(HomeTunnelVpnService homeTunnelVpnService) {
        this.service = homeTunnelVpnService;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        long handle = network.getNetworkHandle();
        Long lastHandle = this.service.networkHandle;
        // First report after start: the handle is recorded with no refresh, since nothing has
        // changed yet.
        if (lastHandle == null) {
            this.service.networkHandle = Long.valueOf(handle);
            return;
        }
        // The same network reported again needs no action.
        if (handle == lastHandle.longValue()) {
            return;
        }
        this.service.networkHandle = Long.valueOf(handle);
        // Debounced tunnel refresh after the active network changed.
        if (((TunnelUiState) VpnStats.state.getValue()).status == ConnectionStatus.CONNECTED && this.service.xrayRunner != null) {
            // Removing the pending task before posting means a burst of changes yields one
            // refresh, 1.5 seconds after the last change.
            service.mainHandler.removeCallbacks(service.networkCheckTask);
            service.mainHandler.postDelayed(service.networkCheckTask, 1500L);
        }
    }
}
