package com.briberio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.iter.XrayUtils;
import app.iter.XrayUtilsTest;
import app.misc.CompatUtils;
import app.tunnel2.ConnectionStatus;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VpnStats;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.device.TunBuilderShadow;
import stubs.device.TunDeviceStandIn;

/** HomeTunnelVpnService in VLESS mode: the Xray stand-in and the Java TunnelEngine carry the interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunBuilderShadow.class)
public class HomeTunnelVlessTest {
    /** A TEST-NET address the Xray stand-in reaches at 127.0.0.1 (the engine carries no loopback). */
    private static final int FAR_IP = 0xC000020A;
    private static final int SRC_IP = 0x0A0A0002;

    /**
     * Opened by connect() or a test and left null otherwise; tearDown closes only the ones that
     * were opened.
     */
    private ServerSocket echo;
    private DatagramSocket udpEcho;
    private DatagramChannel device;
    private ServiceController<HomeTunnelVpnService> controller;

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, and the device and sockets it may still be reading are
        // closed after it.
        if (controller != null) controller.destroy();
        TunDeviceStandIn.close();
        if (device != null) device.close();
        if (echo != null) echo.close();
        if (udpEcho != null) udpEcho.close();
    }

    /** Reads device packets until one of the protocol (and, for TCP, all flags of mask) carries data. */
    private byte[] readPayload(int protocol, int headerLength, int mask) throws Exception {
        // 65535 bytes holds the largest IPv4 packet, so receive never truncates one.
        ByteBuffer buf = ByteBuffer.allocate(65535);
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            buf.clear();
            // The device is non-blocking, so null means nothing is queued yet; the 20 ms sleep
            // paces the poll until the 15 s deadline.
            if (device.receive(buf) == null) {
                Thread.sleep(20);
                continue;
            }
            byte[] p = Arrays.copyOf(buf.array(), buf.position());
            // Byte 9 is the IPv4 protocol and byte 33 the TCP flags behind a 20-byte IP header;
            // mask 0x12 matches SYN+ACK and 0x18 PSH|ACK, while headerLength 40 demands TCP
            // payload and 28 demands UDP payload.
            if (p[9] == protocol && p.length > headerLength && (protocol != 6 || (p[33] & mask) == mask)) {
                // TCP packets come back whole because callers read the sequence field or slice at
                // 40 themselves; UDP returns only what follows the 28 header bytes.
                return protocol == 6 ? p : Arrays.copyOfRange(p, headerLength, p.length);
            }
        }
        throw new AssertionError("no packet of protocol " + protocol);
    }

    /** Starts the service with a vless:// link to 127.0.0.1 and waits until it is CONNECTED. */
    private void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XrayUtilsTest.installXrayStandIn(context, new File(context.getCacheDir(), "config-seen.json"));
        echo = XrayUtilsTest.echoServer();
        // The xray.probe.* properties send the service's SOCKS5 probe to the echo server's port on
        // loopback.
        System.setProperty("xray.probe.host", "127.0.0.1");
        System.setProperty("xray.probe.port", String.valueOf(echo.getLocalPort()));
        device = TunDeviceStandIn.open();
        // Non-blocking so readPayload can poll against a deadline instead of hanging on an empty
        // device.
        device.configureBlocking(false);
        // type=tcp and security=none ask for a plain TCP transport without TLS to port 2053 on
        // loopback.
        String link = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:2053?type=tcp&security=none#Ev";
        Intent intent = new Intent("com.briberio.client.action.START").putExtra("extra_server_url", link).putExtra("extra_token", "");
        controller = Robolectric.buildService(HomeTunnelVpnService.class, intent).create();
        controller.startCommand(0, 1);
        // An empty prefix matches any message, so only the status is waited for, up to 20 s.
        waitFor(ConnectionStatus.CONNECTED, "", 20000);
    }

    private static void waitFor(ConnectionStatus status, String messageStart, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!(state().status == status && state().message.startsWith(messageStart)) && System.currentTimeMillis() < deadline) Thread.sleep(50);
        // The message is the assertion text, so a timeout reports the service's last status
        // message.
        assertEquals(state().message, status, state().status);
        assertTrue(state().message, state().message.startsWith(messageStart));
    }

    @Test
    public void vlessLinkCarriesTcpAndUdpThroughTheInterface() throws Exception {
        connect();
        udpEcho = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread udpThread = new Thread(() -> {
            byte[] b = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    udpEcho.receive(p);
                    udpEcho.send(new DatagramPacket(b, p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        udpThread.setDaemon(true);
        udpThread.start();
        // The busy tasks below are submitted to this runner's workers pool, so it must already
        // exist.
        assertTrue(controller.get().tunnelRunner != null);
        // 256 busy workers: the flows below still get threads of their own
        CountDownLatch busy = new CountDownLatch(1);
        // All 256 tasks block on the latch until countDown after the UDP check releases them.
        for (int i = 0; i < 256; i++) {
            controller.get().tunnelRunner.workers.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }

        // TCP: SYN, SYN+ACK, data; the echo comes back as a PSH|ACK segment.
        int port = echo.getLocalPort();
        // SYN (flags 0x02) with sequence 1000 and acknowledgment 0, from port 40000 to the echo
        // port on FAR_IP.
        device.write(ByteBuffer.wrap(CompatUtils.buildTcpPacket(SRC_IP, 40000, FAR_IP, port, 1000, 0, 0x02, new byte[0])));
        byte[] synAck = readPayload(6, 0, 0x12);
        // Offset 24 is the TCP sequence field after the 20-byte IP header; the mask reads it
        // unsigned so serverSeq + 1 stays positive.
        long serverSeq = CompatUtils.readIntAlt(synAck, 24) & 0xFFFFFFFFL;
        byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
        // Sequence 1001 because the SYN used 1000; acknowledging serverSeq + 1 completes the
        // handshake in the same segment that carries the data.
        device.write(ByteBuffer.wrap(CompatUtils.buildTcpPacket(SRC_IP, 40000, FAR_IP, port, 1001, serverSeq + 1, 0x18, ping)));
        byte[] data = readPayload(6, 40, 0x18);
        // The 40 header bytes are cut off so only the echoed payload is compared.
        assertArrayEquals(ping, Arrays.copyOfRange(data, 40, data.length));

        // UDP: one datagram out through the SOCKS5 UDP association and its echo back.
        byte[] hello = "hello-udp".getBytes(StandardCharsets.US_ASCII);
        device.write(ByteBuffer.wrap(CompatUtils.buildUdpPacket(SRC_IP, 40001, FAR_IP, udpEcho.getLocalPort(), hello)));
        // Mask 0 skips the flag check; the 28 IP and UDP header bytes are stripped, leaving the
        // echoed datagram.
        assertArrayEquals(hello, readPayload(17, 28, 0));
        busy.countDown();

        // Captured before STOP because the runner field is cleared; waiting for the process to
        // exit means Xray is gone before the fields are checked.
        Process xray = controller.get().xrayRunner.process;
        controller.withIntent(new Intent("com.briberio.client.action.STOP")).startCommand(0, 2);
        xray.waitFor();
        assertEquals(ConnectionStatus.DISCONNECTED, state().status);
        assertNull(controller.get().tunnelRunner);
        assertNull(controller.get().xrayRunner);
    }

    /** The watchdog thread probes SOCKS5 every 30 s, then every 8 s; the fourth failure restarts Xray, or shows why it cannot. */
    @Test
    public void watchdogRestartsXrayThatStoppedAnswering() throws Exception {
        connect();
        Process dead = controller.get().xrayRunner.process;
        // A killed process makes the watchdog's probes fail from here on.
        dead.destroy();
        dead.waitFor();
        // 75 s covers the worst case in the comment above: a first probe at 30 s and three more 8
        // s apart, the fourth failing at 54 s, plus the restart itself.
        waitFor(ConnectionStatus.CONNECTED, "Tünel otomatik yenilendi • VLESS aktif (127.0.0.1)", 75000);
        assertTrue(controller.get().xrayRunner.process.isAlive());
        // The test expects a null result from the probe once the restarted process is running.
        assertNull(XrayUtils.probeSocks5());

        // a runner that does not start again is shown as the error
        new File(RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir, "libxray.so").delete();
        // Killing this second process makes the watchdog try another restart, now with the
        // runner's library gone.
        Process second = controller.get().xrayRunner.process;
        second.destroy();
        second.waitFor();
        waitFor(ConnectionStatus.ERROR, "VLESS başlatma hatası", 75000);
    }

    private static TunnelUiState state() {
        // VpnStats.state is static and shared by both tests; its current value is cast to the
        // service's UI state.
        return (TunnelUiState) VpnStats.state.getValue();
    }
}
