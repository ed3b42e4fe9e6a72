package app.task;

import app.tunnel.TunnelTask;
import app.tunnel2.MuxClient;
import app.tunnel2.MuxClientPool;
import app.tunnel2.ProxyServer;

import java.io.IOException;
import java.net.Socket;

/**
 * Work the proxy runs on its own executor. 12: connect every mux lane of the pool ahead of the
 * first stream. 13: the ProxyServer accept loop; each client is handled by TunnelTask kind 4.
 */
public final class Task implements Runnable {

    public final int kind;
    public final Object target;

    public Task(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 12: {
                MuxClientPool pool = (MuxClientPool) target;
                for (MuxClient client : pool.clients) {
                    if (client.stopped.get()) return;
                    client.getSocket();
                }
                return;
            }
            default: {
                ProxyServer server = (ProxyServer) target;
                while (server.running.get()) {
                    Socket socket;
                    try {
                        socket = server.serverSocket.accept();
                    } catch (IOException e) {
                        // stop() closes the listening socket, which ends the loop
                        if (server.running.get() && !server.serverSocket.isClosed()) continue;
                        return;
                    }
                    server.openSockets.add(socket);
                    try {
                        server.workers.execute(new TunnelTask(server, 4, socket));
                    } catch (Exception e) {
                        server.openSockets.remove(socket);
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return;
            }
        }
    }
}
