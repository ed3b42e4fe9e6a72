package app.tunnel2

import com.briberio.client.MainActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// While connected, the service's periodic task (tasks.KeepAliveRunnable) samples the upload and
// download speeds into the tunnel state; it stops with the connection and leaves the last reading
// behind. Once a second this brings those speeds back to 0 while the tunnel is not connected, so
// the page shows no traffic after a disconnect. Never returns normally.
suspend fun MainActivity.resetIdleSpeeds(): Nothing {
    while (true) {
        delay(1000L)
        VpnStats.state.update { value ->
            val old = value as TunnelUiState
            if (old.status == ConnectionStatus.CONNECTED || (old.uploadSpeedBps == 0L && old.downloadSpeedBps == 0L)) old
            // Mask 15999 keeps every field but uploadSpeedBps and downloadSpeedBps.
            else TunnelUiState.copy(old, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, null, null, 15999)
        }
    }
}
