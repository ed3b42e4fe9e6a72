package app.tunnel2;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/** Resolves host names on one network (the Wi-Fi the keep-alive probes go through). */
public final class NetworkBinding implements Dns {
    public final Network network;

    public NetworkBinding(Network network) {
        this.network = network;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return Arrays.asList(network.getAllByName(hostname));
    }
}
