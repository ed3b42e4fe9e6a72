package com.briberio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.misc.CompatUtils;
import app.tunnel2.ConnectionStatus;
import app.tunnel2.QuotaTracker;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VpnStats;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.TunBuilderShadow;
import stubs.device.TunDeviceStandIn;
import stubs.server.StandInServer;

/** HomeTunnelVpnService started with its intents against the stand-in server and a local echo server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunBuilderShadow.class)
public class HomeTunnelVpnServiceTest {

    private static final String START = "com.briberio.client.action.START";
    private static final String STOP = "com.briberio.client.action.STOP";
    /** A TEST-NET address the stand-in relay maps to the echo server. */
    private static final int FAR_IP = 0xC000020A;

    private StandInServer server;
    private ServerSocket echo;
    private ServiceController<HomeTunnelVpnService> controller;

    @Before
    public void setUp() throws Exception {
        // QuotaTracker's fields are static, so the context is cleared to keep a value from an
        // earlier test out of this one.
        QuotaTracker.appContext = null;
        // Key "k" is the one start() passes by default; start(0) picks a free port.
        server = new StandInServer("k").start(0);
        server.hostAliases.put("192.0.2.10", "127.0.0.1");
        // Backlog 50 on loopback with a free port; the acceptor below echoes every byte back on
        // each accepted connection.
        echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            // The loop ends once tearDown closes the socket and accept throws.
            while (!echo.isClosed()) {
                try {
                    Socket s = echo.accept();
                    // One daemon thread per connection, so a slow client never stalls accept, and
                    // no echo thread keeps the JVM alive.
                    Thread t = new Thread(() -> {
                        try (Socket c = s) {
                            InputStream in = c.getInputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) != -1) c.getOutputStream().write(buf, 0, n);
                        } catch (Exception ignored) {
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (Exception ignored) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.destroy();
        TunDeviceStandIn.close();
        echo.close();
        server.shutdown();
    }

    private ServiceController<HomeTunnelVpnService> start(String action, String key) {
        // The action, server URL and key all travel as intent extras; the service is only created
        // here, and callers choose how to deliver the command.
        Intent intent = new Intent(action).putExtra("extra_server_url", server.url()).putExtra("extra_token", key);
        controller = Robolectric.buildService(HomeTunnelVpnService.class, intent).create();
        return controller;
    }

    private static TunnelUiState state() {
        return (TunnelUiState) VpnStats.state.getValue();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s, then asserts so a timeout fails the test rather than
        // passing silently.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Reads packets from the device until one carries TCP flags with all of mask set. */
    private static byte[] readTcp(DatagramChannel device, int mask) throws Exception {
        // The length check guarantees byte 33, the TCP flags behind a 20-byte IP header, exists
        // before it is read.
        return read(device, p -> p.length >= 40 && p[9] == 6 && (p[33] & mask) == mask);
    }

    /** Reads packets from the device until one matches. */
    private static byte[] read(DatagramChannel device, java.util.function.Predicate<byte[]> match) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(65535);
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            buf.clear();
            // The device is non-blocking, so null means no packet yet; the loop sleeps 20 ms and
            // retries until the 15 s deadline.
            if (device.receive(buf) == null) {
                Thread.sleep(20);
                continue;
            }
            byte[] p = Arrays.copyOf(buf.array(), buf.position());
            if (match.test(p)) return p;
        }
        throw new AssertionError("no matching packet");
    }

    @Test
    public void startCarriesProxyAndInterfaceTrafficThenStopEndsIt() throws Exception {
        DatagramChannel device = TunDeviceStandIn.open();
        device.configureBlocking(false);
        // Flags 0 and start id 1 on the first START delivery.
        start(START, "k").startCommand(0, 1);
        await(() -> state().status == ConnectionStatus.CONNECTED);

        // Through the local proxy port (CONNECT, over the mux the server offers).
        try (Socket client = new Socket("127.0.0.1", state().localPort)) {
            client.setSoTimeout(10000);
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
            assertTrue(head.toString(), head.toString().contains(" 200"));
            out.write("hello".getBytes(StandardCharsets.US_ASCII));
            byte[] back = new byte[5];
            // read may return fewer bytes than asked, so it loops until all 5 echoed bytes have
            // arrived.
            for (int n = 0; n < 5; ) n += in.read(back, n, 5 - n);
            assertEquals("hello", new String(back, StandardCharsets.US_ASCII));
        }

        // Through the interface: SYN, then data, and the echo comes back as a TCP segment.
        int src = 0x0A0A0002;
        int port = echo.getLocalPort();
        device.write(ByteBuffer.wrap(CompatUtils.buildTcpPacket(src, 40000, FAR_IP, port, 1000, 0, 0x02, new byte[0])));
        byte[] synAck = readTcp(device, 0x12);
        // Offset 24 is the TCP sequence field; masking reads it as unsigned before adding to it.
        long serverSeq = CompatUtils.readIntAlt(synAck, 24) & 0xFFFFFFFFL;
        byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
        // PSH|ACK (0x18) with sequence 1001 after the SYN, acknowledging serverSeq + 1 to finish
        // the handshake while sending the data.
        device.write(ByteBuffer.wrap(CompatUtils.buildTcpPacket(src, 40000, FAR_IP, port, 1001, serverSeq + 1, 0x18, ping)));
        byte[] data;
        // Mask 0x10 matches any ACK; packets exactly 40 bytes long are bare acknowledgments
        // without payload, so they are skipped until the echo arrives.
        do {
            data = readTcp(device, 0x10);
        } while (data.length == 40);
        assertArrayEquals(ping, Arrays.copyOfRange(data, 40, data.length));
        // The client ends the interface flow: FIN+ACK comes back and, with the proxy flow closed
        // above, no connection is counted as open any more.
        device.write(ByteBuffer.wrap(CompatUtils.buildTcpPacket(src, 40000, FAR_IP, port, 1005, serverSeq + 5, 0x11, new byte[0])));
        readTcp(device, 0x11);
        await(() -> state().activeConnections == 0);

        TunnelUiState s = state();
        // At least two: the proxy flow and the interface flow.
        assertTrue(s.totalConnections >= 2);
        assertTrue(s.bytesSent > 0 && s.bytesReceived > 0);
        // The service's periodic tick fills the speed history while connected; it measures wall
        // time between ticks, so some passes between the looper's 2 s steps.
        for (int i = 0; i < 3; i++) {
            // Each pass advances the looper clock by 2 s and then lets a few real milliseconds
            // pass, so every tick sees some wall time.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Thread.sleep(5);
        }
        assertFalse(state().speedHistory.isEmpty());

        // STOP is handled synchronously, so the state and the proxy field can be checked right
        // after.
        controller.withIntent(new Intent(STOP)).startCommand(0, 2);
        assertEquals(ConnectionStatus.DISCONNECTED, state().status);
        assertEquals(null, controller.get().proxyServer);
        device.close();
    }

    @Test
    public void interfaceDnsIsAnsweredThroughTheRelayThenFromTheCache() throws Exception {
        // A DNS-over-TCP answerer: one A record (192.0.2.10) for whatever is asked.
        ServerSocket dns = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.portAliases.put(53, dns.getLocalPort());
        Thread answerer = new Thread(() -> {
            // Accepts only a single connection, so any answer after the first one cannot come from
            // here.
            try (Socket c = dns.accept()) {
                java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream());
                // DNS over TCP: a 2-byte length, then the query, which is copied as the start of
                // the answer.
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] a = Arrays.copyOf(q, q.length + 16);
                // Flags 0x8180 mark a standard response with recursion available and no error;
                // byte 7 sets the answer count to 1.
                a[2] = (byte) 0x81; a[3] = (byte) 0x80; a[7] = 1;
                // The 16-byte answer: a pointer to the name at offset 12, type A, class IN, TTL
                // 60, length 4 and the address 192.0.2.10.
                System.arraycopy(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, 0, 2, 10}, 0, a, q.length, 16);
                // The answer goes back with its own 2-byte length prefix.
                c.getOutputStream().write(ByteBuffer.allocate(2 + a.length).putShort((short) a.length).put(a).array());
            } catch (Exception ignored) {
            }
        });
        answerer.setDaemon(true);
        answerer.start();
        DatagramChannel device = TunDeviceStandIn.open();
        device.configureBlocking(false);
        start(START, "k").startCommand(0, 1);
        await(() -> state().status == ConnectionStatus.CONNECTED);

        // Query with ID 0x1234 and recursion desired, one question for a.test, type A, class IN.
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1};
        int hits = state().dnsCacheHits;
        for (int round = 0; round < 2; round++) {
            // The ID's low byte is set to the round number so each reply can be matched to its own
            // query.
            query[1] = (byte) round;
            device.write(ByteBuffer.wrap(CompatUtils.buildUdpPacket(0x0A0A0002, 5353, FAR_IP, 53, query)));
            byte[] reply = read(device, p -> p.length > 28 && p[9] == 17);
            // Offset 20 is the UDP source port behind the 20-byte IP header; the reply must come
            // from port 53.
            assertEquals(53, CompatUtils.readShortAlt(reply, 20));
            // The reply payload is the query plus the 16-byte answer, the size the answerer built.
            assertEquals(query.length + 16, reply.length - 28);
            // reply[29] is the low ID byte in the payload; the cached reply too must carry the ID
            // of the second query.
            assertEquals(round, reply[29]);
            assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Arrays.copyOfRange(reply, reply.length - 4, reply.length));
        }
        // Of the two rounds only the second is a cache hit; the first went through the relay to
        // the answerer.
        assertEquals(hits + 1, state().dnsCacheHits);
        // The answered address, FAR_IP, is recorded against the queried name.
        assertEquals("a.test", controller.get().tunnelRelay.ipToHost.get(FAR_IP));
        device.close();
        dns.close();
    }

    @Test
    public void onlyStartAndStopActionsAreActedOn() {
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "x", 0);
        // onStartCommand is called directly to see its return value: 2 is
        // Service.START_NOT_STICKY, and the unknown action leaves the state untouched.
        assertEquals(2, start("com.briberio.client.action.OTHER", "k").get().onStartCommand(new Intent("com.briberio.client.action.OTHER"), 0, 1));
        assertEquals(ConnectionStatus.DISCONNECTED, state().status);

        // An empty server URL moves the state to ERROR.
        controller.get().onStartCommand(new Intent(START).putExtra("extra_server_url", "").putExtra("extra_token", "k"), 0, 2);
        assertEquals(ConnectionStatus.ERROR, state().status);

        controller.get().onStartCommand(new Intent(STOP), 0, 3);
        assertEquals(ConnectionStatus.DISCONNECTED, state().status);
    }

    @Test
    public void wrongKeyEndsInError() throws Exception {
        start(START, "wrong").startCommand(0, 1);
        await(() -> state().status == ConnectionStatus.ERROR);
        assertTrue(state().message, state().message.contains("401"));
    }

    @Test
    public void usedUpQuotaRefusesTheStart() {
        ServiceController<HomeTunnelVpnService> c = start(START, "k");
        // 11 × 1073741824 bytes, that is 11 GiB used, is enough for the service to refuse the
        // START.
        QuotaTracker.usedBytes.set(11L * 1073741824L);
        c.startCommand(0, 1);
        assertEquals(ConnectionStatus.ERROR, state().status);
        assertTrue(state().message, state().message.startsWith("Günlük kota doldu"));
        // No proxy server was started for the refused START.
        assertEquals(null, c.get().proxyServer);
        // usedBytes is static, so it is put back to 0 for the tests that follow.
        QuotaTracker.usedBytes.set(0L);
    }
}
