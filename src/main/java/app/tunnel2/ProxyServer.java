/*
 * Runs a loopback-only HTTP proxy whose connections are carried to a remote server over
 * WebSockets. For each client connection, handleConnect first applies the local blocklist and then
 * tries a stream from the shared multiplexed pool. If there is no pool or it cannot open the
 * target, it falls back to a dedicated WebSocket relay to baseUrl/tunnel. buildForwardRequest and
 * readHeaderBlock turn a plain HTTP request into the host, port and rewritten bytes that
 * handleConnect needs. The copy loops run only while running is true; stop clears it and then
 * closes the listener, pool, relays, sockets and executors.
 */
package app.tunnel2;

import common.MuxOpenResult;
import okio.ByteString;
import kotlin.NoWhenBranchMatchedException;
import okhttp3.Request;
import okhttp3.WebSocket;
import kotlin.Pair;
import okhttp3.OkHttpClient;
import app.net.NetworkUtils;
import app.text.TextSearch;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProxyServer {
    /**
     * WebSocket form of the configured server address; the relay path appends /tunnel and query
     * parameters to it.
     */
    public final String baseUrl;
    public final String token;
    /**
     * Null unless multiTunnel was requested; when it is null, handleConnect goes straight to the
     * per-connection relay.
     */
    public final MuxClientPool upstreamPool;
    public final boolean shieldEnabled;
    public final ServerSocket serverSocket;
    /**
     * Starts false. The copy loops in handleConnect exit as soon as it reads false, so it has to
     * be true before connections are served.
     */
    public final AtomicBoolean running;
    public final ExecutorService workers;

    /**
     * Client sockets that stop closes and then clears.
     */
    public final ConcurrentHashMap.KeySetView<Socket, Boolean> openSockets;

    /**
     * Relays still in use. handleConnect removes its relay when it finishes, so stop only closes
     * live ones.
     */
    public final ConcurrentHashMap.KeySetView<WebSocket, Boolean> activeRelays;

    public final OkHttpClient httpClient;

    /**
     * Throws IllegalArgumentException when the address does not parse, and IOException if the
     * loopback listener cannot bind. A read timeout of 0 disables read timeouts so idle tunnels
     * stay open, while the 25-second ping keeps WebSockets alive and detects dead peers.
     */
    public ProxyServer(String serverBaseUrl, String token, boolean allowInvalidCert, boolean multiTunnel,
                       int dataTunnelCount, boolean shieldEnabled) throws IOException {
        this.token = token;
        this.shieldEnabled = shieldEnabled;

        String normalized = NetworkUtils.parseUrlOrNull(serverBaseUrl);
        if (normalized == null) throw new IllegalArgumentException("Geçersiz sunucu adresi");
        this.baseUrl = NetworkUtils.toWebSocketUrl(normalized);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15L, TimeUnit.SECONDS);
        builder.pingInterval(25L, TimeUnit.SECONDS);
        TlsConfig.configure(builder, allowInvalidCert);
        this.httpClient = new OkHttpClient(builder);
        this.upstreamPool = multiTunnel
                ? new MuxClientPool(this.baseUrl, token, this.httpClient, dataTunnelCount, shieldEnabled)
                : null;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.running = new AtomicBoolean(false);
        this.workers = Executors.newCachedThreadPool();
        this.openSockets = ConcurrentHashMap.newKeySet();
        this.activeRelays = ConcurrentHashMap.newKeySet();
    }

    /**
     * Splits "host[:port]" into a Pair of host and port, or returns null for empty input, a bad or
     * out-of-range port, or an empty host. "[::1]:8080" gives ("::1", 8080), "[::1]" gives ("::1",
     * defaultPort), "example.com:443" gives ("example.com", 443) and "example.com" gives
     * ("example.com", defaultPort).
     */
    public static Pair parseHostPort(String input, int defaultPort) {
        String trimmed = StringsKt.trim(input).toString();
        if (trimmed.length() == 0) return null;
        String host;
        int port = defaultPort;
        if (StringsKt.startsWith(trimmed, "[", false)) {
            int end = TextSearch.indexOf(trimmed, ']', 0, false, 6);
            // end <= 1 rejects both a missing ']' (index -1) and the empty "[]" (index 1).
            if (end <= 1) return null;
            host = trimmed.substring(1, end);
            String rest = trimmed.substring(end + 1);
            if (StringsKt.startsWith(rest, ":", false)) {
                String portText = rest.substring(1);
                Integer parsed = StringsKt.toIntOrNull(portText);
                if (parsed == null) return null;
                port = parsed;
            }
        } else {
            int idx = TextSearch.lastIndexOf(trimmed, ':', 0, 6);
            if (idx > 0) {
                host = trimmed.substring(0, idx);
                String portText = trimmed.substring(idx + 1);
                Integer parsed = StringsKt.toIntOrNull(portText);
                // Valid ports are 1 through 65535.
                if (parsed == null || host.length() <= 0 || parsed < 1 || parsed >= 65536) return null;
                port = parsed;
            } else {
                return new Pair(trimmed, defaultPort);
            }
        }
        if (port < 1 || port >= 65536) return null;
        return new Pair(host, port);
    }

    /**
     * Returns the target host, port and raw bytes to send upstream for a plain (non-CONNECT) proxy
     * request, or null when no host can be found. For an absolute target the host comes from the
     * URL; otherwise it comes from the Host header. The rewritten request always closes its
     * connection.
     */
    public static ParsedHttpRequest buildForwardRequest(String method,
                                                        String target,
                                                        String version,
                                                        List<String> headers) {
        String host = null;
        int port = 80;
        String path = target;
        if (StringsKt.startsWith(target, "http://", true) || StringsKt.startsWith(target, "https://", true)) {
            URI uri;
            try {
                uri = new URI(target);
            } catch (Exception e) {
                return null;
            }
            host = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort()
                    : StringsKt.equals(uri.getScheme(), "https", true) ? 443 : 80;
            path = uri.getRawPath();
            if (path == null || path.length() <= 0) path = "/";
            String query = uri.getRawQuery();
            if (query != null && query.length() != 0) path = path + "?" + uri.getRawQuery();
        } else {
            String hostHeader = null;
            for (String candidate : headers) {
                // The first header whose name matches "Host:" case-insensitively wins.
                if (StringsKt.startsWith(candidate, "Host:", true)) {
                    hostHeader = candidate;
                    break;
                }
            }
            if (hostHeader != null) {
                String value = hostHeader;
                // Cutting at the first colon drops the header name. The rest, for example "
                // example.com:8080", is trimmed and split by parseHostPort with 80 as the default
                // port.
                int sep = TextSearch.indexOf(value, ':', 0, false, 6);
                if (sep != -1) {
                    value = value.substring(sep + 1, value.length());
                }
                String trimmed = StringsKt.trim(value).toString();
                if (trimmed.length() != 0) {
                    Pair parsed = parseHostPort(trimmed, 80);
                    if (parsed == null) return null;
                    host = (String) parsed.getFirst();
                    port = ((Number) parsed.getSecond()).intValue();
                }
            }
        }
        if (host == null || StringsKt.isBlank(host)) return null;

        StringBuilder out = new StringBuilder();
        // Absolute targets are rewritten to the origin-form path; relative targets pass through
        // unchanged.
        out.append(method + " " + path + " " + version + "\r\n");
        for (String header : headers) {
            String lower = header.toLowerCase(Locale.ROOT);
            // Client Connection and Proxy-Connection headers are dropped, and one Connection:
            // close is appended, so the origin is asked to close after its response.
            if (StringsKt.startsWith(lower, "proxy-connection:", false) || StringsKt.startsWith(lower, "connection:", false)) continue;
            out.append(header).append("\r\n");
        }
        out.append("Connection: close\r\n\r\n");
        String text = out.toString();
        // ISO-8859-1 maps each char to exactly one byte, matching how header bytes are read raw.
        Charset charset = StandardCharsets.ISO_8859_1;
        byte[] rawRequest = text.getBytes(charset);
        return new ParsedHttpRequest(host, port, rawRequest);
    }

    /**
     * Shuts down everything this proxy owns. It returns early only when it was not running and the
     * listener is already closed, so repeated calls are cheap. A proxy that was constructed but
     * never started still gets its resources released.
     */
    public final void stop() {
        boolean wasRunning = running.compareAndSet(true, false);
        if (!wasRunning && serverSocket.isClosed()) return;
        try {
            // Closing the listener first stops new connections from arriving while the rest is
            // torn down.
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // Mux: tüm paylaşımlı tünelleri kapat
        try {
            MuxClientPool pool = this.upstreamPool;
            if (pool != null) {
                pool.closeAll();
            }
        } catch (Exception ignored) {
        }
        for (WebSocket relay : activeRelays) {
            try {
                // 1000 is the normal-closure code; if a graceful close throws, cancel drops the
                // connection at once.
                relay.close(1000, "Client stopped");
            } catch (Exception e) {
                relay.cancel();
            }
        }
        activeRelays.clear();
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        openSockets.clear();
        // shutdownNow interrupts worker tasks, including the downstream copy tasks started by
        // handleConnect.
        workers.shutdownNow();
        OkHttpClient client = this.httpClient;
        ((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
        client.connectionPool().evictAll();
    }

    /**
     * Serves one client connection to host:port and blocks until the exchange ends. With isConnect
     * set, it answers 200 and pipes raw bytes; otherwise initialData holds the rewritten request,
     * which is sent first. It answers 403 when the target is blocked locally or by the server, and
     * 502 when the relay does not open within 15 seconds.
     */
    public final void handleConnect(Socket socket,
                                    InputStream input,
                                    OutputStream output,
                                    String host,
                                    int port,
                                    boolean isConnect,
                                    byte[] initialData) throws UnsupportedEncodingException {
        // Shield: reklam/takip host'unu ya da üst alan adlarından birini blokla (yerel yol).
        if (shieldEnabled) {
            // Normalizes so that " Ads.Example.COM. " and "ads.example.com" match the same entry.
            String lowerHost = StringsKt.trimEnd(StringsKt.trim(host).toString(), '.').toLowerCase(Locale.ROOT);
            if (lowerHost.length() != 0) {
                Set<String> blocked = AdBlockList.blockedHosts.get();
                boolean hit = blocked.contains(lowerHost);
                if (!hit) {
                    // Walks parent domains. For "a.ads.example.com" it checks the full name, then
                    // "ads.example.com", then "example.com", and stops before the single-label
                    // "com".
                    int dot = TextSearch.indexOf(lowerHost, '.', 0, false, 6);
                    while (dot != -1) {
                        dot++;
                        String suffix = lowerHost.substring(dot);
                        // Tek etiketli son eke (ör. "com") kadar inilmez
                        if (!TextSearch.contains(suffix, '.')) {
                            break;
                        }
                        if (blocked.contains(suffix)) {
                            hit = true;
                            break;
                        }
                        dot = TextSearch.indexOf(lowerHost, '.', dot, false, 4);
                    }
                }
                if (hit) {
                    VpnStats.recordShieldEvent(host, port, isConnect ? "HTTPS" : "HTTP");
                    writeStatusResponse(output, 403, "Forbidden");
                    return;
                }
            }
        }

        // Birincil yol: paylaşımlı mux; seçilen istemci açamazsa sıradaki istemci denenir.
        MuxClientPool pool = this.upstreamPool;
        if (pool != null) {
            // Masking the sign bit keeps the index non-negative after the counter wraps; for
            // example, -1 becomes 2147483647 before the modulo.
            int next = pool.rrIndex.getAndIncrement() & 0x7fffffff;
            ArrayList<MuxClient> clients = pool.clients;
            int slot = next % clients.size();
            MuxOpenResult firstResult = clients.get(slot).open(host, port);
            MuxOpenResult muxResult;
            // Only one fallback is tried: the next client in the ring, and only when there is more
            // than one client.
            if (firstResult instanceof OpenFailed && clients.size() > 1) {
                muxResult = clients.get((slot + 1) % clients.size()).open(host, port);
            } else {
                muxResult = firstResult;
            }
            if (muxResult instanceof OpenedStream) {
                // Shared with TunnelTask so that whichever direction ends first stops the other.
                AtomicBoolean closed = new AtomicBoolean(false);
                MuxStream stream = ((OpenedStream) muxResult).stream;
                try {
                    // CONNECT clients expect the 200 line before sending TLS bytes. A plain
                    // request must first deliver the rewritten header block that was already read
                    // from the socket.
                    if (isConnect) {
                        Charset charset = StandardCharsets.ISO_8859_1;
                        byte[] okRow = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(charset);
                        output.write(okRow);
                        output.flush();
                    } else if (initialData != null && initialData.length != 0) {
                        stream.write(initialData, 0, initialData.length);
                        VpnStats.addTxBytes(initialData.length);
                    }
                    // TunnelTask handles the other direction on the worker pool, while this thread
                    // copies client bytes into the stream in 64 KiB chunks.
                    workers.execute(new TunnelTask(this, closed, stream, output, socket, 0));
                    byte[] buffer = new byte[65536];
                    while (running.get()) {
                        if (closed.get()) break;
                        if (socket.isClosed()) break;
                        int read = input.read(buffer);
                        if (read == -1) break;
                        boolean tunnelReady = stream.write(buffer, 0, read);
                        // A false write means the stream can no longer accept data, so the upload
                        // ends.
                        if (!tunnelReady) break;
                        VpnStats.addTxBytes(read);
                    }
                } catch (Exception ignored) {
                } finally {
                    // The flag is set before closing, so the downstream task sees the end even if
                    // closing throws.
                    closed.set(true);
                    stream.close();
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                return;
            } else if (muxResult instanceof ShieldBlocked) {
                VpnStats.recordShieldEvent(host, port, isConnect ? "HTTPS" : "HTTP");
                writeStatusResponse(output, 403, "Forbidden");
                return;
            } else if (muxResult instanceof OpenFailed) {
                // Açılamadı → relay yoluna düş
            } else {
                // Guards against any other MuxOpenResult subtype.
                throw new NoWhenBranchMatchedException();
            }
        }

        // The host goes in a query parameter, so reserved characters are escaped; "2001:db8::1"
        // becomes "2001%3Adb8%3A%3A1". This can throw UnsupportedEncodingException, which is
        // declared on the method.
        String encodedHost = URLEncoder.encode(host, StandardCharsets.UTF_8.name());
        String tunnelUrl = baseUrl + "/tunnel?host=" + encodedHost + "&port=" + port;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(tunnelUrl);
        requestBuilder.header("Authorization", "Bearer " + token);
        if (shieldEnabled) {
            requestBuilder.header("X-Bpdies-Shield", "1");
        }
        Request relayRequest = requestBuilder.build();

        // The listener counts the latch down when the relay opens or fails, and sets
        // openedSuccessfully only on success. closed is shared with it so either side can end the
        // copy loop.
        CountDownLatch opened = new CountDownLatch(1);
        AtomicBoolean openedSuccessfully = new AtomicBoolean(false);
        AtomicBoolean closed = new AtomicBoolean(false);
        ClientRelayListener relayListener = new ClientRelayListener(this, openedSuccessfully, opened, closed, output, socket, host, port, isConnect);
        WebSocket relay = httpClient.newWebSocket(relayRequest, relayListener);
        try {
            // Waits at most 15 seconds. A timeout and a failed open both lead to the 502 branch.
            boolean ready = opened.await(15L, TimeUnit.SECONDS);
            if (ready && openedSuccessfully.get()) {
                if (isConnect) {
                    Charset charset = StandardCharsets.ISO_8859_1;
                    byte[] okRow = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(charset);
                    output.write(okRow);
                    output.flush();
                } else if (initialData != null && initialData.length != 0) {
                    relay.send(ByteString.of(initialData));
                    VpnStats.addTxBytes(initialData.length);
                }
                byte[] buffer = new byte[65536];
                // Each chunk read from the client is retried in the inner loop until it is sent or
                // the relay ends; after a successful send, the labeled continue reads the next
                // chunk.
                readLoop:
                while (running.get() && !closed.get() && !socket.isClosed()) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    while (true) {
                        long queued;
                        synchronized (relay) {
                            queued = relay.queueSize();
                        }
                        // Gönderim kuyruğu 2 MiB'ı aşınca boşalmasını bekle
                        if (queued > 2097152L && running.get() && !closed.get()) {
                            Thread.sleep(10L);
                            continue;
                        }
                        if (!closed.get() && running.get()) {
                            // send returns false once the WebSocket is closing or its queue is
                            // full, which ends the transfer.
                            if (relay.send(ByteString.of(buffer, 0, read))) {
                                VpnStats.addTxBytes(read);
                                continue readLoop;
                            }
                        }
                        break;
                    }
                    // Reached only after the inner loop breaks without sending, so the client read
                    // loop ends too.
                    break;
                }
            } else {
                // The handshake failed or timed out; cancelling ensures a late open does not leave
                // a dangling relay.
                relay.cancel();
                writeStatusResponse(output, 502, "Bad Gateway");
            }
        } catch (Exception ignored) {

        } finally {
            // Marks the relay closed and unregisters it before closing, so stop does not close it
            // a second time.
            closed.set(true);
            activeRelays.remove(relay);
            try {
                relay.close(1000, "Stream finished");
            } catch (Exception e) {
                relay.cancel();
            }
        }
    }

    /**
     * Reads a header block one byte at a time, so no body bytes beyond the blank line are consumed
     * from the stream. It returns the bytes up to and including the terminator. An EOF returns
     * what was read so far, or null if nothing was read; more than 65536 bytes without a
     * terminator returns null.
     */
    public static byte[] readHeaderBlock(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        int b1 = -1;
        int b2 = -1;
        int b3 = -1;
        int b4;
        // Caps the header at 64 KiB so a client that never sends a blank line cannot grow the
        // buffer without limit.
        while (output.size() < 65536) {
            b4 = input.read();
            if (b4 == -1) {
                return output.size() == 0 ? null : output.toByteArray();
            }

            output.write(b4);
            // b1..b3 hold the previous three bytes, so this matches CR LF CR LF (13 10 13 10)
            // ending on the current byte.
            if (b1 == 13 && b2 == 10 && b3 == 13 && b4 == 10) {
                return output.toByteArray();
            }
            // Also accepts two bare LFs, for clients that end lines without CR.
            if (b3 == 10 && b4 == 10) {
                return output.toByteArray();
            }
            b1 = b2;
            b2 = b3;
            b3 = b4;

        }

        return null;
    }

    /**
     * Sends a bodiless status reply such as "HTTP/1.1 403 Forbidden" with Content-Length 0 and
     * Connection: close.
     */
    public static void writeStatusResponse(OutputStream output, int code, String reason) {
        try {
            String response = "HTTP/1.1 " + code + " " + reason + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n";
            Charset charset = StandardCharsets.ISO_8859_1;
            byte[] bytes = response.getBytes(charset);
            output.write(bytes);
            output.flush();
        } catch (IOException ignored) {
        }
    }

}
