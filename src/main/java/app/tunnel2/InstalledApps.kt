/*
 * Lists installed apps on the IO dispatcher, then shows them via the web view's message queue.
 */
package app.tunnel2

import com.briberio.client.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadInstalledApps() {
        val apps = withContext(Dispatchers.IO) { listInstalledApps() }
        binding.webView.post { showInstalledApps(apps) }
    }
