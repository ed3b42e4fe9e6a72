/*
 * A Runnable with two roles chosen by mode. Mode 0 copies chunks from a multiplexed stream's
 * receive queue to a local client socket until the proxy stops, the shared closed flag is set or
 * an empty chunk arrives. It then marks the stream closed and closes the socket. Every other mode
 * stores LAN join details on the activity, then either asks the user for VPN permission or starts
 * the LAN VPN at once.
 */
package app.tunnel2;

import android.content.Intent;
import android.net.VpnService;

import com.briberio.client.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.StringsKt;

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
        switch (mode) {
            case 0:
                ProxyServer proxyServer = (ProxyServer) owner;
                AtomicBoolean streamClosed = (AtomicBoolean) flag;
                MuxStream stream = (MuxStream) source;
                OutputStream clientOut = (OutputStream) sink;
                Socket clientSocket = (Socket) socket;
                try {
                    while (proxyServer.running.get() && !streamClosed.get()) {
                        // take blocks until a chunk arrives, so the running and closed flags are
                        // re-checked only between chunks.
                        byte[] data = stream.recvQueue.take();
                        // An empty chunk marks the end of the stream.
                        if (data.length == 0) {
                            break;
                        }
                        clientOut.write(data);
                        clientOut.flush();
                        VpnStats.addRxBytes(data.length);
                    }
                } catch (Exception e) {
                    // Any write or wait error ends the copy loop; the finally block still marks
                    // the stream closed and closes the socket.
                    break;
                } finally {
                    streamClosed.set(true);
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                    }
                }
                break;
            default:
                MainActivity mainActivity = (MainActivity) owner;
                // Room, device and password are stored on the activity before the permission
                // check, whichever branch follows.
                String room = mainActivity.pendingRoom = (String) flag;
                String deviceName = mainActivity.pendingDevice = (String) source;
                String password = mainActivity.pendingPassword = (String) sink;
                String requestedGame = (String) socket;
                // A blank game falls back to "custom".
                mainActivity.pendingGame = StringsKt.isBlank(requestedGame) ? "custom" : requestedGame;
                // prepare returns an Intent when the user must still grant consent and null when
                // consent exists; request code 2 marks that result.
                Intent intentPrepare = VpnService.prepare(mainActivity);
                if (intentPrepare != null) {
                    mainActivity.startActivityForResult(intentPrepare, 2);
                } else {
                    String game = mainActivity.pendingGame;
                    // The game is read back from the field, with the same "custom" fallback if it
                    // is null.
                    mainActivity.startLanVpn(room, deviceName, password, game != null ? game : "custom");
                }
                break;
        }
    }
}
