/*
 * Stand-in for the TUN device that VpnService.Builder.establish() hands out on a phone. Under
 * Robolectric establish() gives no interface: a test (or a run) calls open(), and establish()
 * (shadowed by stubs.device.TunBuilderShadow in src/test) hands the service take(): the inner end
 * of a connected pair of 127.0.0.1 datagram sockets, one datagram = one IPv4 packet both ways, as
 * on a TUN descriptor. The caller writes IPv4 packets into the returned outer end and reads the
 * relayed answers there.
 */
package stubs.device;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class TunDeviceStandIn {

    private static volatile ParcelFileDescriptor pending;
    private static DatagramChannel inner;

    /** Opens the pair; returns the outer end. The inner end waits for the service. */
    public static synchronized DatagramChannel open() throws IOException {
        close();
        DatagramChannel in = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel out = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        in.connect(out.getLocalAddress());
        out.connect(in.getLocalAddress());
        inner = in;
        pending = new ParcelFileDescriptor(fileDescriptorOf(in));
        return out;
    }

    /** The waiting inner end (once), or null when open() was not called. */
    public static synchronized ParcelFileDescriptor take() {
        ParcelFileDescriptor p = pending;
        pending = null;
        return p;
    }

    /** Closes the inner end (the outer end is the caller's to close). */
    public static synchronized void close() {
        pending = null;
        try {
            if (inner != null) inner.close();
        } catch (IOException ignored) {
        }
        inner = null;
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
