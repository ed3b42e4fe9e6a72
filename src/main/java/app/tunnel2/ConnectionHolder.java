package app.tunnel2;

import android.net.Network;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a single delegate whose type depends on the constructor used. Each method casts it to the
 * type it needs, so calling a method meant for another kind throws ClassCastException.
 */
public final class ConnectionHolder implements q1.i, O.q_2, u0.a_2 {

    public final Object delegate;

    public ConnectionHolder(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * kind 2 gives the header list used by addHeader, removeHeader and buildHeaders. 4 gives an
     * access-ordered map, 7 an insertion-ordered set, and any other value builds u1.o_2 with
     * TimeUnit.MINUTES.
     */
    public ConnectionHolder(int kind) {
        switch (kind) {
            case 2:
                delegate = new ArrayList<>(20);
                break;
            case 4:
                // With accessOrder true, a get moves the entry to the end, so iteration runs from
                // least to most recently used.
                delegate = new LinkedHashMap<>(0, 0.75F, true);
                break;
            case 7:
                delegate = new LinkedHashSet<>();
                break;
            default:
                TimeUnit unit = TimeUnit.MINUTES;
                b1.h_2.e(unit, "timeUnit");
                delegate = new u1.o_2(t1.d.h, unit);
                break;
        }
    }

    public ConnectionHolder(r1.a_2 threadFactory) {
        // Core size 0 with a SynchronousQueue means each task goes to an idle thread or a new one,
        // with no upper limit. Idle threads end after 60 s.
        delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    @Override
    public boolean a(View child) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) delegate;
        if (!behavior.r(child)) {
            return false;
        }
        boolean rtl = child.getLayoutDirection() == 1;
        int direction = behavior.d;
        // Layout direction 1 is RTL. Direction 0 under RTL, or 1 under LTR, moves the view left by
        // its width; every other case moves it right.
        child.offsetLeftAndRight(direction == 0 && rtl || direction == 1 && !rtl ? -child.getWidth() : child.getWidth());
        child.setAlpha(0.0F);
        return true;
    }

    @Override
    public List b(String hostname) throws UnknownHostException {
        b1.h_2.e(hostname, "hostname");
        // Resolves through the given Network first and falls back to the default resolver only on
        // an empty result. An UnknownHostException from the first lookup propagates with no
        // fallback.
        InetAddress[] allByName = ((Network) delegate).getAllByName(hostname);
        b1.h_2.d(allByName, "getAllByName(...)");
        List it = Q0.i.B0(allByName);
        if (it.isEmpty()) {
            InetAddress[] allByName2 = InetAddress.getAllByName(hostname);
            b1.h_2.d(allByName2, "getAllByName(...)");
            it = Q0.i.B0(allByName2);
        }
        return it;
    }

    /**
     * Headers are stored flat as alternating entries: names at even indexes, values at odd ones.
     */
    public void addHeader(String name, String value) {
        b1.h_2.e(name, "name");
        b1.h_2.e(value, "value");
        ArrayList headers = (ArrayList) delegate;
        headers.add(name);
        headers.add(h1.k_2.o0(value).toString());
    }

    public q1.l_2 buildHeaders() {
        return new q1.l_2((String[]) ((ArrayList) delegate).toArray(new String[0]));
    }

    public void closeIdleConnections() {
        u1.o_2 pool = (u1.o_2) delegate;
        Iterator iterator = pool.d_2.iterator();
        b1.h_2.d(iterator, "connections.iterator()");
        while (iterator.hasNext()) {
            u1.n_2 connection = (u1.n_2) iterator.next();
            b1.h_2.d(connection, "connection");
            Socket socket;
            synchronized (connection) {
                // Only connections whose p is empty are removed and marked. The socket is closed
                // after the lock is released, so the close does not run inside the connection's
                // monitor.
                if (connection.p.isEmpty()) {
                    iterator.remove();
                    connection.j = true;
                    socket = connection.d_2;
                    b1.h_2.b(socket);
                } else {
                    socket = null;
                }
            }
            if (socket != null) {
                r1.b_2.e(socket);
            }
        }
        // b.a() is called only once no connections remain.
        if (pool.d_2.isEmpty()) {
            pool.b.a();
        }
    }

    public void removeHeader(String name) {
        int i = 0;
        do {
            ArrayList headers = (ArrayList) this.delegate;
            if (i >= headers.size()) {
                return;
            }
            // Names match case-insensitively, and only even indexes, the names, are compared.
            if (name.equalsIgnoreCase((String) headers.get(i))) {
                headers.remove(i);
                headers.remove(i);
                // After removing a pair, -2 then +2 leaves i unchanged, so the pair that shifted
                // down is checked next. For example, in [A,1,A,2], removing A at 0 leaves [A,2]
                // and index 0 is tested again.
                i = i + -2;
            }
            i = i + 2;
        } while (true);
    }
}
