/*
 * Times a reachability probe for a VLESS configuration on the IO dispatcher and reports the result
 * through the bridge under the given connection label. On success it records the latency and
 * republishes the current tunnel state, then posts a result with status 200. Any failure posts no
 * status code, only the failure message.
 */
package app.tunnel2

import android.os.SystemClock
import com.briberio.client.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.checkVlessLatency(
        settings: VlessConfig,
        bridge: JsBridge,
        connectionLabel: String
    ) {
        val started = SystemClock.elapsedRealtime()
        val result = withContext(Dispatchers.IO) { checkXrayReachability(settings) }
        // At least 1 ms, so a very fast probe never reports zero.
        val latency = (SystemClock.elapsedRealtime() - started).coerceAtLeast(1L)
        result
            .onSuccess {
                latencyMs = latency
                MainActivity.pushState(this@checkVlessLatency, VpnStats.state.value as TunnelUiState)
                bridge.postVerifyResult(true, 200, latency, "VLESS sunucusu doğrulandı • Gecikme: ${latency} ms", connectionLabel)
            }
            .onFailure {
                bridge.postVerifyResult(false, null, latency, "VLESS sunucusuna ulaşılamadı: ${it.message ?: "Bağlantı hatası"}", connectionLabel)
            }
    }

// checkXrayReachability is ReachabilityCheck's body: success, or the failure it caught.
@Suppress("UNCHECKED_CAST")
private fun checkXrayReachability(settings: VlessConfig): Result<Unit> = runCatching {
    TokenVerifier.throwOnFailure((ReachabilityCheck(settings, null) as Function2<Any?, Any?, Any?>).invoke(null, null))
}
