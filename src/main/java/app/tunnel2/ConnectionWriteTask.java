/*
 * Runnable that drains one TcpConnection's outgoing queue by calling flushQueue; mode 0 and every
 * other mode make the same call, so the mode value changes nothing.
 */
package app.tunnel2;

public final class ConnectionWriteTask implements Runnable {

    public final int mode;
    public final TcpConnection connection;

    public ConnectionWriteTask(TcpConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.connection.flushQueue();
                return;
            }
        }
        this.connection.flushQueue();
    }
}
