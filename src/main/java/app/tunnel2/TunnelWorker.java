/*
 * Runnable with two jobs chosen by mode. Mode 0 is a single sweep that closes UDP and TCP sessions
 * that have been idle too long. Any other mode is a loop that reads raw packets from the tun input
 * stream and hands each one to processPacket until the engine's running flag is cleared.
 */
package app.tunnel2;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public final class TunnelWorker implements Runnable {

    public final int mode;
    public final TunnelEngine tunnel;

    public TunnelWorker(TunnelEngine tunnel, int mode) {
        this.mode = mode;
        this.tunnel = tunnel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Drop UDP sessions idle for 2 minutes and TCP connections idle for 3 minutes
                TunnelEngine tunnel = this.tunnel;
                long now = System.currentTimeMillis();
                for (Map.Entry entry : tunnel.udpSessions.entrySet()) {
                    UdpKey key = (UdpKey) entry.getKey();
                    UdpSession session = (UdpSession) entry.getValue();
                    // Idle means more than 120000 ms since lastActive. remove(key, session)
                    // succeeds only if this exact session is still mapped, so it is closed once.
                    if (now - session.lastActive > 120000L && tunnel.udpSessions.remove(key, session)) {
                        session.close();
                    }
                }
                for (Map.Entry entry : tunnel.tcpSessions.entrySet()) {
                    TcpKey key = (TcpKey) entry.getKey();
                    TcpConnection connection = (TcpConnection) entry.getValue();
                    // TCP connections get a longer limit of 180000 ms.
                    if (now - connection.lastActivity <= 180000L) continue;
                    // If remove fails, the map already holds another object or none for this key,
                    // so this connection is skipped.
                    if (!tunnel.tcpSessions.remove(key, connection)) continue;
                    connection.close();
                }
                return;
            }
            default: {
                // One 32767-byte buffer is reused for every read and passed to processPacket with
                // the byte count read.
                byte[] buffer = new byte[32767];
                FileInputStream input = this.tunnel.tunInput;
                // Without a tun input stream the worker exits at once.
                if (input == null) return;
                while (this.tunnel.running.get()) {
                    try {
                        int read = input.read(buffer);
                        if (read > 0) {
                            this.tunnel.processPacket(buffer, read);
                        }
                    } catch (IOException ioException) {
                        // An IOException is retried while the engine is running and ends the loop
                        // once it has stopped.
                        if (this.tunnel.running.get()) continue;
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
