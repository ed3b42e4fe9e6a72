/*
 * Runs one of four service jobs chosen by kind: 0 hands a rebuild to the service's rebuild
 * executor, 1 restarts the Xray runner against the fastest address, 2 is a health loop that probes
 * the local SOCKS5 port and restarts the runner after repeated failures, and any other value runs
 * the keep-alive every 90 seconds. Kinds 1 and 2 check the published state before taking the
 * service's stateLock and again inside it, and change xrayRunner only while holding it. The two
 * loops end when their thread is interrupted.
 */
package app.tunnel2;

import com.briberio.client.HomeTunnelVpnService;

import app.iter.XrayUtils;
import kotlin.ResultKt;

public final class ServiceTask implements Runnable {

    public final int kind;
    public final HomeTunnelVpnService service;

    public ServiceTask(HomeTunnelVpnService homeTunnelVpnService, int kind) {
        this.kind = kind;
        this.service = homeTunnelVpnService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Moves the slow kind-1 work, with its address probe and sleeps, onto
                // rebuildExecutor so the thread that runs kind 0 is not blocked.
                service.rebuildExecutor.execute(new ServiceTask(service, 1));
                return;
            case 1:
                VlessConfig config = service.vlessConfig;
                // A cheap check outside the lock skips the work when disconnected; it is repeated
                // inside because the state can change while waiting for the lock.
                if (config != null && ((TunnelUiState) VpnStats.state.getValue()).status == ConnectionStatus.CONNECTED) {
                    Object stateLock = service.stateLock;
                    // stateLock serialises this rebuild with the restart in kind 2, so only one of
                    // them replaces xrayRunner at a time.
                    synchronized (stateLock) {
                        if (((TunnelUiState) VpnStats.state.getValue()).status == ConnectionStatus.CONNECTED && service.xrayRunner != null) {
                            // sni is preferred as the name for address selection, with hostHeader
                            // used when sni is null.
                            String sniOrHost = config.sni;
                            if (sniOrHost == null) {
                                sniOrHost = config.hostHeader;
                            }
                            // The fastest address is picked before the old runner is stopped, so
                            // traffic keeps flowing during the probe.
                            String bestAddr = XrayUtils.pickFastestAddress(config.address, config.port, sniOrHost);
                            try {
                                ProcessRunner runner = service.xrayRunner;
                                if (runner != null) {
                                    runner.stop();
                                }
                            } catch (Throwable th) {
                                // A failure while stopping is wrapped and dropped; xrayRunner is
                                // cleared either way.
                                ResultKt.createFailure(th);
                            }
                            service.xrayRunner = null;
                            try {
                                // After the 300 ms pause the state is checked again, since a
                                // disconnect during it means no new runner should start.
                                Thread.sleep(300L);
                                if (((TunnelUiState) VpnStats.state.getValue()).status == ConnectionStatus.CONNECTED) {
                                    // If the sleep is interrupted or this call throws, xrayRunner
                                    // stays null and no status is published.
                                    service.xrayRunner = XrayUtils.startXray(service, config, service.shieldEnabled, service.gameMode, bestAddr);
                                    // 10808 is published as the local port, the same value
                                    // TunnelStartTask gives the VLESS runner.
                                    VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Ağ değişimi algılandı, tünel yenilendi", 10808);
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return;
            case 2:
                // Consecutive failed probes; the fourth one restarts the tunnel.
                int failures = 0;
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        // Probes every 30 s while healthy and every 8 s once a failure is counted,
                        // so four failures in a row lead to a restart after about 30 + 3*8 = 54
                        // seconds.
                        Thread.sleep(failures > 0 ? 8000L : 30000L);
                        TunnelUiState state = (TunnelUiState) VpnStats.state.getValue();
                        if (state.status != ConnectionStatus.CONNECTED) {
                            // Leaving the connected state clears the count, so failures from one
                            // session don't carry into the next.
                            failures = 0;
                        } else {
                            VlessConfig liveConfig = service.vlessConfig;
                            if (liveConfig == null || service.xrayRunner == null) {
                                // Skips the probe without touching failures while there is
                                // no host or no runner.
                                continue;
                            } else {
                                // A null result from probeSocks5 counts as healthy; any other
                                // result counts as a failure.
                                if (XrayUtils.probeSocks5() == null) {
                                    failures = 0;
                                } else {
                                    failures++;
                                    if (failures >= 4) {
                                        String sniOrHost = liveConfig.sni;
                                        if (sniOrHost == null) {
                                            sniOrHost = liveConfig.hostHeader;
                                        }
                                        // The new address is picked outside the lock, before the
                                        // runner is touched.
                                        String newFastestAddr = XrayUtils.pickFastestAddress(liveConfig.address, liveConfig.port, sniOrHost);
                                        Object stateLock = service.stateLock;
                                        synchronized (stateLock) {
                                            if (((TunnelUiState) VpnStats.state.getValue()).status == ConnectionStatus.CONNECTED && service.xrayRunner != null) {
                                                // The status stays CONNECTED with a notice and no
                                                // port while the runner is replaced.
                                                VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Tünel yanıt vermedi, yeniden bağlanılıyor...", null);
                                                try {
                                                    ProcessRunner runner = service.xrayRunner;
                                                    if (runner != null) {
                                                        runner.stop();
                                                    }
                                                } catch (Throwable th2) {
                                                    ResultKt.createFailure(th2);
                                                }
                                                service.xrayRunner = null;
                                                try {
                                                    // The restart waits 700 ms between stopping and
                                                    // starting, longer than the 300 ms network-change
                                                    // rebuild.
                                                    Thread.sleep(700L);
                                                    service.xrayRunner = XrayUtils.startXray(service, liveConfig, service.shieldEnabled, service.gameMode, newFastestAddr);
                                                    VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Tünel otomatik yenilendi • VLESS aktif (" + newFastestAddr + ")", 10808);
                                                } catch (InterruptedException e2) {
                                                    // Restoring the interrupt flag makes the check at
                                                    // the top of the loop return on the next pass.
                                                    Thread.currentThread().interrupt();
                                                } catch (Exception e3) {
                                                    // A runner that does not start is shown as the error it is.
                                                    VpnStats.setConnectionState(ConnectionStatus.ERROR, "VLESS başlatma hatası: " + (e3.getMessage() != null ? e3.getMessage() : "Bilinmeyen hata"), null);
                                                }
                                            }
                                        }
                                        // The count is reset whether or not the restart ran inside
                                        // the lock, so counting starts fresh.
                                        failures = 0;
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e4) {
                        // An interrupt during the sleep ends the loop.
                        return;
                    }
                }
            default:
                // The config is reloaded on every tick, so keep-alive settings changed while
                // connected take effect without a restart.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(90000L);
                        TunnelUiState state = (TunnelUiState) VpnStats.state.getValue();
                        if (state.status == ConnectionStatus.CONNECTED || state.status == ConnectionStatus.CONNECTING) {
                            KeepAliveConfig keepAliveConfig = KeepAlive.loadConfig(service);
                            if (keepAliveConfig.enabled) {
                                try {
                                    KeepAlive.runKeepAlive(service, keepAliveConfig);
                                } catch (Throwable th3) {
                                    // A failed keep-alive is wrapped and dropped so one bad
                                    // attempt does not end the loop.
                                    ResultKt.createFailure(th3);
                                }
                            }
                        }
                    } catch (InterruptedException e5) {
                        return;
                    }
                }
                return;
        }
    }
}
