/*
 * Runs one of several background jobs, chosen by the kind given to the constructor; first and
 * second hold that job's two collaborators and are cast only when the job runs. The jobs are: run
 * a task and then release a semaphore permit; send a relay ping and publish byte counters into the
 * shared UI state; serve one local HTTP proxy client; open a SOCKS5 TCP connection for a tunnelled
 * flow and pump its replies back; set up a SOCKS5 UDP association and relay datagrams; and tail a
 * log file to feed route statistics. The proxy, TCP, UDP and log jobs swallow their own exceptions
 * and release their sockets or sessions in finally or catch blocks.
 */
package app.tunnel;

import android.os.SystemClock;

import com.briberio.client.LanVpnService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlinx.coroutines.flow.MutableStateFlow;
import okhttp3.WebSocket;
import app.model.PacketEntry;
import app.tunnel2.AccessHit;
import app.tunnel2.AdBlockList;
import app.tunnel2.ConnectionWriteTask;
import app.tunnel2.LanStateStore;
import app.tunnel2.LanUiState;
import app.tunnel2.ParsedHttpRequest;
import app.tunnel2.ProcessRunner;
import app.tunnel2.ProxyServer;
import app.tunnel2.TcpConnection;
import app.tunnel2.TunnelEngine;
import app.tunnel2.UdpSession;
import app.tunnel2.VpnStats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is a single job: kind picks the branch in run, and first and second must already
 * hold the types that branch casts to, or run fails with a ClassCastException.
 */
public final class TunnelTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public TunnelTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Kinds 2 to 6 each have their own branch; any other value falls to default and runs the
        // log tailer.
        switch (kind) {
            case 2: {
                Runnable task = (Runnable) this.second;
                Semaphore lock = (Semaphore) this.first;
                try {
                    task.run();
                } finally {
                    lock.release();
                }
                return;
            }
            case 3: {
                WebSocket relaySocket = (WebSocket) this.second;
                LanVpnService service = (LanVpnService) this.first;
                // Once the service stops, the ping is skipped and the UI state is left as it is.
                if (service.running.get()) {
                    // The send time is stored before the message goes out, so it is already set
                    // when the matching reply is timed against it.
                    service.pingSentAt.set(SystemClock.elapsedRealtime());
                    String message;
                    try {
                        message = new JSONObject().put("type", "ping").put("t", System.currentTimeMillis())
                                .put("rttMs", service.rttMs.get()).toString();
                    } catch (JSONException e) {
                        // The JSONException is rethrown unchanged as an unchecked throw, so it
                        // leaves run without being wrapped.
                        throw sneakyThrow(e);
                    }
                    try {
                        // A failed send is ignored so that the byte counters below are still
                        // published on every tick.
                        relaySocket.send(message);
                    } catch (Throwable ignored) {
                    }
                    // compare-and-set loop: copy the current UI state with the new byte counters
                    MutableStateFlow state;
                    Object current;
                    LanUiState currentState;
                    // If another thread replaces the state between getValue and compareAndSet, the
                    // set fails and the loop reads the newer state and copies it again, so no
                    // concurrent update is lost.
                    do {
                        state = LanStateStore.state;
                        current = state.getValue();
                        currentState = (LanUiState) current;
                    } while (!state.compareAndSet(current,
                            LanUiState.copy(currentState, null, null, null, null, null, null, null, null, 0, null, 0L, 0L,
                                    service.rxBytes.get(), service.txBytes.get(), null, 20479)));
                }
                return;
            }
            case 4: {
                final Socket socket = (Socket) this.second;
                final ProxyServer proxyServer = (ProxyServer) this.first;
                ConcurrentHashMap.KeySetView<Socket, Boolean> openSockets = proxyServer.openSockets;
                try {
                    // The 30-second read timeout covers only the wait for the request header; a
                    // client that sends nothing within that time fails here and the finally block
                    // closes its socket.
                    socket.setSoTimeout(30000);
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    byte[] header = ProxyServer.readHeaderBlock(inputStream);
                    if (header == null) {
                        return;
                    }
                    // The timeout is cleared before tunnelling, because a tunnelled stream can
                    // stay idle far longer than 30 seconds.
                    socket.setSoTimeout(0);
                    // ISO-8859-1 maps each byte to one char, so header bytes survive the split
                    // unchanged; blank lines, including the one that ends the header, are dropped.
                    String[] rawLines = new String(header, StandardCharsets.ISO_8859_1).split("\r\n");
                    ArrayList<String> lines = new ArrayList<>();
                    for (String line : rawLines) {
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                    if (lines.isEmpty()) {
                        ProxyServer.writeStatusResponse(outputStream, 400, "Bad Request");
                        return;
                    }
                    String[] requestLine = lines.get(0).split(" ", 3);
                    if (requestLine.length < 3) {
                        ProxyServer.writeStatusResponse(outputStream, 400, "Bad Request");
                        return;
                    }
                    String method = requestLine[0].toUpperCase(Locale.ROOT);
                    String target = requestLine[1];
                    String version = requestLine[2];
                    List<String> headerLines = new ArrayList<>(lines);
                    headerLines.remove(0);
                    if (!method.equals("CONNECT")) {
                        // Any method other than CONNECT is a plain proxied request; its header
                        // lines are rebuilt into the bytes sent upstream, and a null result means
                        // no usable host could be found.
                        ParsedHttpRequest parsedRequest = ProxyServer.buildForwardRequest(method, target, version, headerLines);
                        if (parsedRequest == null) {
                            ProxyServer.writeStatusResponse(outputStream, 400, "Bad Request");
                            return;
                        }
                        String host = parsedRequest.host;
                        VpnStats.recordConnection(host, parsedRequest.port, "HTTP", "PROXY");
                        try {
                            // The false flag and the rewritten header bytes mark a forwarded
                            // request rather than a CONNECT tunnel.
                            proxyServer.handleConnect(socket, inputStream, outputStream, host, parsedRequest.port, false,
                                    parsedRequest.rewrittenHeaderBytes);
                        } finally {
                            // Runs even when handleConnect throws, so each connection recorded
                            // just above is decremented exactly once.
                            VpnStats.decrementActiveConnections();
                        }
                        return;
                    }
                    // A CONNECT target without a port defaults to 443, so "example.org" gives the
                    // pair (example.org, 443).
                    Pair hostPort = ProxyServer.parseHostPort(target, 443);
                    if (hostPort == null) {
                        ProxyServer.writeStatusResponse(outputStream, 400, "Bad Request");
                        return;
                    }
                    Object connectPort = hostPort.getSecond();
                    Object connectHost = hostPort.getFirst();
                    VpnStats.recordConnection((String) connectHost, ((Number) connectPort).intValue(), "HTTPS", "PROXY");
                    try {
                        proxyServer.handleConnect(socket, inputStream, outputStream, (String) connectHost,
                                ((Number) connectPort).intValue(), true, null);
                    } finally {
                        VpnStats.decrementActiveConnections();
                    }
                } catch (Exception ignored) {
                } finally {
                    // Each exit path, including the early 400 responses, removes the socket from
                    // the server's open set and closes it.
                    openSockets.remove(socket);
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                    }
                }
                return;
            }
            case 5: {
                TunnelEngine tunnelEngine = (TunnelEngine) this.first;
                TcpConnection tcpConnection = (TcpConnection) this.second;
                try {
                    Socket proxySocket = new Socket();
                    // Held by the connection at once, so abort() also closes it when the handshake fails.
                    tcpConnection.socket = proxySocket;
                    proxySocket.setTcpNoDelay(true);
                    // The connect times out after 8 seconds; on failure the catch aborts the
                    // connection, which already holds this socket.
                    proxySocket.connect(new InetSocketAddress(tunnelEngine.socksHost, tunnelEngine.socksPort), 8000);
                    DataInputStream dataInputStream = new DataInputStream(proxySocket.getInputStream());
                    OutputStream proxyOutput = proxySocket.getOutputStream();
                    // Greeting: SOCKS version 5 offering one method, 0 (no authentication); the
                    // reply must select that same method.
                    proxyOutput.write(new byte[]{5, 1, 0});
                    proxyOutput.flush();
                    byte[] authReply = new byte[2];
                    dataInputStream.readFully(authReply);
                    if (authReply[0] != 5 || authReply[1] != 0) {
                        throw new IOException("SOCKS5 auth failed");
                    }
                    // CONNECT request with an IPv4 destination address and port
                    byte[] request = new byte[10];
                    request[0] = 5;
                    request[1] = 1;
                    request[2] = 0;
                    request[3] = 1;
                    // The destination IPv4 address is written big-endian, one byte at a time; for
                    // example 0x0A000002 gives 10, 0, 0, 2, and port 8080 gives 31, 144.
                    request[4] = (byte) ((tcpConnection.key.dstIp >>> 24) & 255);
                    request[5] = (byte) ((tcpConnection.key.dstIp >>> 16) & 255);
                    request[6] = (byte) ((tcpConnection.key.dstIp >>> 8) & 255);
                    request[7] = (byte) (tcpConnection.key.dstIp & 255);
                    request[8] = (byte) ((tcpConnection.key.dstPort >>> 8) & 255);
                    request[9] = (byte) (tcpConnection.key.dstPort & 255);
                    proxyOutput.write(request);
                    proxyOutput.flush();
                    byte[] reply = new byte[4];
                    dataInputStream.readFully(reply);
                    // Byte 1 of the reply is the SOCKS status, and any non-zero value means the
                    // proxy refused the connection.
                    if (reply[0] != 5 || reply[1] != 0) {
                        throw new IOException("SOCKS5 CONNECT failed: " + ((int) reply[1]));
                    }
                    // skip the bound address and port of the reply
                    switch (reply[3] & 255) {
                        // Address type 1 is 4 address bytes plus 2 port bytes, type 3 is a length
                        // byte followed by that many bytes plus 2, and type 4 is 16 plus 2, which
                        // leaves the stream at the first byte of tunnelled data.
                        case 1:
                            dataInputStream.readFully(new byte[6]);
                            break;
                        case 3:
                            dataInputStream.readFully(new byte[(dataInputStream.readUnsignedByte() + 2)]);
                            break;
                        case 4:
                            dataInputStream.readFully(new byte[18]);
                            break;
                    }
                    boolean startWriter = false;
                    // The connection may have been closed by another thread while the handshake
                    // ran; checking under its lock ensures a closed connection is never marked
                    // connected.
                    synchronized (tcpConnection.lock) {
                        if (tcpConnection.closed) {
                            proxySocket.close();
                            return;
                        }
                        tcpConnection.socket = proxySocket;
                        tcpConnection.output = proxyOutput;
                        tcpConnection.connected = true;
                        // Data queued before the socket was ready gets a writer started only when
                        // none is running; setting writing inside the lock lets only one write
                        // task run per connection.
                        if (!tcpConnection.queue.isEmpty() && !tcpConnection.writing) {
                            tcpConnection.writing = true;
                            startWriter = true;
                        }
                    }
                    if (startWriter) {
                        tunnelEngine.workers.execute(new ConnectionWriteTask(tcpConnection, 1));
                    }
                    // This thread now reads from the proxy until the stream ends or fails; a
                    // failure reaches the catch and aborts the connection.
                    tcpConnection.pumpInbound(dataInputStream);
                } catch (Exception ignored) {
                    tcpConnection.abort();
                }
                return;
            }
            case 6:
                relayUdp();
                return;
            default: {
                final AtomicBoolean running = (AtomicBoolean) this.first;
                final File logFile = (File) this.second;
                StringBuilder pendingText = new StringBuilder();
                long offset = 0L;
                while (running.get()) {
                    try {
                        // Polls every 0.7 seconds in the foreground and every 4 seconds otherwise;
                        // an interrupt ends the tailer.
                        Thread.sleep(ProcessRunner.inForeground ? 700L : 4000L);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                    if (!running.get()) {
                        return;
                    }
                    if (ProcessRunner.inForeground && logFile.isFile()) {
                        try {
                            long length = logFile.length();
                            // A file shorter than the read offset has been truncated or replaced,
                            // so the partial line and the offset restart from zero.
                            if (length < offset) {
                                pendingText.setLength(0);
                                offset = 0L;
                            }
                            if (length != offset) {
                                try (RandomAccessFile randomAccessFile = new RandomAccessFile(logFile, "r")) {
                                    randomAccessFile.seek(offset);
                                    long chunk = length - offset;
                                    // At most 64 KiB is read per poll; for example with 100000 new
                                    // bytes, 65536 are read now and the remaining 34464 on the
                                    // next poll.
                                    if (chunk > 65536L) {
                                        chunk = 65536L;
                                    }
                                    byte[] buffer = new byte[(int) chunk];
                                    int read = randomAccessFile.read(buffer);
                                    if (read > 0) {
                                        offset += read;
                                        pendingText.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                                    }
                                }
                                // Only complete lines are taken out; text after the last newline
                                // stays in pendingText until the rest of that line arrives.
                                while (true) {
                                    int newline = pendingText.indexOf("\n");
                                    if (newline < 0) {
                                        break;
                                    }
                                    String line = pendingText.substring(0, newline);
                                    pendingText.delete(0, newline + 1);
                                    AccessHit hit = AdBlockList.parseRouteLine(line);
                                    if (hit != null) {
                                        // SHIELD hits go to the shield counter and every other
                                        // mode goes to the TCP events with its mode; lines that do
                                        // not parse are dropped.
                                        if (hit.mode.equals("SHIELD")) {
                                            VpnStats.recordShieldEvent(hit.host, hit.port, hit.protocol);
                                        } else {
                                            VpnStats.recordTcpEvent(hit.host, hit.port, hit.protocol, hit.mode);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Performs a SOCKS5 UDP ASSOCIATE over a TCP control socket, sends the datagrams queued before
     * setup through the relay, and then hands each datagram received from the relay back to the
     * session until the session closes or the engine stops.
     */
    private final void relayUdp() {
        TunnelEngine tunnelEngine = (TunnelEngine) this.first;
        UdpSession udpSession = (UdpSession) this.second;
        try {
            Socket socket = new Socket();
            // Held by the session at once, so close() also closes it when the association fails.
            udpSession.tcpSocket = socket;
            socket.setTcpNoDelay(true);
            // This connect has a 5-second timeout, shorter than the 8 seconds used for TCP flows.
            socket.connect(new InetSocketAddress(tunnelEngine.socksHost, tunnelEngine.socksPort), 5000);
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(new byte[]{5, 1, 0});
            outputStream.flush();
            byte[] authReply = new byte[2];
            dataInputStream.readFully(authReply);
            if (authReply[0] != 5 || authReply[1] != 0) {
                throw new IOException("SOCKS5 auth failed");
            }
            // UDP ASSOCIATE (command 3) with address type IPv4 and an all-zero address and port,
            // which tells the proxy the client's sending address is not yet known.
            outputStream.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            outputStream.flush();
            byte[] associateReply = new byte[4];
            dataInputStream.readFully(associateReply);
            if (associateReply[0] != 5 || associateReply[1] != 0) {
                throw new IOException("SOCKS5 UDP ASSOCIATE failed: " + ((int) associateReply[1]));
            }
            byte[] relayAddress;
            // The bound address is read in the form its type gives: 4 bytes, a length-prefixed
            // name, or 16 bytes; any other type fails the setup and closes the session.
            switch (associateReply[3] & 255) {
                case 1:
                    relayAddress = new byte[4];
                    dataInputStream.readFully(relayAddress);
                    break;
                case 3:
                    relayAddress = new byte[dataInputStream.readUnsignedByte()];
                    dataInputStream.readFully(relayAddress);
                    break;
                case 4:
                    relayAddress = new byte[16];
                    dataInputStream.readFully(relayAddress);
                    break;
                default:
                    throw new IOException("Unsupported ATYP " + ((int) associateReply[3]));
            }
            // The relay port follows the address as a big-endian unsigned 16-bit value.
            int relayPort = dataInputStream.readUnsignedShort();
            // an all-zero IPv4 relay address means "use the proxy's own host"
            boolean unspecified = (associateReply[3] & 255) == 1;
            if (unspecified) {
                for (byte part : relayAddress) {
                    if (part != 0) {
                        unspecified = false;
                        break;
                    }
                }
            }
            InetAddress relayHost;
            if (unspecified) {
                // The proxy's own host is resolved here because an all-zero address cannot be used
                // as a send target.
                relayHost = InetAddress.getByName(tunnelEngine.socksHost);
            } else if ((associateReply[3] & 255) == 3) {
                relayHost = InetAddress.getByName(new String(relayAddress, StandardCharsets.UTF_8));
            } else {
                relayHost = InetAddress.getByAddress(relayAddress);
            }
            DatagramSocket datagramSocket = new DatagramSocket();
            ArrayList pending = new ArrayList();
            // Under the session lock, a session closed during setup gets both new sockets closed;
            // otherwise the relay is published and the queued packets are moved out, so they can
            // be sent after the lock is released.
            synchronized (udpSession.lock) {
                if (udpSession.closed) {
                    datagramSocket.close();
                    socket.close();
                    return;
                }
                udpSession.tcpSocket = socket;
                udpSession.udpSocket = datagramSocket;
                udpSession.remoteAddress = relayHost;
                udpSession.remotePort = relayPort;
                udpSession.connected = true;
                while (!udpSession.queue.isEmpty()) {
                    pending.add(udpSession.queue.removeFirst());
                }
            }
            VpnStats.recordConnection("UDP", udpSession.key.srcPort, "UDP", "VLESS UDP");
            // Marks the session as recorded in the statistics once the connection has been counted
            // above.
            udpSession.counted = true;
            for (Object item : pending) {
                PacketEntry packetEntry = (PacketEntry) item;
                int dstIp = ((Integer) packetEntry.first).intValue();
                int dstPort = ((Integer) packetEntry.second).intValue();
                byte[] payload = (byte[]) packetEntry.third;
                // Each queued entry holds the destination IP, the destination port and the
                // payload, which sendFramed wraps for the relay.
                udpSession.sendFramed(datagramSocket, relayHost, relayPort, dstIp, dstPort, payload);
            }
            byte[] buffer = new byte[65535];
            // The loop condition is checked only between receives, so a blocked receive keeps it
            // waiting until a datagram arrives or the receive fails.
            while (!udpSession.closed && tunnelEngine.running.get()) {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, 65535);
                datagramSocket.receive(datagramPacket);
                // The last-activity time is updated for each datagram received from the relay.
                udpSession.lastActive = System.currentTimeMillis();
                byte[] data = datagramPacket.getData();
                // The buffer is reused for every packet, so only the first getLength() bytes
                // belong to the current datagram.
                udpSession.deliverPacket(data, datagramPacket.getLength());
            }
        } catch (Exception ignored) {
            // Any setup or receive failure closes the session, which already holds the TCP socket
            // from the moment it was created.
            udpSession.close();
        }
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
