/*
 * Creates daemon threads, which do not keep the JVM alive, named with a running number from the
 * owning TunnelEngine's idCounter; the owner must be a TunnelEngine or the cast fails.
 */
package threads;

import java.util.concurrent.ThreadFactory;

import app.tunnel2.TunnelEngine;

/** Daemon worker threads of a TunnelEngine (kind 1), numbered from the engine's idCounter. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final Object owner;

    public NamedThreadFactory(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "socks5-tun-" + ((TunnelEngine) this.owner).idCounter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
