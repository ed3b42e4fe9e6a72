package app.async

import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object AsyncHandler {
        // Builds a handler context for the main looper; any failure is ignored.
        init {
            runCatching { createAsyncHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()
        }

        // Handler.createAsync is looked up reflectively.
        fun createAsyncHandler(looper: android.os.Looper): android.os.Handler {
            // createAsync is static, so it is invoked on null; if the method is absent, the thrown
            // exception is swallowed by the init block.
            return android.os.Handler::class.java
                .getDeclaredMethod("createAsync", android.os.Looper::class.java)
                .invoke(null, looper) as android.os.Handler
        }

        @Volatile
        private var choreographer: Choreographer? = null
    }
