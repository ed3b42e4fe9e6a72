package app.tunnel2

import com.briberio.client.MainActivity

// Collects forever; never returns normally.
suspend fun MainActivity.observeChatFeed(): Nothing = ChatFeed.flow.collect {
        // Every status is applied in order; ends only by cancellation or exception.
        pushChatState(it)
    }
