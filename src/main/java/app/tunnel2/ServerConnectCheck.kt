/*
 * Verifies a server URL and token off the main thread, times the check, and reports the outcome to
 * the bridge with a user-facing message. Only an HTTP 200 does more than report: it records the
 * latency, saves the URL and token in private preferences, and republishes the current tunnel
 * state. A 401, any other code, or a thrown failure is only posted, with no status code for a
 * failure.
 */
package app.tunnel2

import android.content.Context
import android.os.SystemClock
import com.briberio.client.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.checkServerConnection(bridge: JsBridge, insecure: Boolean, url: String, token: String?) {
        val started = SystemClock.elapsedRealtime()
        // The verifier's exceptions come back as a failed Result instead of escaping this
        // coroutine.
        val result = withContext(Dispatchers.IO) { verifyToken(insecure, url, token) }
        // Clamped to at least 1 ms, so a sub-millisecond check is never reported as 0.
        val latency = (SystemClock.elapsedRealtime() - started).coerceAtLeast(1L)
        result
            .onSuccess { code ->
                when (code) {
                    200 -> {
                        latencyMs = latency
                        getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).edit()
                            .putString("server_url", url)
                            .putString("token", token)
                            .apply()
                        MainActivity.pushState(this@checkServerConnection, VpnStats.state.value as TunnelUiState)
                        bridge.postVerifyResult(true, 200, latency, "Sunucu Doğrulandı • Gecikme: ${latency} ms", url)
                    }
                    401 -> bridge.postVerifyResult(false, 401, latency, "Güvenlik anahtarı hatalı (HTTP 401)", url)
                    else -> bridge.postVerifyResult(false, code, latency, "Sunucu beklenmeyen yanıt döndürdü (HTTP $code)", url)
                }
            }
            .onFailure { throwable ->
                bridge.postVerifyResult(false, null, latency, "Ulaşılamadı: ${throwable.message ?: "Bağlantı hatası"}", url)
            }
    }

// verifyToken is TokenVerifier's body: the HTTP status, or the failure it caught.
private fun MainActivity.verifyToken(insecure: Boolean, url: String, token: String?): Result<Int> =
    runCatching { TokenVerifier.verifyToken(this, insecure, url, token) }
