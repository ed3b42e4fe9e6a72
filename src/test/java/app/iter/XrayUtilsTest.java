package app.iter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tunnel2.ProcessRunner;
import app.tunnel2.VlessConfig;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class XrayUtilsTest {
    private static final String ID = "11111111-2222-3333-4444-555555555555";
    private ServerSocket fake;

    /**
     * Puts the Xray stand-in where startXray looks for the core (the app's native library dir);
     * it reaches 192.0.2.10 at 127.0.0.1.
     */
    public static File installXrayStandIn(Context context, File dump) throws Exception {
        // Robolectric leaves nativeLibraryDir unset; give the app one under its data dir.
        if (context.getApplicationInfo().nativeLibraryDir == null) {
            context.getApplicationInfo().nativeLibraryDir = new File(context.getFilesDir().getParentFile(), "lib").getPath();
        }
        File dir = new File(context.getApplicationInfo().nativeLibraryDir);
        dir.mkdirs();
        File exe = new File(dir, "libxray.so");
        String java = System.getProperty("java.home") + "/bin/java";
        String script = "#!/bin/sh\nexec '" + java + "' -Dxray.standin.hosts=192.0.2.10=127.0.0.1 -Dxray.standin.dump='" + dump.getAbsolutePath() + "' -cp '"
                + System.getProperty("java.class.path") + "' stubs.xray.XrayStandIn \"$@\"\n";
        Files.write(exe.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // Without the execute bit the launcher could not start the script as a program.
        exe.setExecutable(true);
        return exe;
    }

    /** Stops the runner and waits until its process has let port 10808 go. */
    public static void stopXray(ProcessRunner runner) throws Exception {
        // The process is read before stop and waited on afterwards, so the next test can bind the
        // port.
        Process process = runner.process;
        runner.stop();
        process.waitFor();
    }

    @After
    public void tearDown() throws Exception {
        if (fake != null) fake.close();
    }

    @Test
    public void parsesEachTransportAndSecurity() throws Exception {
        // Surrounding spaces are trimmed. With no port or query the defaults are port 443,
        // encryption and security none, and network tcp, and the fragment becomes the remark.
        VlessConfig tcp = XrayUtils.parseVlessLink("  vless://" + ID + "@example.com#Home  ");
        assertEquals(Arrays.asList(ID, "example.com", 443, "none", "none", "tcp", "Home"),
                Arrays.asList(tcp.uuid, tcp.address, tcp.port, tcp.encryption, tcp.security, tcp.network, tcp.remark));

        // The brackets come off the IPv6 host. Query values are percent-decoded, so alpn "h2,
        // http/1.1" is split at the comma and trimmed, and allowInsecure=1 reads as true.
        VlessConfig ws = XrayUtils.parseVlessLink("vless://" + ID + "@[2001:db8::1]:8443?type=ws&security=tls&sni=cdn.example"
                + "&fp=chrome&alpn=h2%2C%20http%2F1.1&path=%2Fws%3Fed%3D2048&host=h.example&allowInsecure=1");
        assertEquals(Arrays.asList("2001:db8::1", 8443, "ws", "tls", "cdn.example", "chrome", "/ws?ed=2048", "h.example", true),
                Arrays.asList(ws.address, ws.port, ws.network, ws.security, ws.sni, ws.fingerprint, ws.path, ws.hostHeader, ws.allowInsecure));
        assertEquals(Arrays.asList("h2", "http/1.1"), ws.alpn);

        // The short keys map to fields: pbk to publicKey, sid to shortId, spx to spiderX, and peer
        // fills sni.
        VlessConfig reality = XrayUtils.parseVlessLink("vless://" + ID + "@r.example:443?type=grpc&security=reality"
                + "&serviceName=svc&pbk=PUBKEY&sid=ab12&spx=%2F&flow=xtls-rprx-vision&peer=p.example");
        assertEquals(Arrays.asList("grpc", "reality", "svc", "PUBKEY", "ab12", "/", "xtls-rprx-vision", "p.example"),
                Arrays.asList(reality.network, reality.security, reality.serviceName, reality.publicKey, reality.shortId,
                        reality.spiderX, reality.flow, reality.sni));

        VlessConfig upgrade = XrayUtils.parseVlessLink("vless://" + ID + "@u.example:80?type=httpupgrade&path=%2Fup");
        assertEquals(Arrays.asList("httpupgrade", "/up"), Arrays.asList(upgrade.network, upgrade.path));
        VlessConfig xhttp = XrayUtils.parseVlessLink("vless://" + ID + "@x.example?type=xhttp&mode=stream-one");
        assertEquals(Arrays.asList("xhttp", "stream-one"), Arrays.asList(xhttp.network, xhttp.mode));
    }

    @Test
    public void refusesRealityWithoutKeyAndBadLinks() throws Exception {
        // Each link is invalid for one reason: reality without pbk, a non-numeric port, an empty
        // id, or a vmess scheme.
        for (String link : new String[]{"vless://" + ID + "@r.example:443?security=reality&sni=s.example",
                "vless://" + ID + "@r.example:port?type=tcp", "vless://@r.example:443", "vmess://" + ID + "@r.example"}) {
            try {
                XrayUtils.parseVlessLink(link);
                fail(link);
            } catch (IllegalArgumentException expected) {
                // Only the reality case pins its message, which must name the missing key.
                if (link.contains("reality")) assertTrue(expected.getMessage().contains("pbk"));
            }
        }
    }

    @Test
    public void startXrayHandsTheConfigToTheCoreAndProbesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dump = new File(context.getCacheDir(), "config-seen.json");
        installXrayStandIn(context, dump);
        fake = echoServer();
        // These point the probe's target at the local echo server, so the final check runs without
        // leaving the machine; a null from probeSocks5 means it passed.
        System.setProperty("xray.probe.host", "127.0.0.1");
        System.setProperty("xray.probe.port", String.valueOf(fake.getLocalPort()));
        VlessConfig vless = XrayUtils.parseVlessLink("vless://" + ID + "@127.0.0.1:2053?type=ws&security=tls&sni=s.example&path=%2Fv");
        ProcessRunner runner = XrayUtils.startXray(context, vless, false, true, null);
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
            JSONArray inbounds = config.getJSONArray("inbounds");
            JSONObject socks = inbounds.getJSONObject(0);
            // Inbound 0 is SOCKS on loopback port 10808 with UDP enabled; inbound 1 is HTTP on
            // 10809.
            assertEquals(Arrays.asList("socks", "127.0.0.1", 10808, true, "127.0.0.1"), Arrays.asList(socks.get("protocol"),
                    socks.get("listen"), socks.get("port"), socks.getJSONObject("settings").get("udp"), socks.getJSONObject("settings").get("ip")));
            assertEquals(Arrays.asList("http", 10809), Arrays.asList(inbounds.getJSONObject(1).get("protocol"), inbounds.getJSONObject(1).get("port")));
            JSONArray outbounds = config.getJSONArray("outbounds");
            JSONObject proxy = outbounds.getJSONObject(0);
            JSONObject server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            JSONObject stream = proxy.getJSONObject("streamSettings");
            // The proxy outbound carries the link's host, port and id, with the ws path and the
            // TLS server name taken from the query.
            assertEquals(Arrays.asList("vless", "127.0.0.1", 2053, ID, "ws", "/v", "s.example"), Arrays.asList(proxy.get("protocol"),
                    server.get("address"), server.get("port"), server.getJSONArray("users").getJSONObject(0).get("id"),
                    stream.get("network"), stream.getJSONObject("wsSettings").get("path"), stream.getJSONObject("tlsSettings").get("serverName")));
            assertEquals(Arrays.asList("freedom", "blackhole"), Arrays.asList(outbounds.getJSONObject(1).get("protocol"), outbounds.getJSONObject(2).get("protocol")));
            JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
            assertEquals("10.0.0.0/8", rules.getJSONObject(0).getJSONArray("ip").get(0));
            assertEquals("direct", rules.getJSONObject(0).get("outboundTag"));
            // bypassBulkTraffic adds the bulk-download rule
            assertEquals("domain:windowsupdate.com", rules.getJSONObject(2).getJSONArray("domain").get(0));
            assertNull(XrayUtils.probeSocks5());
        } finally {
            // Stopping in finally frees port 10808 even when an assertion fails, since the next
            // test binds that port.
            stopXray(runner);
        }
    }

    @Test
    public void probeReportsRefusedSocksHandshakes() throws Exception {
        // greeting refused (no acceptable method), then CONNECT refused
        for (byte[] answer : new byte[][]{{5, (byte) 0xFF}, {5, 0, 5, 5, 0, 1, 0, 0, 0, 0, 0, 0}}) {
            fake = new ServerSocket(10808, 1, InetAddress.getByName("127.0.0.1"));
            Thread server = new Thread(() -> {
                try (Socket s = fake.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] greeting = new byte[3];
                    in.read(greeting);
                    // This is a SOCKS5 greeting from the probe: version 5, one method, and method
                    // 0 (no authentication).
                    assertEquals(Arrays.toString(new byte[]{5, 1, 0}), Arrays.toString(greeting));
                    OutputStream out = s.getOutputStream();
                    out.write(answer, 0, 2);
                    // Only the two-step answer reads the 10-byte CONNECT request (IPv4 form)
                    // before sending its 10-byte reply, whose second byte, 5, is a refusal.
                    if (answer.length > 2 && in.read(new byte[10]) == 10) out.write(answer, 2, 10);
                    // Blocks until the probe closes, so closing the socket first does not cut off
                    // the reply.
                    in.read();
                } catch (Exception ignored) {
                }
            });
            server.start();
            // A two-byte answer must end with the greeting-failure message, and the longer one
            // with the CONNECT-refused message.
            assertEquals(answer.length == 2 ? "SOCKS5 el s\u0131k\u0131\u015fmas\u0131 ba\u015far\u0131s\u0131z" : "SOCKS5 CONNECT reddedildi",
                    XrayUtils.probeSocks5());
            // The socket is closed and the handler joined before the next round binds 10808 again.
            fake.close();
            server.join(5000);
        }
    }

    /** A TCP echo server on 127.0.0.1 (one thread per connection, stops when closed). */
    public static ServerSocket echoServer() throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with getLocalPort.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket socket = s) {
                            // Copies until the client ends its output, then try-with-resources
                            // closes the connection.
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    });
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) {
                    // accept throws once the socket is closed, which ends this loop.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }
}
