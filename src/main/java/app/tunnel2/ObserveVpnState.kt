package app.tunnel2

import com.briberio.client.MainActivity

// Collects forever; never returns normally.
suspend fun MainActivity.observeVpnState(): Nothing = VpnStats.state.collect {
        // Re-renders on every state emission until the collecting scope is cancelled.
        MainActivity.pushState(this, it as TunnelUiState)
    }
