package app.tunnel2

import com.briberio.client.MainActivity
import kotlinx.coroutines.flow.StateFlow

/** The chat feed: ChatState's JSON snapshot, which pushChatState pushes to the page. */
object ChatFeed {
    val flow: StateFlow<Any?> get() = ChatState.snapshot
}

/** The LAN feed: LanStateStore's state, which pushLanState pushes to the page. */
object LanFeed {
    val flow: StateFlow<Any?> get() = LanStateStore.state
}

// The chat state goes to window.__onNativeChatState through WebBridgeCallback kind 0.
suspend fun MainActivity.pushChatState(value: Any?) = WebBridgeCallback(this, 0).emit(value)

// The LAN state goes to window.__onNativeLanState through WebBridgeCallback kind 1.
suspend fun MainActivity.pushLanState(value: Any?) = WebBridgeCallback(this, 1).emit(value)
