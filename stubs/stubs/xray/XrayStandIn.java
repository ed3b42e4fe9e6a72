/*
 * Stand-in for the Xray core executable (libxray.so in the app's native library folder, started
 * by XrayUtils.startXray as `libxray.so run -config stdin:`). It reads the JSON config from
 * standard input and serves every "socks" inbound (SOCKS5 without auth: CONNECT and UDP
 * ASSOCIATE) and "http" inbound (CONNECT and plain absolute-URI requests) on the listen address
 * and port the config names, connecting directly instead of through the VLESS outbound. For each
 * connection it appends one line to the config's log.access file in Xray's access-log format:
 *   2024/01/31 12:00:00 from 127.0.0.1:40000 accepted tcp:example.com:443 [socks-in -> proxy]
 * (loopback/private destinations are tagged "direct", as the config's routing does).
 *
 * Run: put an executable `libxray.so` in the native library folder that runs
 *   exec java -cp <project classes + org.json> stubs.xray.XrayStandIn "$@"
 * Optional: -Dxray.standin.dump=<file> writes the config it received to that file;
 * -Dxray.standin.hosts=192.0.2.10=127.0.0.1,... connects to the second address where the first is
 * asked for (answers carry the first again), so tests can reach local servers through a tunnel
 * that does not carry loopback destinations.
 * It exits when its parent process ends.
 */
package stubs.xray;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike Xray, it reads only log.access and each inbound's protocol, tag, listen and port. Inbound
 * settings such as SOCKS auth or the udp switch, routing rules and outbounds are all ignored. An
 * inbound of any other protocol still gets a listening socket, which accepts connections and
 * closes them at once.
 */
public final class XrayStandIn {
    private static String accessLog;
    private static final java.util.Map<String, String> ALIASES = new java.util.HashMap<>();
    private static final java.util.Map<String, String> REVERSE = new java.util.HashMap<>();

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = System.in;
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        String dump = System.getProperty("xray.standin.dump");
        if (dump != null) {
            Files.write(Paths.get(dump), buffer.toByteArray());
        }
        for (String pair : System.getProperty("xray.standin.hosts", "").split(",")) {
            String[] parts = pair.split("=");
            if (parts.length == 2) {
                ALIASES.put(parts[0], parts[1]);
                REVERSE.put(parts[1], parts[0]);
            }
        }
        JSONObject config = new JSONObject(text);
        JSONObject log = config.optJSONObject("log");
        accessLog = log != null ? log.optString("access", null) : null;
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String protocol = inbound.getString("protocol");
            String tag = inbound.optString("tag", protocol);
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port")));
            daemon(() -> accept(server, protocol, tag));
        }
        ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
        while (parent == null || parent.isAlive()) {
            Thread.sleep(500);
        }
        System.exit(0);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void accept(ServerSocket server, String protocol, String tag) {
        while (true) {
            try {
                Socket client = server.accept();
                daemon(() -> {
                    try {
                        if (protocol.equals("socks")) {
                            socks(client, tag);
                        } else if (protocol.equals("http")) {
                            http(client, tag);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        close(client);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void socks(Socket client, String tag) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        if (in.readUnsignedByte() != 5) return;
        in.readFully(new byte[in.readUnsignedByte()]);
        // Picks method 0 (no authentication) whatever methods the client offered; Xray's SOCKS
        // inbound answers 0xFF when none of them is acceptable, as SOCKS5 requires.
        out.write(new byte[]{5, 0});
        byte[] head = new byte[4];
        in.readFully(head);
        String host = readAddress(in, head[3] & 0xFF);
        int port = in.readUnsignedShort();
        if (head[1] == 1) {
            Socket remote;
            try {
                remote = new Socket();
                remote.connect(new InetSocketAddress(ALIASES.getOrDefault(host, host), port), 8000);
            } catch (IOException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            logAccess(client, "tcp", host, port, tag);
            relay(client, in, remote);
        } else if (head[1] == 3) {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(client.getLocalAddress(), 0));
            byte[] bound = client.getLocalAddress().getAddress();
            int udpPort = udp.getLocalPort();
            out.write(new byte[]{5, 0, 0, 1, bound[0], bound[1], bound[2], bound[3], (byte) (udpPort >> 8), (byte) udpPort});
            out.flush();
            daemon(() -> udpRelay(udp, client, tag));
            // the association lasts as long as its TCP connection
            try {
                while (in.read() >= 0) {
                }
            } finally {
                udp.close();
            }
        } else {
            out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
        }
    }

    private static String readAddress(DataInputStream in, int atyp) throws IOException {
        if (atyp == 1) {
            byte[] a = new byte[4];
            in.readFully(a);
            return InetAddress.getByAddress(a).getHostAddress();
        }
        if (atyp == 4) {
            byte[] a = new byte[16];
            in.readFully(a);
            return InetAddress.getByAddress(a).getHostAddress();
        }
        byte[] name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        return new String(name, StandardCharsets.US_ASCII);
    }

    private static void udpRelay(DatagramSocket udp, Socket control, String tag) {
        SocketAddress clientAddress = null;
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                if (clientAddress == null || packet.getSocketAddress().equals(clientAddress)) {
                    // RSV(2) FRAG(1) ATYP(1) address port data
                    boolean first = clientAddress == null;
                    clientAddress = packet.getSocketAddress();
                    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(buf, 0, packet.getLength()));
                    in.readFully(new byte[3]);
                    String host = readAddress(in, in.readUnsignedByte());
                    int port = in.readUnsignedShort();
                    byte[] data = in.readAllBytes();
                    if (first) logAccess(control, "udp", host, port, tag);
                    udp.send(new DatagramPacket(data, data.length, new InetSocketAddress(ALIASES.getOrDefault(host, host), port)));
                } else {
                    InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    String fromHost = from.getAddress().getHostAddress();
                    byte[] ip = InetAddress.getByName(REVERSE.getOrDefault(fromHost, fromHost)).getAddress();
                    // Replies from IPv6 sources are dropped here; Xray's SOCKS inbound wraps them
                    // with an IPv6 address header.
                    if (ip.length != 4) continue;
                    byte[] reply = new byte[10 + packet.getLength()];
                    reply[3] = 1;
                    System.arraycopy(ip, 0, reply, 4, 4);
                    reply[8] = (byte) (from.getPort() >> 8);
                    reply[9] = (byte) from.getPort();
                    System.arraycopy(buf, 0, reply, 10, packet.getLength());
                    udp.send(new DatagramPacket(reply, reply.length, clientAddress));
                }
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private static void http(Socket client, String tag) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        while (!headBytes.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return;
            headBytes.write(b);
        }
        String head = headBytes.toString(StandardCharsets.ISO_8859_1);
        String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
        if (requestLine.length < 3) return;
        OutputStream out = client.getOutputStream();
        if (requestLine[0].equals("CONNECT")) {
            String target = requestLine[1];
            int colon = target.lastIndexOf(':');
            String host = target.substring(0, colon);
            int port = Integer.parseInt(target.substring(colon + 1));
            Socket remote = new Socket();
            remote.connect(new InetSocketAddress(host, port), 8000);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            logAccess(client, "tcp", host, port, tag);
            relay(client, in, remote);
            return;
        }
        // absolute URI: http://host[:port]/path -> origin form to the host
        java.net.URI uri = java.net.URI.create(requestLine[1]);
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
        Socket remote = new Socket();
        remote.connect(new InetSocketAddress(uri.getHost(), port), 8000);
        // The rest of the head goes on unchanged, Proxy-Connection and Proxy-Authorization
        // included. Only this first request is rewritten before the bytes are relayed raw. Xray's
        // HTTP inbound removes hop-by-hop headers and handles each request on a kept-alive
        // connection.
        String rewritten = requestLine[0] + " " + path + " " + requestLine[2] + head.substring(head.indexOf("\r\n"));
        remote.getOutputStream().write(rewritten.getBytes(StandardCharsets.ISO_8859_1));
        logAccess(client, "tcp", uri.getHost(), port, tag);
        relay(client, in, remote);
    }

    private static void relay(Socket client, InputStream clientIn, Socket remote) throws IOException {
        daemon(() -> {
            try {
                clientIn.transferTo(remote.getOutputStream());
                remote.shutdownOutput();
            } catch (IOException ignored) {
                close(remote);
            }
        });
        try {
            remote.getInputStream().transferTo(client.getOutputStream());
        } finally {
            close(remote);
        }
    }

    private static synchronized void logAccess(Socket client, String network, String host, int port, String tag) {
        if (accessLog == null) return;
        // The outbound name is fixed, while Xray logs the tag of the outbound its routing chose.
        String outbound = "proxy";
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
                outbound = "direct";
            }
        } catch (IOException ignored) {
        }
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        String hostPart = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        try (FileWriter writer = new FileWriter(accessLog, true)) {
            writer.write(time + " from " + client.getInetAddress().getHostAddress() + ":" + client.getPort()
                    + " accepted " + network + ":" + hostPart + ":" + port + " [" + tag + " -> " + outbound + "]\n");
        } catch (IOException ignored) {
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
