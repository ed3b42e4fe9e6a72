/*
 * Stand-in for the native TUN-to-SOCKS5 engine (HevTunEngine, a JNI library the app would ship):
 * the library is not available here, so start() reports failure and HomeTunnelVpnService falls
 * back to the Java TunnelEngine. Only the members the app calls.
 */
package com.briberio.client;

import android.content.Context;
import android.os.ParcelFileDescriptor;

public final class HevTunEngine {
    public final Context context;
    public final ParcelFileDescriptor tunFd;
    public final int socksPort;
    public final int mtu;

    public HevTunEngine(Context context, ParcelFileDescriptor tunFd, int socksPort, int mtu) {
        this.context = context;
        this.tunFd = tunFd;
        this.socksPort = socksPort;
        this.mtu = mtu;
    }

    /** The native library is missing: the engine does not start. */
    public boolean start() {
        return false;
    }

    public void stop() {
    }
}
