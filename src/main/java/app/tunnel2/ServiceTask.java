package app.tunnel2;

import com.briberio.client.HomeTunnelVpnService;
import java.util.List;

import app.iter.XrayUtils;
import kotlin.ResultKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

/**
 * Runs one of four jobs picked by kind: 0 queues kind 1 on the cleanup executor, 1 rebuilds the
 * tunnel once, 2 is a health-check loop, and any other value is the keep-alive loop.
 */
public final class ServiceTask implements Runnable {

    public final int kind;
    public final HomeTunnelVpnService service;

    public ServiceTask(HomeTunnelVpnService homeTunnelVpnService, int kind) {
        this.kind = kind;
        this.service = homeTunnelVpnService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean active;
        switch (this.kind) {
            case 0:
                HomeTunnelVpnService homeTunnelVpnService = this.service;
                // Kind 0 only queues kind 1, so the posting thread never waits for the stop, the
                // 300 ms pause and the restart.
                homeTunnelVpnService.rebuildExecutor.execute(new ServiceTask(homeTunnelVpnService, 1));
                return;
            case 1:
                HomeTunnelVpnService homeTunnelVpnService2 = this.service;
                VlessConfig lastHost = homeTunnelVpnService2.vlessConfig;
                // This is a cheap check outside the lock. Status is read again inside, because it
                // can change while this thread waits for stateLock.
                if (lastHost != null && ((TunnelUiState) ((MutableStateFlow) (StateFlow) VpnStats.state).getValue()).status == ConnectionStatus.CONNECTED) {
                    Object lock = homeTunnelVpnService2.stateLock;
                    HomeTunnelVpnService homeTunnelVpnService3 = homeTunnelVpnService2;
                    // stateLock serialises this rebuild with the restart in kind 2, so only one of
                    // them replaces xrayRunner at a time.
                    synchronized (lock) {
                        if (((TunnelUiState) ((MutableStateFlow) (StateFlow) VpnStats.state).getValue()).status == ConnectionStatus.CONNECTED && homeTunnelVpnService3.xrayRunner != null) {
                            active = ProcessRunner.active;
                            // sni wins; hostHeader is used only when sni is null.
                            String pickerBase = lastHost.sni;
                            if (pickerBase == null) {
                                pickerBase = lastHost.hostHeader;
                            }
                            // The address is computed before the old runner is stopped, so the
                            // tunnel is down only for the stop, the pause and the restart.
                            String bestAddr = XrayUtils.pickFastestAddress(lastHost.address, lastHost.port, pickerBase);
                            try {
                                ProcessRunner processRunner = homeTunnelVpnService3.xrayRunner;
                                if (processRunner != null) {
                                    processRunner.stop();
                                }
                            } catch (Throwable th) {
                                ResultKt.createFailure(th);
                            }
                            // Cleared even when stop threw, so later checks see no runner.
                            homeTunnelVpnService3.xrayRunner = null;
                            try {
                                Thread.sleep(300L);
                                // Status is checked again after the pause, so a disconnect during
                                // it prevents the restart.
                                if (((TunnelUiState) ((MutableStateFlow) (StateFlow) VpnStats.state).getValue()).status == ConnectionStatus.CONNECTED) {
                                    active = ProcessRunner.active;
                                    // If the sleep is interrupted or this call throws, xrayRunner
                                    // stays null and no status is published.
                                    homeTunnelVpnService3.xrayRunner = XrayUtils.startXray(homeTunnelVpnService3, lastHost, homeTunnelVpnService3.shieldEnabled, homeTunnelVpnService3.gameMode, bestAddr);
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
                HomeTunnelVpnService homeTunnelVpnService4 = this.service;
                // Consecutive failed probes; the fourth one restarts the tunnel.
                int localFailCount = 0;
                // Ends only on interruption, seen here or thrown by sleep.
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        // Waits 30 s while probes pass and 8 s after a failure. Four failures in a
                        // row take 30 + 8 + 8 + 8 = 54 s to trigger a restart.
                        Thread.sleep(localFailCount > 0 ? 8000L : 30000L);
                        TunnelUiState currentState = (TunnelUiState) ((MutableStateFlow) (StateFlow) VpnStats.state).getValue();
                        if (currentState.status != ConnectionStatus.CONNECTED) {
                            // Any state other than CONNECTED resets the count, so failures from an
                            // earlier session never add up.
                            localFailCount = 0;
                        } else {
                            VlessConfig host2 = homeTunnelVpnService4.vlessConfig;
                            if (host2 == null || homeTunnelVpnService4.xrayRunner == null) {
                                // Skips the probe without touching localFailCount while there is
                                // no host or no runner.
                                continue;
                            } else {
                                active = ProcessRunner.active;
                                // A null result resets the count; anything else counts as one
                                // failed probe.
                                if (XrayUtils.probeSocks5() == null) {
                                    localFailCount = 0;
                                } else {
                                    localFailCount++;
                                    if (localFailCount >= 4) {
                                        String pickerBase2 = host2.sni;
                                        if (pickerBase2 == null) {
                                            pickerBase2 = host2.hostHeader;
                                        }
                                        // Computed outside the lock, so the lock is held only for
                                        // the stop, the pause and the restart.
                                        String newFastestAddr = XrayUtils.pickFastestAddress(host2.address, host2.port, pickerBase2);
                                        Object lock2 = homeTunnelVpnService4.stateLock;
                                        synchronized (lock2) {
                                            if (((TunnelUiState) ((MutableStateFlow) (StateFlow) VpnStats.state).getValue()).status == ConnectionStatus.CONNECTED && homeTunnelVpnService4.xrayRunner != null) {
                                                VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Tünel yanıt vermedi, yeniden bağlanılıyor...", null);
                                                try {
                                                    ProcessRunner processRunner2 = homeTunnelVpnService4.xrayRunner;
                                                    if (processRunner2 != null) {
                                                        processRunner2.stop();
                                                    }
                                                } catch (Throwable th2) {
                                                    ResultKt.createFailure(th2);
                                                }
                                                homeTunnelVpnService4.xrayRunner = null;
                                                try {
                                                    Thread.sleep(700L);
                                                    active = ProcessRunner.active;
                                                    homeTunnelVpnService4.xrayRunner = XrayUtils.startXray(homeTunnelVpnService4, host2, homeTunnelVpnService4.shieldEnabled, homeTunnelVpnService4.gameMode, newFastestAddr);
                                                    VpnStats.setConnectionState(ConnectionStatus.CONNECTED, "Tünel otomatik yenilendi • VLESS aktif (" + newFastestAddr + ")", 10808);
                                                } catch (InterruptedException e2) {
                                                    // Restores the interrupt flag, so the next sleep
                                                    // throws at once and the loop returns.
                                                    Thread.currentThread().interrupt();
                                                } catch (Exception e3) {
                                                    // A runner that does not start is shown as the error it is.
                                                    VpnStats.setConnectionState(ConnectionStatus.ERROR, "VLESS başlatma hatası: " + (e3.getMessage() != null ? e3.getMessage() : "Bilinmeyen hata"), null);
                                                }
                                            }
                                        }
                                        // Reset even when the restart was skipped or failed, so
                                        // another restart needs four fresh failures.
                                        localFailCount = 0;
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e4) {
                        return;
                    }
                }
            default:
                // Runs every 90 s while CONNECTED or CONNECTING. The config is reloaded on each
                // pass, so changed settings apply without restarting the service.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(90000L);
                        TunnelUiState currentState2 = (TunnelUiState) ((MutableStateFlow) (StateFlow) VpnStats.state).getValue();
                        if (currentState2.status == ConnectionStatus.CONNECTED || currentState2.status == ConnectionStatus.CONNECTING) {
                            List<String> urls = KeepAlive.probeUrls;
                            HomeTunnelVpnService mainService = this.service;
                            KeepAliveConfig kaConfig = KeepAlive.loadConfig(mainService);
                            if (kaConfig.enabled) {
                                try {
                                    KeepAlive.runKeepAlive(mainService, kaConfig);
                                } catch (Throwable th3) {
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
