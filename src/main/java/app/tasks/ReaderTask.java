package app.tasks;

import com.briberio.client.LanVpnService;

import java.io.FileInputStream;

import okhttp3.WebSocket;
import okio.ByteString;

/**
 * The LAN tun reader (mode 1): each packet read from the interface goes to the relay as one binary
 * frame. It runs until the session stops, the interface closes or the thread is interrupted.
 */
public final class ReaderTask implements Runnable {
    public final LanVpnService service;
    public final FileInputStream input;
    public final WebSocket socket;
    public final int mode;

    public ReaderTask(LanVpnService service, FileInputStream input, WebSocket socket, int mode) {
        this.service = service;
        this.input = input;
        this.socket = socket;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // One read returns one packet; the interface MTU is 1400, so this always holds one.
        byte[] buffer = new byte[32767];
        try {
            while (service.running.get() && !Thread.currentThread().isInterrupted()) {
                int length = this.input.read(buffer);
                if (length < 0) {
                    break;
                }
                if (length == 0) {
                    continue;
                }
                service.rxBytes.addAndGet(length);
                this.socket.send(ByteString.of(buffer, 0, length));
            }
        } catch (Exception e) {
            // the interface was closed with the session
        }
    }
}
