package app.tunnel2;

import android.content.Intent;
import android.net.VpnService;

import com.briberio.client.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Runnable with two roles chosen by mode. What each field holds depends on the role.
 */
public final class TunnelTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Serializable flag;
    public final Object source;
    public final Object sink;
    public final Object socket;

    public TunnelTask(Object owner, Serializable flag, Object source, Object sink, Object socket, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.flag = flag;
        this.source = source;
        this.sink = sink;
        this.socket = socket;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Object socket = this.socket;
        Object sink = this.sink;
        Serializable flag = this.flag;
        Object source = this.source;
        Object owner = this.owner;
        switch (i) {
            // Copies chunks from the mux queue to the client socket. It stops when the server
            // stops, the shared flag is set, an empty chunk arrives or an I/O error occurs. take
            // blocks, so the flag and running state are checked only between chunks.
            case 0:
                ProxyServer proxyServer = (ProxyServer) owner;
                AtomicBoolean atomicBoolean = (AtomicBoolean) flag;
                MuxStream muxStream = (MuxStream) source;
                OutputStream outputStream = (OutputStream) sink;
                Socket clientSocket = (Socket) socket;
                try {
                    while (proxyServer.running.get() && !atomicBoolean.get()) {
                        byte[] taken = (byte[]) muxStream.recvQueue.take();
                        Intrinsics.checkNotNull(taken);
                        byte[] data = taken;
                        // An empty chunk marks the end of the stream.
                        if (data.length == 0) {
                            break;
                        }
                        outputStream.write(data);
                        outputStream.flush();
                        int i2 = data.length;
                        VpnStats instance = VpnStats.INSTANCE;
                        VpnStats.addRxBytes(i2);
                    }
                } catch (Exception e) {
                    break;
                } finally {
                    atomicBoolean.set(true);
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                    }
                }
                break;
            default:
                MainActivity mainActivity = (MainActivity) owner;
                String serverUrl = mainActivity.pendingRoom = (String) flag;
                String token = mainActivity.pendingDevice = (String) source;
                String password = mainActivity.pendingPassword = (String) sink;
                String requestedMode = (String) socket;
                // A blank mode falls back to "custom".
                mainActivity.pendingGame = StringsKt.isBlank(requestedMode) ? "custom" : requestedMode;
                Intent intentPrepare = VpnService.prepare(mainActivity);
                // A non-null intent means the user must still grant VPN permission. The launcher
                // is started instead of connecting.
                if (intentPrepare != null) {
                    mainActivity.startActivityForResult(intentPrepare, 2);
                } else {
                    String currentMode = mainActivity.pendingGame;
                    mainActivity.startLanVpn(serverUrl, token, password, currentMode != null ? currentMode : "custom");
                }
                break;
        }
    }
}
