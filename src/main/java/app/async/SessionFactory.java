package app.async;

import app.tunnel.TunnelTask;
import app.tunnel2.TunnelEngine;
import app.tunnel2.UdpKey;
import app.tunnel2.UdpSession;

/**
 * Builds the UDP session for a client source address (kind 1, TunnelEngine's computeIfAbsent) and
 * starts its SOCKS5 UDP association on the engine's workers (TunnelTask kind 6).
 */
public final class SessionFactory {
    public final TunnelEngine engine;
    public final int kind;
    public final Object key;

    public SessionFactory(TunnelEngine engine, int kind, Object key) {
        this.engine = engine;
        this.kind = kind;
        this.key = key;
    }

    public final Object create(Object unused) {
        UdpSession session = new UdpSession(this.engine, (UdpKey) this.key);
        this.engine.workers.execute(new TunnelTask(this.engine, 6, session));
        return session;
    }
}
