/*
 * Relays IPv4 traffic read from an Android TUN descriptor. Device TCP connections are answered
 * locally with hand-built SYN-ACK, ACK and FIN+ACK segments, and their payload travels over one
 * WebSocket per connection. DNS queries to port 53 are served from a time-limited cache or handed
 * to a worker pool, and other UDP gets an ICMP port-unreachable reply. start() opens streams on
 * the descriptor, runs one RelayTask on a daemon thread and schedules another every 15 seconds.
 * The session map, DNS cache, IP-to-host map and writeLock are shared across those threads.
 */
package app.tunnel2;

import android.os.ParcelFileDescriptor;

import app.misc.CompatUtils;
import app.net.NetworkUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

public final class TunnelRelay {

    /**
     * Shared instance used to write the IPv4 header of the ICMP replies built in handleIpPacket.
     */
    public static final CompatUtils packetCodec = new CompatUtils(28);

    public final ParcelFileDescriptor tunFd;
    public final String baseUrl;
    public final String authToken;
    public final boolean shieldEnabled;
    public final OkHttpClient httpClient;
    /**
     * Guards start and stop through compareAndSet, so each transition happens once; writeToTun
     * drops packets while it is false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public Thread readerThread;
    public FileInputStream tunInput;
    public FileOutputStream tunOutput;

    /**
     * Keyed by the device-side four-tuple; an entry is replaced by a fresh SYN, removed on RST and
     * cleared by stop().
     */
    public final ConcurrentHashMap<SessionKey, TunnelStream> tcpSessions = new ConcurrentHashMap<>();
    // DNS sorgu anahtari -> onbellekteki yanit
    public final ConcurrentHashMap<String, CachedDnsEntry> dnsCache = new ConcurrentHashMap<>();
    /**
     * Expiry is checked lazily when a query looks the entry up.
     */
    private static final long DNS_CACHE_TTL_MS = 300_000L; // 5 min
    /**
     * The cap is soft: once size exceeds 512 the next insert clears the whole map first, so it can
     * hold at most 513 entries.
     */
    private static final int DNS_CACHE_MAX = 512;
    /**
     * Used only to number worker thread names.
     */
    public final AtomicInteger nextId = new AtomicInteger(1);

    // DNS sorgu isleri icin havuz
    public final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            0, 256,
            30, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            runnable -> new Thread(runnable, "tamntun-" + nextId.getAndIncrement()),
            new ThreadPoolExecutor.DiscardPolicy()
    );

    // IP -> host adi (DNS yanitlarindan ogrenilen)
    public final ConcurrentHashMap<Integer, String> ipToHost = new ConcurrentHashMap<>();

    // Packet yazimi thread-safe olmali
    public final Object writeLock = new Object();

    // Arka plan gorevleri
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public TunnelRelay(ParcelFileDescriptor tunFd, String serverUrl, String token, boolean skipCertVerify, boolean shieldEnabled) {
        this.tunFd = tunFd;
        this.authToken = token;
        this.shieldEnabled = shieldEnabled;
        String parsed = NetworkUtils.parseUrlOrNull(serverUrl);
        if (parsed == null) throw new IllegalArgumentException("Geçersiz sunucu adresi");
        this.baseUrl = NetworkUtils.toWebSocketUrl(parsed);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        // A zero read timeout disables it, so an idle tunnel is not cut; the 25-second pings keep
        // the WebSocket alive instead.
        builder.readTimeout(0, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.pingInterval(25, TimeUnit.SECONDS);
        TlsConfig.configure(builder, skipCertVerify);
        this.httpClient = new OkHttpClient(builder);
    }

    public void start() {
        // Repeated calls while running are no-ops.
        if (!running.compareAndSet(false, true)) return;
        tunInput = new FileInputStream(tunFd.getFileDescriptor());
        tunOutput = new FileOutputStream(tunFd.getFileDescriptor());

        // First run comes 15 seconds after start, then every 15 seconds.
        scheduler.scheduleAtFixedRate(new RelayTask(this, 0), 15, 15, TimeUnit.SECONDS);

        Thread thread = new Thread(new RelayTask(this, 1), "tun-reader");
        // Daemon, so the reader never keeps the process alive by itself.
        thread.setDaemon(true);
        readerThread = thread;
        thread.start();
    }

    /**
     * Clears running first, so writeToTun discards anything the closing sessions still emit; then
     * it interrupts the reader, closes sessions and shuts down the DNS workers and OkHttp's
     * dispatcher.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        scheduler.shutdownNow();
        // Okuyucu thread'i kes
        Thread t = readerThread;
        if (t != null) t.interrupt();
        readerThread = null;
        for (TunnelStream s : tcpSessions.values()) s.close();
        tcpSessions.clear();
        workers.shutdownNow();
        ((ThreadPoolExecutor) httpClient.dispatcher().executorService()).shutdown();
        httpClient.connectionPool().evictAll();
    }

    /**
     * length is the number of valid bytes in packet; any malformed, non-IPv4, loopback or
     * multicast/reserved packet returns with no reply.
     */
    public void handleIpPacket(byte[] packet, int length) throws IOException {
        if (length < 20) return;
        int version = (packet[0] >>> 4) & 0x0F;
        if (version != 4) return; // IPv4 only
        // IHL counts 32-bit words: a first byte of 0x45 gives version 4 and a 5 * 4 = 20 byte
        // header.
        int ihl = (packet[0] & 0x0F) * 4;
        if (ihl < 20 || length < ihl) return;
        int totalLength = CompatUtils.readShortAlt(packet, 2);
        // total_length okunan uzunluktan buyukse kirp
        if (totalLength > length) totalLength = length;
        if (totalLength < ihl) return;
        int protocol = packet[9] & 0xFF;
        int srcIp = CompatUtils.readIntAlt(packet, 12);
        int dstIp = CompatUtils.readIntAlt(packet, 16);

        // Loopback ve multicast pas gec
        int firstOctet = (dstIp >>> 24) & 0xFF;
        // The top byte of dstIp is the first octet: 127 is loopback, 224 and above is multicast or
        // reserved.
        if (firstOctet == 127 || firstOctet >= 224) return;

        if (protocol == 17) {
            if (totalLength < ihl + 8) return;
            int srcPort = CompatUtils.readShortAlt(packet, ihl);
            int dstPort = CompatUtils.readShortAlt(packet, ihl + 2);
            int udpLen = CompatUtils.readShortAlt(packet, ihl + 4);
            int udpDataStart = ihl + 8;
            // A UDP length below 8 makes the end fall at or before the start, and the datagram is
            // dropped.
            int udpDataEnd = Math.min(totalLength, ihl + udpLen);
            if (udpDataEnd <= udpDataStart) return;

            if (dstPort == 53) {
                // Cache hit?
                byte[] query = Arrays.copyOfRange(packet, udpDataStart, udpDataEnd);
                // Queries of 12 bytes or fewer yield a null key; they skip the cache but still go
                // to a worker.
                String key = dnsCacheKey(query);
                byte[] cached = null;
                if (key != null) {
                    CachedDnsEntry entry = dnsCache.get(key);
                    if (entry != null) {
                        if (System.currentTimeMillis() > entry.expiresAtEpochMs) {
                            dnsCache.remove(key);
                        } else if (entry.responseTemplate.length >= 12 && query.length >= 2) {
                            // The template is copied so the cached array is never mutated, and the
                            // query's transaction ID goes into the first two bytes so the client
                            // accepts the answer.
                            cached = Arrays.copyOf(entry.responseTemplate, entry.responseTemplate.length);
                            // TXID'i query'den kopyala
                            cached[0] = query[0];
                            cached[1] = query[1];
                        }
                    }
                }
                if (cached != null) {
                    // dnsCacheHits is bumped once per cache hit, and its new value goes into the
                    // snapshot.
                    int cacheHits = VpnStats.dnsCacheHits.incrementAndGet();
                    MutableStateFlow stats = VpnStats.state;
                    Object current;
                    // Istatistik durumunu atomik olarak guncelle
                    while (!stats.compareAndSet(current = stats.getValue(),
                            TunnelUiState.copy((TunnelUiState) current, null, null, 0, 0, 0L, 0L, 0L, 0L, 0L,
                                    cacheHits, 0L, 0L, null, null, 15871))) {}
                    // Addresses and ports are swapped so the reply appears to come from the
                    // resolver the client asked.
                    byte[] responsePacket = CompatUtils.buildUdpPacket(dstIp, dstPort, srcIp, srcPort, cached);
                    writeToTun(responsePacket);
                } else {
                    // With a SynchronousQueue, a 256-thread maximum and DiscardPolicy, a query
                    // arriving while all 256 workers are busy is silently dropped.
                    workers.execute(new TunnelQueryTask(this, srcIp, srcPort, dstIp, dstPort, query));
                }
            } else {
                // Full-cone UDP yok — ICMP port unreachable
                int icmpLen = 28 + Math.min(totalLength, ihl + 8);
                // 20-byte IP header plus 8-byte ICMP header plus the original IP header and first
                // 8 data bytes; with ihl 20 and totalLength 100, copyLen is 28 and icmpLen 56.
                byte[] icmp = new byte[icmpLen];
                packetCodec.writeHeader(icmpLen, 1, dstIp, srcIp, icmp);
                // The ICMP message starts right after the 20-byte IP header written with protocol
                // 1.
                int p = 20;
                icmp[p] = 3; icmp[p + 1] = 3; // type=3 code=3 (port unreachable)
                // Checksum and unused fields are zeroed before the checksum is computed over the
                // ICMP part, then the result is written back.
                CompatUtils.writeShortAlt(icmp, p + 2, 0);
                CompatUtils.writeIntAlt(icmp, p + 4, 0);
                int copyLen = Math.min(totalLength, ihl + 8);
                System.arraycopy(packet, 0, icmp, p + 8, copyLen);
                int cksum = CompatUtils.computeChecksum(icmp, p, 8 + copyLen, 0L);
                CompatUtils.writeShortAlt(icmp, p + 2, cksum);
                writeToTun(icmp);
            }
        } else if (protocol == 6) {
            if (totalLength < ihl + 20) return;
            int srcPort = CompatUtils.readShortAlt(packet, ihl);
            int dstPort = CompatUtils.readShortAlt(packet, ihl + 2);
            long seqNum = CompatUtils.readIntAlt(packet, ihl + 4) & 0xFFFFFFFFL;
            long ackNum = CompatUtils.readIntAlt(packet, ihl + 8) & 0xFFFFFFFFL;
            // Data offset counts 32-bit words, so TCP options lengthen the header past 20 bytes.
            int dataOffset = ((packet[ihl + 12] >>> 4) & 0x0F) * 4;
            if (dataOffset < 20 || totalLength < ihl + dataOffset) return;
            int flags = packet[ihl + 13] & 0xFF;
            boolean finFlag = (flags & 0x01) != 0;
            boolean syn = (flags & 0x02) != 0;
            boolean rst = (flags & 0x04) != 0;
            boolean ack = (flags & 0x10) != 0;
            int payloadLen = totalLength - ihl - dataOffset;
            int payloadStart = ihl + dataOffset;

            SessionKey sessionKey = new SessionKey(srcIp, srcPort, dstIp, dstPort);
            // RST drops the session without any reply.
            if (rst) {
                TunnelStream s = tcpSessions.remove(sessionKey);
                if (s != null) s.close();
                return;
            }
            // A SYN without ACK starts a session; any session already under the same key is closed
            // and replaced.
            if (syn && !ack) {
                // Yeni baglanti — tunnel'e ac
                TunnelStream s = tcpSessions.remove(sessionKey);
                if (s != null) s.close();

                TunnelStream newStream = new TunnelStream(this, sessionKey, seqNum);
                tcpSessions.put(sessionKey, newStream);

                String destHost = CompatUtils.formatIpAddress(dstIp);
                // Reports the hostname learned from DNS answers when known, otherwise the dotted
                // IP.
                String reportHost = ipToHost.get(dstIp);
                if (reportHost == null) reportHost = destHost;
                String proto = (dstPort == 443) ? "HTTPS" : "TCP";
                VpnStats.recordConnection(reportHost, dstPort, proto, "TAM TUN");

                newStream.awaitingAck = true;
                long synAckSeq;
                long ackNumVal;
                // The SYN-ACK consumes one local sequence number, so localSeq advances by one
                // modulo 2^32 under the stream lock.
                synchronized (newStream.lock) {
                    synAckSeq = newStream.localSeq;
                    newStream.localSeq = (newStream.localSeq + 1) & 0xFFFFFFFFL;
                    ackNumVal = newStream.nextSeq;
                }
                // Flags 0x12 are SYN|ACK.
                newStream.sendPacket(synAckSeq, ackNumVal, 0x12, EMPTY);

                // WS bagla
                String url = baseUrl + "/tunnel?host=" + destHost + "&port=" + dstPort;
                Request.Builder tunnelRequest = new Request.Builder();
                tunnelRequest.url(url);
                tunnelRequest.header("Authorization", "Bearer ".concat(authToken));
                if (shieldEnabled) tunnelRequest.header("X-Bpdies-Shield", "1");
                Request request = tunnelRequest.build();
                newStream.socket = httpClient.newWebSocket(request, new ChatSocketListener(newStream, 1, this));
                return;
            }

            TunnelStream s = tcpSessions.get(sessionKey);
            if (s == null) {
                // Bilinmeyen session — reset et
                long replySeq = ack ? ackNum : 0;
                long replyAck = seqNum + payloadLen + (syn || finFlag ? 1 : 0);
                byte[] reset = CompatUtils.buildTcpPacket(dstIp, dstPort, srcIp, srcPort,
                    replySeq, replyAck & 0xFFFFFFFFL, 0x14, EMPTY);
                writeToTun(reset);
                return;
            }

            byte[] payloadData = payloadLen > 0 ? Arrays.copyOfRange(packet, payloadStart, payloadStart + payloadLen) : EMPTY;
            s.lastActivityMs = System.currentTimeMillis();

            Long ackToSend = null;
            Long seqToSend = null;
            synchronized (s.lock) {
                // After a FIN has been handled, later segments get no ACK.
                if (s.finished) return;
                if (payloadData.length > 0) {
                    long dataSeq = s.nextSeq;
                    // The int cast makes the comparison wrap-safe: seqNum 5 against nextSeq
                    // 0xFFFFFFFE gives diff 7.
                    int diff = (int) (seqNum - dataSeq);
                    if (diff == 0) {
                        s.nextSeq = (s.nextSeq + payloadData.length) & 0xFFFFFFFFL;
                        ackToSend = s.nextSeq;
                        // While not flushing, the chunk is queued on pending, at most 64 chunks,
                        // instead of being sent below; while flushing it is sent straight to the
                        // socket.
                        if (!s.flushing) {
                            if (s.pending.size() < 64) s.pending.addLast(payloadData);
                            payloadData = null;
                        }
                    } else if (diff < 0) {
                        // Retransmission overlapping acknowledged data: nextSeq 1000, seq 990, 30
                        // bytes gives overlap 10, 20 new bytes kept and nextSeq 1020.
                        int overlap = -diff;
                        if (overlap < payloadData.length) {
                            payloadData = Arrays.copyOfRange(payloadData, overlap, payloadData.length);
                            s.nextSeq = (s.nextSeq + payloadData.length) & 0xFFFFFFFFL;
                            ackToSend = s.nextSeq;
                            if (!s.flushing) {
                                if (s.pending.size() < 64) s.pending.addLast(payloadData);
                                payloadData = null;
                            }
                        } else {
                            // Entirely old data is dropped and re-acknowledged.
                            payloadData = null;
                            ackToSend = s.nextSeq;
                        }
                    } else {
                        // A segment beyond nextSeq is not buffered; acknowledging nextSeq asks the
                        // client to resend the gap.
                        ackToSend = s.nextSeq;
                        payloadData = null;
                    }
                } else {
                    payloadData = null;
                }
                if (finFlag) {
                    // A FIN consumes one sequence number on each side; the session is marked
                    // finished and answered with FIN+ACK below.
                    s.nextSeq = (s.nextSeq + 1) & 0xFFFFFFFFL;
                    seqToSend = s.localSeq;
                    s.localSeq = (s.localSeq + 1) & 0xFFFFFFFFL;
                    ackToSend = s.nextSeq;
                    s.finished = true;
                }
            }
            // Sunucuya payload gonder
            if (payloadData != null) {
                WebSocket ws = s.socket;
                if (ws != null) {
                    ws.send(ByteString.of(payloadData));
                    VpnStats.addTxBytes(payloadData.length);
                }
            }
            // seqToSend is only set by a FIN, so this branch sends 0x11 (FIN|ACK) and closes the
            // stream.
            if (seqToSend != null && ackToSend != null) {
                // Istemciden FIN geldi — FIN+ACK yolla, oturumu kapat
                s.sendPacket(seqToSend, ackToSend, 0x11, EMPTY);
                s.close();
            } else if (ackToSend != null) {
                long seq;
                // localSeq is read under the lock because other threads may advance it.
                synchronized (s.lock) { seq = s.localSeq; }
                s.sendPacket(seq, ackToSend, 0x10, EMPTY);
            }
        }
    }

    // Basarili DNS yanitini sorgu anahtariyla onbellege al
    public void cacheDnsResponse(byte[] query, byte[] response) throws IOException {
        // Only responses with a full 12-byte header and response code 0, the low four bits of byte
        // 3, are cached.
        if (response.length < 12) return;
        int flags = response[3] & 0xFF;
        if ((flags & 0x0F) != 0) return; // error response, cache etme
        String key = dnsCacheKey(query);
        if (key == null) return;

        if (dnsCache.size() > DNS_CACHE_MAX) dnsCache.clear();

        // Stored as a private copy, since cache hits copy the template before patching it.
        byte[] copy = Arrays.copyOf(response, response.length);
        dnsCache.put(key, new CachedDnsEntry(copy, System.currentTimeMillis() + DNS_CACHE_TTL_MS));
    }

    // DNS sorgusunun ID disindaki kismi — hash key icin
    public static String dnsCacheKey(byte[] dns) throws IOException {
        // Returns null when there is nothing past the 12-byte header; otherwise the key is the
        // comma-joined hex of every byte from offset 4, so identical questions with different
        // transaction IDs share an entry.
        if (dns.length <= 12) return null;
        byte[] nameBytes = Arrays.copyOfRange(dns, 4, dns.length); // TXID ve flags atlandi
        return ArraysKt.joinToString(nameBytes, ",", "", "", -1, "...", (Function1<Byte, CharSequence>) (v) -> Integer.toHexString(v & 0xFF));
    }

    // Sorgu bolumundeki ilk alan adini noktali bicimde okur
    public static String parseQueryDomain(byte[] dns) {
        // Reads labels from offset 12 until a zero length, a compression pointer or 64 labels; a
        // label running past the end gives null, as does a blank result.
        if (dns.length <= 13) return null;
        StringBuilder name = new StringBuilder();
        int offset = 12;
        int labels = 0;
        while (offset < dns.length) {
            if (labels >= 64) break;
            int labelLen = dns[offset] & 0xFF;
            // Bitis ya da sikistirma isaretcisi
            if (labelLen == 0 || (dns[offset] & 0xC0) == 0xC0) break;
            offset++;
            int end = offset + labelLen;
            if (end > dns.length) return null;
            if (name.length() > 0) name.append('.');
            for (int i = 0; i < labelLen; i++) {
                name.append((char) (dns[offset + i] & 0xFF));
            }
            offset = end;
            labels++;
        }
        String result = name.toString();
        return !StringsKt.isBlank(result) ? result : null;
    }

    // Alan adini atlayip sonraki konumu dondurur; tasma halinde dns.length + 1
    public static int skipDomainName(byte[] dns, int offset) {
        int labels = 0;
        while (offset < dns.length) {
            if (labels >= 64) break;
            int labelLen = dns[offset] & 0xFF;
            // Returns the position after the zero terminator, or after the two-byte pointer that
            // ends a compressed name.
            if (labelLen == 0) return offset + 1;
            if ((dns[offset] & 0xC0) == 0xC0) return offset + 2; // sikistirma isaretcisi
            offset += labelLen + 1;
            labels++;
        }
        // Running past the end or reaching 64 labels returns dns.length + 1, so every caller's
        // bounds check fails.
        return dns.length + 1;
    }

    // DNS yaniti taranir; A kayitlarinin IP'leri verilen host adina eslenir.
    public void recordDnsAnswers(byte[] dns, String host) {
        if (dns.length < 12) return;
        // Question and answer counts are big-endian 16-bit values at bytes 4-5 and 6-7.
        int qdCount = ((dns[4] & 0xFF) << 8) | (dns[5] & 0xFF);
        int anCount = ((dns[6] & 0xFF) << 8) | (dns[7] & 0xFF);
        int offset = 12;
        for (int i = 0; i < qdCount; i++) {
            offset = skipDomainName(dns, offset);
            offset += 4; // qtype(2) + qclass(2)
            // Each question entry is its name plus 4 bytes; overrunning the buffer stops the scan.
            if (offset > dns.length) return;
        }
        // Bounded by clearing the whole map once it passes 1024 entries.
        if (ipToHost.size() > 1024) ipToHost.clear();
        for (int i = 0; i < anCount; i++) {
            offset = skipDomainName(dns, offset);
            // Each resource record has a fixed 10-byte part after its name: type, class, TTL and
            // data length.
            if (offset + 10 > dns.length) return;
            int rtype = ((dns[offset] & 0xFF) << 8) | (dns[offset + 1] & 0xFF);
            // class(2) + ttl(4) atlanir
            int rdlen = ((dns[offset + 8] & 0xFF) << 8) | (dns[offset + 9] & 0xFF);
            offset += 10;
            if (offset + rdlen > dns.length) return;
            // Only type 1 records with 4-byte data are used, assembled big-endian.
            if (rtype == 1 && rdlen == 4) { // A record
                int address = ((dns[offset] & 0xFF) << 24) | ((dns[offset + 1] & 0xFF) << 16)
                    | ((dns[offset + 2] & 0xFF) << 8) | (dns[offset + 3] & 0xFF);
                // Every A address maps to host, whatever owner name the record carries.
                ipToHost.put(address, host);
            }
            offset += rdlen;
        }
    }

    /**
     * Does nothing once stopped; IOExceptions are swallowed and the packet is lost.
     */
    public void writeToTun(byte[] packet) {
        if (!running.get()) return;
        // Serializes whole-packet writes so packets from concurrent callers never interleave on
        // the descriptor.
        synchronized (writeLock) {
            try {
                if (tunOutput != null) tunOutput.write(packet);
                if (tunOutput != null) tunOutput.flush();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Shared zero-length payload for pure control segments.
     */
    public static final byte[] EMPTY = new byte[0];
}
