package com.briberio.client;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the kernel TUN device under Robolectric, where VpnService.Builder.establish() gives
 * no interface: establish() hands the service one end of a connected Unix socket pair and keeps
 * the other end, so a test writes packets "from the device" and reads what the service wrote.
 */
public final class TunDevice {

    /** The test's ends, in the order the interfaces were established. */
    public static final List<SocketChannel> ENDS = new CopyOnWriteArrayList<>();
    static final Map<ParcelFileDescriptor, FileDescriptor> FDS = new ConcurrentHashMap<>();
    /** The service ends, held so they stay open while the service uses their descriptors. */
    static final List<SocketChannel> SERVICE_ENDS = new CopyOnWriteArrayList<>();

    private TunDevice() {
    }

    static ParcelFileDescriptor open() throws IOException {
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("s"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            SocketChannel serviceEnd = SocketChannel.open(address);
            ENDS.add(server.accept());
            File placeholder = dir.resolve("fd").toFile();
            placeholder.createNewFile();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
            SERVICE_ENDS.add(serviceEnd);
            FDS.put(pfd, descriptorOf(serviceEnd));
            return pfd;
        }
    }

    /** The channel's file descriptor (the JDK keeps it in a private field). */
    static FileDescriptor descriptorOf(SocketChannel channel) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads one packet the service wrote to interface number index, waiting up to 10 s. */
    public static byte[] read(int index) throws IOException {
        SocketChannel end = ENDS.get(index);
        ByteBuffer buf = ByteBuffer.allocate(32767);
        try (Selector selector = Selector.open()) {
            end.configureBlocking(false);
            end.register(selector, SelectionKey.OP_READ);
            if (selector.select(10000) == 0) {
                return new byte[0];
            }
            end.read(buf);
        }
        return Arrays.copyOf(buf.array(), buf.position());
    }

    public static void write(int index, byte[] packet) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(packet);
        while (buf.hasRemaining()) {
            ENDS.get(index).write(buf);
        }
    }

    public static void reset() {
        for (SocketChannel end : ENDS) {
            try {
                end.close();
            } catch (IOException ignored) {
            }
        }
        ENDS.clear();
        FDS.clear();
        SERVICE_ENDS.clear();
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject
        VpnService.Builder builder;

        /** The framework parses with an Android-only InetAddress method; the stand-in takes any. */
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return open();
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class PfdShadow extends ShadowParcelFileDescriptor {
        @RealObject
        ParcelFileDescriptor self;

        @Override
        @Implementation
        protected FileDescriptor getFileDescriptor() {
            FileDescriptor fd = FDS.get(self);
            return fd != null ? fd : super.getFileDescriptor();
        }
    }
}
