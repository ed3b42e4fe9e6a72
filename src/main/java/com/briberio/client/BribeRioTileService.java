/*
 * Quick-settings tile service that mirrors the tunnel status from VpnStats and acts on clicks. A
 * click while the status is CONNECTED or CONNECTING sends the STOP action to HomeTunnelVpnService.
 * Otherwise TileStartJob runs on an IO coroutine, and the profile it returns is handed to
 * startProfile on the main thread. startProfile opens the app when there is no profile, opens the
 * VPN consent screen while consent is missing, and otherwise starts the service in the foreground
 * with the profile's server URL and token.
 */
package com.briberio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.tunnel2.ConnectionStatus;
import app.tunnel2.ServerProfile;
import app.tunnel2.TileStartJob;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VpnStats;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;

/**
 * The quick-settings tile: shows whether the tunnel runs, and a click stops a running tunnel or
 * refreshes access and starts the active profile (asking for VPN consent first).
 */
public final class BribeRioTileService extends TileService {
    /** The state the tile shows (Tile.STATE_*); VpnStats reads it before asking for a refresh. */
    public static volatile int tileState = Tile.STATE_INACTIVE;

    /**
     * IO scope for the tile's start jobs; onDestroy cancels it.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static boolean tunnelRunning() {
        // CONNECTING counts as running, so a click during a connection attempt stops it rather
        // than starting another.
        ConnectionStatus status = ((TunnelUiState) VpnStats.state.getValue()).status;
        return status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING;
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refresh();
    }

    public final void refresh() {
        // tileState is updated before the null check, so it follows the status even when no tile
        // is bound.
        tileState = tunnelRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        tile.setState(tileState);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (tunnelRunning()) {
            Intent stop = new Intent(this, HomeTunnelVpnService.class);
            stop.setAction("com.briberio.client.action.STOP");
            startService(stop);
            return;
        }
        Deferred job = BuildersKt.async(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new TileStartJob(this, null));
        // A cancelled or failed job skips the start. getCompleted is read only when cause is null,
        // where the job has completed normally.
        job.invokeOnCompletion(cause -> {
            if (cause == null) {
                mainHandler.post(() -> startProfile((ServerProfile) job.getCompleted()));
            }
            return Unit.INSTANCE;
        });
    }

    private void startProfile(ServerProfile profile) {
        Intent open;
        if (profile == null) {
            // No profile yet: the app is opened to set one up.
            open = new Intent(this, MainActivity.class);
        } else {
            // VpnService.prepare returns null when the app already holds VPN consent, and that
            // falls through to starting the service.
            open = VpnService.prepare(this);
        }
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 startActivityAndCollapse is called with a PendingIntent; older versions
            // take the Intent directly.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(open);
            }
            return;
        }
        Intent intent = new Intent(this, HomeTunnelVpnService.class);
        intent.setAction("com.briberio.client.action.START");
        intent.putExtra("extra_server_url", profile.serverUrl);
        intent.putExtra("extra_token", profile.token);
        // A service started with startForegroundService must call startForeground shortly after it
        // starts.
        startForegroundService(intent);
    }

    @Override
    public void onDestroy() {
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }
}
