package app.tunnel2

import com.briberio.client.MainActivity

// Collects forever; never returns normally.
suspend fun MainActivity.observeLanFeed(): Nothing = LanFeed.flow.collect {
        // Every event is applied in order; ends only by cancellation or exception.
        pushLanState(it)
    }
