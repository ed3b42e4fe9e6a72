/*
 * Runs a ProxyServer against the StandInServer relay and a local echo socket, then checks which
 * relay paths the traffic reached. startProxy brings the proxy up and connects a client to it.
 * connectAndEcho sends a CONNECT to the echo port and expects its 18 bytes back. paths drains what
 * the relay recorded. The mux tests assert /mux, or the /tunnel fallback, and the plain-HTTP test
 * checks how a proxied GET is rewritten before it reaches a MockWebServer origin.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/** The local proxy (accept loop, CONNECT and plain HTTP) over the stand-in relay's /mux and /tunnel. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerRelayTest {

    private StandInServer server;
    private ServerSocket echo;
    private ProxyServer proxy;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("k").start(0);
        // Binds an ephemeral loopback port with a backlog of 50. Its port is the CONNECT target.
        echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts a single connection and writes back each chunk it reads until end of stream. Any
        // exception just ends the thread.
        Thread t = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) s.getOutputStream().write(buf, 0, n);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive if no client ever connects.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        // proxy stays null when a test failed before startProxy ran.
        if (proxy != null) proxy.stop();
        echo.close();
        server.shutdown();
    }

    /** Started as TunnelStartTask starts it: pre-connect lanes (Task 12), then the accept loop (Task 13). */
    private Socket startProxy(boolean mux) throws Exception {
        // The token "k" matches the key the relay was started with in setUp.
        proxy = new ProxyServer(server.url(), "k", false, mux, 2, false);
        // compareAndSet flips running from false to true, and the tasks are queued only when that
        // flip succeeds.
        if (proxy.running.compareAndSet(false, true)) {
            // The pool task is queued ahead of the accept loop, and only when the proxy built a
            // pool.
            if (proxy.upstreamPool != null) proxy.workers.execute(new Task(12, proxy.upstreamPool));
            proxy.workers.execute(new Task(13, proxy));
        }
        // Connects to the port the proxy bound. The 10-second read timeout makes a stalled relay
        // fail the test instead of hanging it.
        Socket client = new Socket("127.0.0.1", proxy.serverSocket.getLocalPort());
        client.setSoTimeout(10000);
        return client;
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until the blank line that ends an HTTP head, so no tunnelled
        // bytes after the head are consumed. ISO-8859-1 maps each byte to one char.
        while (!out.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) break;
            out.write(b);
        }
        return out.toString("ISO-8859-1");
    }

    private String connectAndEcho(Socket client) throws Exception {
        OutputStream out = client.getOutputStream();
        out.write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // The proxy must answer 200 before any payload is sent through the tunnel.
        assertTrue(readHead(client.getInputStream()).startsWith("HTTP/1.1 200 Connection Established"));
        out.write("ping-through-relay".getBytes(StandardCharsets.UTF_8));
        // 18 is the length of "ping-through-relay".
        byte[] got = new byte[18];
        int off = 0;
        // The echo can arrive in several reads, so this loops until all 18 bytes are in. On end of
        // stream it stops early and returns a shorter string, which fails the comparison.
        while (off < got.length) {
            int n = client.getInputStream().read(got, off, got.length - off);
            if (n == -1) break;
            off += n;
        }
        return new String(got, 0, off, StandardCharsets.UTF_8);
    }

    private List<String> paths() throws Exception {
        List<String> paths = new ArrayList<>();
        RecordedRequest r;
        // takeRequest returns null once no request arrives within 200 ms, which ends the drain.
        while ((r = server.server.takeRequest(200, TimeUnit.MILLISECONDS)) != null) {
            paths.add(r.getRequestUrl().encodedPath());
        }
        return paths;
    }

    @Test
    public void connectIsCarriedOverMuxStreams() throws Exception {
        try (Socket client = startProxy(true)) {
            assertEquals("ping-through-relay", connectAndEcho(client));
        }
        List<String> paths = paths();
        assertTrue(paths.contains("/mux"));
        assertFalse(paths.contains("/tunnel"));
    }

    @Test
    public void connectFallsBackToTunnelWhenMuxCannotOpen() throws Exception {
        // Makes /mux answer 503, so opening a mux stream fails and the CONNECT has to go over
        // /tunnel.
        server.register("/mux", r -> StandInServer.json(503, "{\"error\":\"mux unavailable\"}"));
        try (Socket client = startProxy(true)) {
            assertEquals("ping-through-relay", connectAndEcho(client));
        }
        assertTrue(paths().contains("/tunnel"));
    }

    @Test
    public void plainHttpIsForwardedWithOneRequestLine() throws Exception {
        MockWebServer origin = new MockWebServer();
        // DISCONNECT_AT_END closes the origin connection after the body, so the read loop below
        // sees end of stream.
        origin.enqueue(new MockResponse().setBody("origin-body").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        origin.start(InetAddress.getByName("127.0.0.1"), 0);
        try (Socket client = startProxy(false)) {
            String target = "http://127.0.0.1:" + origin.getPort() + "/hello?x=1";
            client.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getPort()
                    + "\r\nProxy-Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = client.getInputStream().read(buf)) != -1) all.write(buf, 0, n);
            String response = all.toString("UTF-8");
            assertTrue(response, response.startsWith("HTTP/1.1 200"));
            assertTrue(response.endsWith("origin-body"));
            RecordedRequest seen = origin.takeRequest(5, TimeUnit.SECONDS);
            // The absolute-form target was rewritten to origin form, path plus query, in a single
            // request line.
            assertEquals("GET /hello?x=1 HTTP/1.1", seen.getRequestLine());
            // The forwarded request asks the origin to close, and the Proxy-Connection header from
            // the client is removed.
            assertEquals("close", seen.getHeader("Connection"));
            assertEquals(null, seen.getHeader("Proxy-Connection"));
        } finally {
            origin.shutdown();
        }
    }
}
