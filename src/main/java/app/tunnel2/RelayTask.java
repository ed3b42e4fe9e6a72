/*
 * Runs one of two jobs for a TunnelRelay, chosen by mode. Mode 0 closes TCP sessions that have
 * been idle longer than 180000 ms. Any other mode loops reading IP packets from the TUN input and
 * passes each one to handleIpPacket while the relay's running flag stays set.
 */
package app.tunnel2;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Mode 0 is one sweep of TunnelRelay's idle TCP sessions; any other mode reads packets from the
 * TUN input until the relay stops.
 */
public final class RelayTask implements Runnable {

    public final TunnelRelay relay;
    public final int mode;

    public RelayTask(TunnelRelay relay, int mode) {
        this.relay = relay;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Sessions with no traffic for 3 minutes are closed
                long now = System.currentTimeMillis();
                for (Map.Entry<SessionKey, TunnelStream> entry : relay.tcpSessions.entrySet()) {
                    TunnelStream stream = entry.getValue();
                    // For example, a stream last active 200000 ms ago is closed, while one at
                    // exactly 180000 ms is kept.
                    if (now - stream.lastActivityMs <= 180000L) continue;
                    // The two-argument remove succeeds only if the map still holds this very
                    // stream, so a session already replaced or removed elsewhere is not closed
                    // again here.
                    if (!relay.tcpSessions.remove(entry.getKey(), stream)) continue;
                    stream.close();
                }
                return;
            }
            default: {
                byte[] buffer = new byte[32767];
                FileInputStream input = relay.tunInput;
                if (input == null) return;
                while (relay.running.get()) {
                    try {
                        int read = input.read(buffer);
                        if (read > 0) {
                            relay.handleIpPacket(buffer, read);
                        } else if (read < 0) {
                            return;
                        }
                    } catch (IOException ioException) {
                        // While the relay is running an IOException is ignored and reading goes
                        // on; once running is false the loop ends.
                        if (relay.running.get()) continue;
                        return;
                    } catch (Exception exception) {
                        // ignore and keep reading
                    }
                }
                return;
            }
        }
    }
}
