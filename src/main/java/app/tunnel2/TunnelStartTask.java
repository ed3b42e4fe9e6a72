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

/**
 * Starts one VPN session tagged with generation. After each slow step it re-checks
 * service.sessionId and tears down whatever it built once the session is no longer current.
 */
public final class TunnelStartTask implements Runnable {

    public final boolean allowInsecure;
    public final boolean allowLan;
    public final int generation;
    public final String link;
    public final int localPort;
    public final String profile;
    public final HomeTunnelVpnService service;
    public final boolean useMux;
    public final boolean vless;

    public TunnelStartTask(HomeTunnelVpnService service, int generation, boolean vless, String link, boolean useMux, boolean allowLan, String profile, boolean allowInsecure, int localPort) {
        this.service = service;
        this.generation = generation;
        this.vless = vless;
        this.link = link;
        this.useMux = useMux;
        this.allowLan = allowLan;
        this.profile = profile;
        this.allowInsecure = allowInsecure;
        this.localPort = localPort;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HomeTunnelVpnService service = this.service;
        int generation = this.generation;
        boolean vless = this.vless;
        String link = this.link;
        boolean useMux = this.useMux;
        boolean allowLan = this.allowLan;
        String profile = this.profile;
        boolean allowInsecure = this.allowInsecure;
        int localPort = this.localPort;
        // sessionId no longer equals generation, so another session owns the service and this task
        // does nothing.
        if (service.sessionId.get() != generation) {
            return;
        }
        ConnectionStatus connectionStatus = ConnectionStatus.CONNECTED;
        ConnectionStatus connectionStatus2 = ConnectionStatus.ERROR;
        if (vless) {
            try {
                boolean active = ProcessRunner.active;
                VlessConfig parsed = XrayUtils.parseVlessLink(link);
                final ProcessRunner processRunner = XrayUtils.startXray(service, parsed, useMux, allowLan, null);
                // Checked again after the runner started, because that can take a while. A stale
                // runner is stopped instead of stored.
                if (service.sessionId.get() != generation) {
                    processRunner.stop();
                    return;
                }
                service.xrayRunner = processRunner;
                service.vlessConfig = parsed;
                // shieldEnabled and gameMode hold useMux and allowLan. ServiceTask passes them back
                // when it rebuilds the runner.
                service.shieldEnabled = useMux;
                service.gameMode = allowLan;

                // MTU 8500 here matches the MTU given to HevTunEngine below. All IPv4 traffic is
                // routed into the interface.
                VpnService.Builder tunnelBuilder = service.new Builder().setSession(service.getString(2131689500)).setMtu(8500).addAddress("10.10.0.2", 32).addDnsServer("1.1.1.1").addDnsServer("8.8.8.8").addRoute("0.0.0.0", 0);
                Intrinsics.checkNotNullExpressionValue(tunnelBuilder, "addRoute(...)");
                Iterator<String> it = BypassPackages.collect(service).iterator();
                while (it.hasNext()) {
                    String packageName = it.next();
                    // Failures are ignored per package, for example a package that is not
                    // installed, so the remaining names are still excluded.
                    try {
                        tunnelBuilder.addDisallowedApplication(packageName);
                    } catch (Exception e2) {
                    }
                }
                tunnelBuilder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", 10809));
                final ParcelFileDescriptor iface = tunnelBuilder.establish();
                // establish() returns null when the app is not prepared as the VPN or its
                // permission was revoked.
                if (iface == null) {
                    processRunner.stop();
                    service.xrayRunner = null;
                    VpnStats.setConnectionState(connectionStatus2, "VPN arayüzü oluşturulamadı. VPN iznini onaylayın.", null);
                    service.stopForeground(1);
                    service.stopSelf();
                    return;
                }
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
                // Falls back to TunnelEngine when the native engine fails to start. Exactly one of
                // tunEngine and tunnelRunner is set.
                boolean hevStarted = hevEngine.start();
                if (hevStarted) {
                    service.tunEngine = hevEngine;
                } else {
                    TunnelEngine socks5Engine = new TunnelEngine(iface);
                    socks5Engine.start();
                    service.tunnelRunner = socks5Engine;
                }
                String vlessModeLabel = hevStarted ? "Native TUN" : "Socks5 TUN";
                VpnStats.setConnectionState(connectionStatus, "VLESS (" + vlessModeLabel + " • TCP + UDP) aktif • 127.0.0.1:10808", 10808);
                String vlessNotifyText = "VLESS " + vlessModeLabel + " Aktif (port 10808)";
                service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification(vlessNotifyText));
                service.startKeepAlive();
                return;
            } catch (Exception e10) {
                // Any exception during VLESS setup ends the session and stops the service.
                service.releaseResources();
                VpnStats.setConnectionState(connectionStatus2, "VLESS başlatma hatası: " + (e10.getMessage() != null ? e10.getMessage() : "Bilinmeyen hata"), null);
                service.stopForeground(1);
                service.stopSelf();
                return;
            }
        }
        // Non-VLESS path. The server is checked first, and the generation check follows because
        // the check can block.
        VerifyProbeResult primary = HomeTunnelVpnService.verifyServer(link, profile, allowInsecure);
        if (service.sessionId.get() != generation) {
            return;
        }
        boolean usedOracleFallback = false;
        // Only this one active profile id has a fallback. The fallback is tried once and becomes
        // the selected profile only if its check passes.
        if (!primary.ok && NetworkUtils.getActiveProfileId(service).equals("oracle-frankfurt")) {
            ServerProfile fb = NetworkUtils.findProfile(service, "oracle-cf");
            if (fb != null) {
                VpnStats.setConnectionState(ConnectionStatus.CONNECTING, "Oracle Frankfurt erişilemedi, Oracle Cloudflare yedeği deneniyor...", null);
                service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification("Yedek sunucu deneniyor..."));
                VerifyProbeResult fbResult = HomeTunnelVpnService.verifyServer(fb.serverUrl, fb.token, allowInsecure);
                if (service.sessionId.get() != generation) {
                    return;
                }
                if (fbResult.ok) {
                    NetworkUtils.selectProfile(service, fb.id);
                    link = fb.serverUrl;
                    profile = fb.token;
                    usedOracleFallback = true;
                    // Replacing primary makes supportsMux below come from the fallback server's
                    // check.
                    primary = fbResult;
                }
            }
        }
        if (service.sessionId.get() != generation) {
            return;
        }
        if (!primary.ok) {
            VpnStats.setConnectionState(connectionStatus2, primary.message, null);
            service.stopForeground(1);
            service.stopSelf();
            return;
        }
        try {
            final ProxyServer proxyServer = new ProxyServer(link, profile, allowInsecure, primary.supportsMux, localPort, useMux);
            // compareAndSet makes the workers start only once. The pool task is queued only when a
            // pool exists.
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

            VpnService.Builder tunnelBuilder2 = service.new Builder().setSession(service.getString(2131689500)).setMtu(1400).addAddress("10.10.0.2", 32).addDnsServer("10.10.0.1").addDnsServer("1.1.1.1").addDnsServer("8.8.8.8").addRoute("0.0.0.0", 0);
            Intrinsics.checkNotNullExpressionValue(tunnelBuilder2, "addRoute(...)");
            Iterator<String> it2 = BypassPackages.collect(service).iterator();
            while (it2.hasNext()) {
                String packageName2 = it2.next();
                try {
                    tunnelBuilder2.addDisallowedApplication(packageName2);
                } catch (Exception e6) {
                }
            }
            // The proxy port is read back from the bound socket rather than taken from localPort.
            tunnelBuilder2.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", proxyServer.serverSocket.getLocalPort()));
            final ParcelFileDescriptor iface2 = tunnelBuilder2.establish();
            if (iface2 == null) {
                proxyServer.stop();
                service.proxyServer = null;
                VpnStats.setConnectionState(connectionStatus2, "VPN arayüzü oluşturulamadı. VPN iznini onaylayın.", null);
                service.stopForeground(1);
                service.stopSelf();
                return;
            }
            if (service.sessionId.get() != generation) {
                try {
                    iface2.close();
                } catch (Exception e8) {
                }
                proxyServer.stop();
                service.proxyServer = null;
                return;
            }
            service.tunInterface = iface2;
            // Gets link and profile after a possible fallback switch, so the relay uses the server
            // that passed its check.
            TunnelRelay relay = new TunnelRelay(iface2, link, profile, allowInsecure, useMux);
            relay.start();
            service.tunnelRelay = relay;
            String modeMessage = usedOracleFallback ? "Oracle Cloudflare yedeğine otomatik geçildi • Tam tünel aktif." : "Tam tünel aktif (HTTP/HTTPS + DNS + Tüm TCP uygulamaları).";
            VpnStats.setConnectionState(connectionStatus, modeMessage, Integer.valueOf(proxyServer.serverSocket.getLocalPort()));
            String notifyText = "Aktif (yerel port " + proxyServer.serverSocket.getLocalPort() + ")";
            service.getSystemService(NotificationManager.class).notify(1001, service.buildStatusNotification(notifyText));
            service.startKeepAlive();
        } catch (Exception ex2) {
            service.releaseResources();
            VpnStats.setConnectionState(connectionStatus2, "Başlatma hatası: " + (ex2.getMessage() != null ? ex2.getMessage() : "Bilinmeyen hata"), null);
            service.stopForeground(1);
            service.stopSelf();
        }
    }
}
