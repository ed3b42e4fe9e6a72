/*
 * Wraps one object in delegate and gives it a role by type: a Network for DNS lookup, an
 * alternating name/value list for building OkHttp headers, an OkHttp ConnectionPool, a thread
 * pool, or an ordered map or set. Each method casts delegate to the type it needs. It works only
 * on a holder made by the constructor that stored that type, and otherwise the cast throws
 * ClassCastException.
 */
package app.tunnel2;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.Headers;

public final class ConnectionHolder implements Dns {

    public final Object delegate;

    /**
     * Used with an android.net.Network when the holder serves as the Dns for lookup.
     */
    public ConnectionHolder(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * kind 2 gives the header list used by addHeader, removeHeader and buildHeaders. 4 gives an
     * access-ordered map, 7 an insertion-ordered set, and any other value builds a ConnectionPool with
     * TimeUnit.MINUTES.
     */
    public ConnectionHolder(int kind) {
        switch (kind) {
            case 2:
                // Names and values alternate, so 20 slots hold ten headers before the list grows.
                delegate = new ArrayList<>(20);
                break;
            case 4:
                // The true flag makes iteration follow access order, least recently used entry
                // first.
                delegate = new LinkedHashMap<>(0, 0.75F, true);
                break;
            case 7:
                delegate = new LinkedHashSet<>();
                break;
            default:
                TimeUnit unit = TimeUnit.MINUTES;
                Intrinsics.checkNotNullParameter(unit, "timeUnit");
                // Keeps at most five idle connections, each for up to five minutes.
                delegate = new ConnectionPool(5, 5, unit);
                break;
        }
    }

    public ConnectionHolder(ThreadFactory threadFactory) {
        // With no core threads and a SynchronousQueue, each task goes straight to an idle thread
        // or a new one, and threads idle for 60 seconds end.
        delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    @Override
    public List lookup(String hostname) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        InetAddress[] networkAddresses = ((Network) delegate).getAllByName(hostname);
        Intrinsics.checkNotNullExpressionValue(networkAddresses, "getAllByName(...)");
        List addresses = ArraysKt.toList(networkAddresses);
        // An empty answer from the network falls back to the system resolver, and exceptions from
        // either lookup propagate to the caller.
        if (addresses.isEmpty()) {
            InetAddress[] defaultAddresses = InetAddress.getAllByName(hostname);
            Intrinsics.checkNotNullExpressionValue(defaultAddresses, "getAllByName(...)");
            addresses = ArraysKt.toList(defaultAddresses);
        }
        return addresses;
    }

    public void addHeader(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList headers = (ArrayList) delegate;
        headers.add(name);
        // Only the value is trimmed; the name is stored as given.
        headers.add(StringsKt.trim((CharSequence) value).toString());
    }

    public Headers buildHeaders() {
        // Headers.of receives the alternating name/value array in insertion order.
        return Headers.of((String[]) ((ArrayList) delegate).toArray(new String[0]));
    }

    public void closeIdleConnections() {
        ConnectionPool pool = (ConnectionPool) delegate;
        pool.evictAll();
    }

    public void removeHeader(String name) {
        int i = 0;
        do {
            ArrayList headers = (ArrayList) this.delegate;
            if (i >= headers.size()) {
                return;
            }
            if (name.equalsIgnoreCase((String) headers.get(i))) {
                headers.remove(i);
                headers.remove(i);
                // Going back two and then forward two keeps i on the same index, so the pair that
                // shifted into place is checked too. Example: removing "a" from [A,1,B,2,A,3]
                // deletes the pair at 0, checks B at 0, moves to 2, deletes A,3, and stops at
                // [B,2].
                i = i + -2;
            }
            i = i + 2;
        } while (true);
    }
}
