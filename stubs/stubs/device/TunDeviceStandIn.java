/*
 * Stand-in for the TUN device that VpnService.Builder.establish() hands out on a phone. Under
 * Robolectric establish() gives no interface: a test (or a run) calls open() once for each
 * interface to come, and establish() (shadowed by stubs.device.TunBuilderShadow in src/test) hands
 * the services take(), in the order they were opened: the inner end of a connected pair of
 * 127.0.0.1 datagram sockets, one datagram = one IPv4 packet both ways, as on a TUN descriptor.
 * The caller writes IPv4 packets into the returned outer end and reads the relayed answers there.
 */
package stubs.device;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class TunDeviceStandIn {

    private static final ArrayDeque<ParcelFileDescriptor> pending = new ArrayDeque<>();
    private static final List<DatagramChannel> inner = new ArrayList<>();

    /** Opens one more pair; returns its outer end. The inner end waits for a service. */
    public static synchronized DatagramChannel open() throws IOException {
        DatagramChannel in = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel out = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        in.connect(out.getLocalAddress());
        out.connect(in.getLocalAddress());
        inner.add(in);
        pending.add(new ParcelFileDescriptor(fileDescriptorOf(in)));
        return out;
    }

    /** The oldest waiting inner end (each once), or null when none waits. */
    public static synchronized ParcelFileDescriptor take() {
        return pending.poll();
    }

    /** Closes every inner end (the outer ends are the callers' to close). */
    public static synchronized void close() {
        pending.clear();
        for (DatagramChannel in : inner) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        inner.clear();
    }

    // The JDK keeps a channel's descriptor private; read it without opening java.base.
    private static FileDescriptor fileDescriptorOf(DatagramChannel channel) throws IOException {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fdField = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fdField));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
