/*
 * Starts one tunnel session on a worker thread, in one of two modes. With vless set it parses the
 * link, starts Xray, builds a VPN interface for all IPv4 traffic and hands it to a native TUN
 * engine, or to a SOCKS5 engine if that fails. Otherwise it verifies the server, trying one
 * alternate profile when the active one fails, starts a local ProxyServer, builds the interface
 * with that proxy's port and runs a TunnelRelay over it. Between slow steps it compares
 * service.sessionId with generation and, once a newer session has begun, releases what it built
 * and returns without publishing status.
 */
package app.tunnel2;

import android.app.NotificationManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.briberio.client.HevTunEngine;
import com.briberio.client.HomeTunnelVpnService;

import app.iter.XrayUtils;
import app.net.NetworkUtils;
import app.task.Task;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.concurrent.Executor;

public final class TunnelStartTask implements Runnable {

    public final boolean allowInsecure;
    public final boolean gameMode;
    /**
     * generation is the session id this task belongs to; any later mismatch with service.sessionId
     * means the task has been superseded.
     */
    public final int generation;
    public final String link;
    public final int muxLaneCount;
    public final String accessToken;
    public final HomeTunnelVpnService service;
    public final boolean blockAds;
    public final boolean vless;

    public TunnelStartTask(HomeTunnelVpnService service, int generation, boolean vless, String link, boolean blockAds, boolean gameMode, String accessToken, boolean allowInsecure, int muxLaneCount) {
        this.service = service;
        this.generation = generation;
        this.vless = vless;
        this.link = link;
        this.blockAds = blockAds;
        this.gameMode = gameMode;
        this.accessToken = accessToken;
        this.allowInsecure = allowInsecure;
        this.muxLaneCount = muxLaneCount;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HomeTunnelVpnService service = this.service;
        int generation = this.generation;
        boolean vless = this.vless;
        String link = this.link;
        boolean blockAds = this.blockAds;
        boolean gameMode = this.gameMode;
        String accessToken = this.accessToken;
        boolean allowInsecure = this.allowInsecure;
        int muxLaneCount = this.muxLaneCount;
        // Already superseded before anything was started, so there is nothing to undo.
        if (service.sessionId.get() != generation) {
            return;
        }
        ConnectionStatus connected = ConnectionStatus.CONNECTED;
        ConnectionStatus error = ConnectionStatus.ERROR;
        if (vless) {
            try {
                VlessConfig parsed = XrayUtils.parseVlessLink(link);
                // Passes null where ServiceTask's rebuilds pass a picked fastest address.
                final ProcessRunner processRunner = XrayUtils.startXray(service, parsed, blockAds, gameMode, null);
                // Starting Xray can take time; if superseded meanwhile the runner is stopped
                // before anything is stored on the service.
                if (service.sessionId.get() != generation) {
                    processRunner.stop();
                    return;
                }
                service.xrayRunner = processRunner;
                service.vlessConfig = parsed;
                // shieldEnabled and gameMode hold blockAds and gameMode. ServiceTask passes them back
                // when it rebuilds the runner.
                service.shieldEnabled = blockAds;
                service.gameMode = gameMode;

                VpnService.Builder tunnelBuilder = service.new Builder().setSession(service.getString(2131689500)).setMtu(8500).addAddress("10.10.0.2", 32).addDnsServer("1.1.1.1").addDnsServer("8.8.8.8").addRoute("0.0.0.0", 0);
                Intrinsics.checkNotNullExpressionValue(tunnelBuilder, "addRoute(...)");
                // Each bypass package is excluded from the VPN; a name that cannot be excluded,
                // such as one not installed, is skipped so it doesn't abort the start.
                Iterator<String> it = BypassPackages.collect(service).iterator();
                while (it.hasNext()) {
                    String packageName = it.next();
                    try {
                        tunnelBuilder.addDisallowedApplication(packageName);
                    } catch (Exception e2) {
                    }
                }
                tunnelBuilder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", 10809));
                final ParcelFileDescriptor iface = tunnelBuilder.establish();
                // establish returns null when the app is not prepared as the VPN, which is why the
                // message asks for VPN permission.
                if (iface == null) {
                    processRunner.stop();
                    service.xrayRunner = null;
                    VpnStats.setConnectionState(error, "VPN arayüzü oluşturulamadı. VPN iznini onaylayın.", null);
                    service.stopForeground(1);
                    service.stopSelf();
                    return;
                }
                // Superseded after establishing: the interface is closed and the runner stopped,
                // with no status published since a newer session owns it.
                if (service.sessionId.get() != generation) {
                    try {
                        iface.close();
                    } catch (Exception e4) {
                    }
                    processRunner.stop();
                    service.xrayRunner = null;
                    return;
                }
                service.tunInterface = iface;
                HevTunEngine hevEngine = new HevTunEngine(service, iface, 10808, 8500);
                // If the native engine fails to start, a TunnelEngine runs on the same descriptor
                // instead, and the label in the status and notification says which one is active.
                boolean hevStarted = hevEngine.start();
                if (hevStarted) {
                    service.tunEngine = hevEngine;
                } else {
                    TunnelEngine socks5Engine = new TunnelEngine(iface);
                    socks5Engine.start();
                    service.tunnelRunner = socks5Engine;
                }
                String vlessModeLabel = hevStarted ? "Native TUN" : "Socks5 TUN";
                VpnStats.setConnectionState(connected, "VLESS (" + vlessModeLabel + " • TCP + UDP) aktif • 127.0.0.1:10808", 10808);
                String vlessNotifyText = "VLESS " + vlessModeLabel + " Aktif (port 10808)";
                // Every status update here uses notification id 1001, so each replaces the last.
                service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification(vlessNotifyText));
                service.startKeepAlive();
                return;
            } catch (Exception e10) {
                // Any exception in the VLESS path releases the service's resources, publishes
                // ERROR and stops the service.
                service.releaseResources();
                VpnStats.setConnectionState(error, "VLESS başlatma hatası: " + (e10.getMessage() != null ? e10.getMessage() : "Bilinmeyen hata"), null);
                service.stopForeground(1);
                service.stopSelf();
                return;
            }
        }
        // The non-VLESS path verifies the server first; the result decides whether the proxy uses
        // mux.
        VerifyProbeResult primary = HomeTunnelVpnService.verifyServer(link, accessToken, allowInsecure);
        if (service.sessionId.get() != generation) {
            return;
        }
        boolean usedOracleFallback = false;
        // The fallback runs only when the active profile is "oracle-frankfurt" and an "oracle-cf"
        // profile exists; on success that profile is selected and its URL and token replace link
        // and accessToken for the rest of the run.
        if (!primary.ok && NetworkUtils.getActiveProfileId(service).equals("oracle-frankfurt")) {
            ServerProfile fallback = NetworkUtils.findProfile(service, "oracle-cf");
            if (fallback != null) {
                VpnStats.setConnectionState(ConnectionStatus.CONNECTING, "Oracle Frankfurt erişilemedi, Oracle Cloudflare yedeği deneniyor...", null);
                service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification("Yedek sunucu deneniyor..."));
                VerifyProbeResult fallbackResult = HomeTunnelVpnService.verifyServer(fallback.serverUrl, fallback.token, allowInsecure);
                if (service.sessionId.get() != generation) {
                    return;
                }
                if (fallbackResult.ok) {
                    NetworkUtils.selectProfile(service, fallback.id);
                    link = fallback.serverUrl;
                    accessToken = fallback.token;
                    usedOracleFallback = true;
                    primary = fallbackResult;
                }
            }
        }
        if (service.sessionId.get() != generation) {
            return;
        }
        // If the fallback also failed, primary still holds the first check, so its message is
        // shown.
        if (!primary.ok) {
            VpnStats.setConnectionState(error, primary.message, null);
            service.stopForeground(1);
            service.stopSelf();
            return;
        }
        try {
            final ProxyServer proxyServer = new ProxyServer(link, accessToken, allowInsecure, primary.supportsMux, muxLaneCount, blockAds);
            // The flag guards against starting the workers twice; the upstream pool task, when
            // there is a pool, is submitted before the proxy's own task.
            if (proxyServer.running.compareAndSet(false, true)) {
                Executor executor = proxyServer.workers;
                MuxClientPool muxPool = proxyServer.upstreamPool;
                if (muxPool != null) {
                    executor.execute(new Task(12, muxPool));
                }
                executor.execute(new Task(13, proxyServer));
            }
            if (service.sessionId.get() != generation) {
                proxyServer.stop();
                return;
            }
            service.proxyServer = proxyServer;

            VpnService.Builder proxyTunBuilder = service.new Builder().setSession(service.getString(2131689500)).setMtu(1400).addAddress("10.10.0.2", 32).addDnsServer("10.10.0.1").addDnsServer("1.1.1.1").addDnsServer("8.8.8.8").addRoute("0.0.0.0", 0);
            Intrinsics.checkNotNullExpressionValue(proxyTunBuilder, "addRoute(...)");
            Iterator<String> packages = BypassPackages.collect(service).iterator();
            while (packages.hasNext()) {
                String bypassPackage = packages.next();
                try {
                    proxyTunBuilder.addDisallowedApplication(bypassPackage);
                } catch (Exception e6) {
                }
            }
            // The HTTP proxy port is whatever port the local server socket is bound to, read back
            // with getLocalPort.
            proxyTunBuilder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", proxyServer.serverSocket.getLocalPort()));
            final ParcelFileDescriptor proxyIface = proxyTunBuilder.establish();
            if (proxyIface == null) {
                proxyServer.stop();
                service.proxyServer = null;
                VpnStats.setConnectionState(error, "VPN arayüzü oluşturulamadı. VPN iznini onaylayın.", null);
                service.stopForeground(1);
                service.stopSelf();
                return;
            }
            // Superseded after establishing: the interface and proxy are released and
            // service.proxyServer cleared, with no status published.
            if (service.sessionId.get() != generation) {
                try {
                    proxyIface.close();
                } catch (Exception e8) {
                }
                proxyServer.stop();
                service.proxyServer = null;
                return;
            }
            service.tunInterface = proxyIface;
            // Gets link and accessToken after a possible fallback switch, so the relay uses the server
            // that passed its check.
            TunnelRelay relay = new TunnelRelay(proxyIface, link, accessToken, allowInsecure, blockAds);
            relay.start();
            service.tunnelRelay = relay;
            String modeMessage = usedOracleFallback ? "Oracle Cloudflare yedeğine otomatik geçildi • Tam tünel aktif." : "Tam tünel aktif (HTTP/HTTPS + DNS + Tüm TCP uygulamaları).";
            // The proxy's bound port is published with the connected status.
            VpnStats.setConnectionState(connected, modeMessage, Integer.valueOf(proxyServer.serverSocket.getLocalPort()));
            String notifyText = "Aktif (yerel port " + proxyServer.serverSocket.getLocalPort() + ")";
            service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification(notifyText));
            service.startKeepAlive();
        } catch (Exception ex2) {
            // Any exception after verification releases the service's resources, publishes ERROR
            // with the exception text or a fallback, and stops the service.
            service.releaseResources();
            VpnStats.setConnectionState(error, "Başlatma hatası: " + (ex2.getMessage() != null ? ex2.getMessage() : "Bilinmeyen hata"), null);
            service.stopForeground(1);
            service.stopSelf();
        }
    }
}
