/*
 * Measures how quickly a game target's port 443 can be reached and reports four attempts as JSON.
 * The path is either a local SOCKS5 proxy or a direct TCP connect. call runs the attempts in
 * sequence with a 60 ms pause between them. Each attempt yields a millisecond sample, or nothing
 * when it fails or times out. Successful samples feed the average, minimum, maximum and jitter,
 * and failed attempts count toward the loss percentage.
 */
package app.tunnel2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/** Game server latency probe: connection survival + jitter + avg/min/max over 4 samples. */
public final class LatencyProbeTask implements Callable {
    public final JsBridge owner;
    public final GameTarget game;
    public final boolean viaTunnel;

    public LatencyProbeTask(boolean viaTunnel, JsBridge jsBridge, GameTarget gameTarget, CoroutineScope coroutineScope) {
        this.viaTunnel = viaTunnel;
        this.owner = jsBridge;
        this.game = gameTarget;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws JSONException {
        Long sample;
        ArrayList<Long> samples = new ArrayList<>();
        // Runs exactly four attempts. Any failure leaves sample null, so only successes reach the
        // list, and the loss figure below relies on this fixed count of four.
        for (int i = 0; i < 4; i++) {
            if (this.viaTunnel) {
                final String host = this.game.host;
                sample = null;
                try {
                    Socket socksSocket = new Socket();
                    try {
                        socksSocket.setTcpNoDelay(true);
                        // The connect gives up after 0.5 s and each read after 1.5 s, so a stalled
                        // proxy ends the attempt with an exception instead of blocking.
                        socksSocket.setSoTimeout(1500);
                        socksSocket.connect(new InetSocketAddress("127.0.0.1", 10808), 500);
                        OutputStream out = socksSocket.getOutputStream();
                        InputStream in = socksSocket.getInputStream();

                        // This is the SOCKS5 greeting: version 5, one method offered, method 0 (no
                        // authentication). The proxy must answer 5, 0 or the attempt is dropped.
                        out.write(new byte[]{5, 1, 0});
                        out.flush();
                        byte[] methodReply = new byte[2];
                        Intrinsics.checkNotNull(in);
                        int methodReplyRead = 0;
                        // read may return fewer bytes than requested, so this loops until both
                        // reply bytes arrive or the stream returns zero or end-of-stream.
                        while (methodReplyRead < 2) {
                            int n = in.read(methodReply, methodReplyRead, 2 - methodReplyRead);
                            if (n <= 0) break;
                            methodReplyRead += n;
                        }
                        if (methodReplyRead < 2 || methodReply[0] != 5 || methodReply[1] != 0) {
                            CloseableKt.closeFinally(socksSocket, (Throwable) null);
                        } else {
                            List parts = StringsKt.split(host, new char[]{'.'}, false, 0);
                            byte[] req = null;
                            // SOCKS5 CONNECT to an IPv4 address, port 443
                            if (parts.size() == 4) {
                                boolean allOctets = true;
                                if (!parts.isEmpty()) {
                                    Iterator it = parts.iterator();
                                    while (it.hasNext()) {
                                        Integer value = StringsKt.toIntOrNull((String) it.next());
                                        if (value == null || !(0 <= value.intValue() && value.intValue() < 256)) {
                                            allOctets = false;
                                            break;
                                        }
                                    }
                                }
                                if (allOctets) {
                                    // Address type 1 is followed by the four octet bytes. The last
                                    // two bytes, 1 and -69 (0xBB), encode port 443 big-endian:
                                    // 1*256 + 187 = 443.
                                    req = new byte[]{5, 1, 0, 1, (byte) Integer.parseInt((String) parts.get(0)), (byte) Integer.parseInt((String) parts.get(1)), (byte) Integer.parseInt((String) parts.get(2)), (byte) Integer.parseInt((String) parts.get(3)), 1, -69};
                                }
                            }
                            // SOCKS5 CONNECT to a domain name, port 443
                            if (req == null) {
                                byte[] dom = host.getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(dom, "getBytes(...)");
                                // The domain form carries its length in a single byte, so a name
                                // longer than 255 UTF-8 bytes cannot be sent and the attempt
                                // yields no sample.
                                if (dom.length > 255) {
                                    req = null;
                                } else {
                                    // The layout is version, command, reserved, type 3, length,
                                    // the name bytes, then the two port bytes. That is 7 bytes
                                    // beyond the name, e.g. 20 bytes for a 13-byte host.
                                    byte[] domainRequest = new byte[dom.length + 7];
                                    domainRequest[0] = 5;
                                    domainRequest[1] = 1;
                                    domainRequest[2] = 0;
                                    domainRequest[3] = 3;
                                    domainRequest[4] = (byte) dom.length;
                                    System.arraycopy(dom, 0, domainRequest, 5, dom.length);
                                    domainRequest[dom.length + 5] = 1;
                                    domainRequest[dom.length + 6] = -69;
                                    req = domainRequest;
                                }
                            }
                            if (req == null) {
                                CloseableKt.closeFinally(socksSocket, (Throwable) null);
                            } else {
                                // The clock starts only here, so the sample covers the CONNECT
                                // round trip through the proxy and excludes the local greeting
                                // exchange.
                                long start = System.nanoTime();
                                out.write(req);
                                out.flush();
                                byte[] reply = new byte[4];
                                int replyRead = 0;
                                // Only the first four reply bytes are read. A second byte of 0
                                // means the proxy reports success, and the rest of the reply is
                                // left unread before the socket closes.
                                while (replyRead < 4) {
                                    int n = in.read(reply, replyRead, 4 - replyRead);
                                    if (n <= 0) break;
                                    replyRead += n;
                                }
                                if (replyRead < 4 || reply[0] != 5 || reply[1] != 0) {
                                    CloseableKt.closeFinally(socksSocket, (Throwable) null);
                                } else {
                                    // Elapsed nanoseconds become whole milliseconds, raised to at
                                    // least 1 so a very fast reply still counts as a sample; e.g.
                                    // 400 microseconds gives 1.
                                    Long elapsedMs = Long.valueOf(RangesKt.coerceAtLeast((System.nanoTime() - start) / 1000000, 1L));
                                    CloseableKt.closeFinally(socksSocket, (Throwable) null);
                                    sample = elapsedMs;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Closes the socket with the original exception attached, then rethrows
                        // it. For an Exception, the outer catch then records the attempt as
                        // failed.
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(socksSocket, th);
                            throw th2;
                        }
                    }
                } catch (Exception ignored) {
                    sample = null;
                }
            } else {
                final String host = this.game.host;
                // Timing starts before the InetSocketAddress is built. Host name resolution is
                // therefore included along with the TCP connect, which may itself wait up to 1.5
                // s.
                long connectStart = System.nanoTime();
                sample = null;
                try {
                    Socket directSocket = new Socket();
                    try {
                        directSocket.setTcpNoDelay(true);
                        directSocket.connect(new InetSocketAddress(host, 443), 1500);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(directSocket, th);
                            throw th2;
                        }
                    }
                    CloseableKt.closeFinally(directSocket, (Throwable) null);
                    sample = RangesKt.coerceAtLeast((System.nanoTime() - connectStart) / 1000000, 1L);
                } catch (Exception e) {
                    sample = null;
                }
            }
            if (sample != null) {
                samples.add(sample);
            }
            // There is no pause after the fourth attempt, so one run adds three 60 ms sleeps to
            // the probe time.
            if (i < 3) {
                try {
                    Thread.sleep(60L);
                } catch (Throwable th3) {
                    ResultKt.createFailure(th3);
                }
            }
        }
        // Integer arithmetic over four attempts gives steps of 25. For example, 3 successes give
        // (4-3)*100/4 = 25, and zero successes give 100.
        int lossPercent = ((4 - samples.size()) * 100) / 4;
        Integer avg = null;
        if (!samples.isEmpty()) {
            double total = 0.0d;
            int sampleCount = 0;
            // Takes the mean of the samples and rounds it with Math.rint, which rounds halves to
            // even. For example, samples 40, 50 and 45 total 135 over 3, giving 45.
            for (Number number : samples) {
                total += number.longValue();
                sampleCount++;
                if (sampleCount < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
            avg = Integer.valueOf((int) Math.rint(sampleCount == 0 ? Double.NaN : total / sampleCount));
        }
        // The minimum and maximum are narrowed to int for the report, and both stay null when
        // every attempt failed.
        Long minSample = (Long) CollectionsKt.minOrNull(samples);
        Integer min = minSample != null ? Integer.valueOf((int) minSample.longValue()) : null;
        Iterator iterator = samples.iterator();
        Comparable maxSample;
        if (!iterator.hasNext()) {
            maxSample = null;
        } else {
            maxSample = (Comparable) iterator.next();
            while (iterator.hasNext()) {
                Comparable next = (Comparable) iterator.next();
                if (maxSample.compareTo(next) < 0) {
                    maxSample = next;
                }
            }
        }
        Long maxNumber = (Long) maxSample;
        Integer max = maxNumber != null ? Integer.valueOf((int) maxNumber.longValue()) : null;
        Integer jitter;
        // Jitter is the mean absolute change between consecutive samples, in attempt order. For
        // 40, 50, 45 the gaps are 10 and 5, and 15 / 2 = 7.5, which rint rounds to 8. One sample
        // gives 0, and none gives null.
        if (samples.isEmpty()) {
            jitter = null;
        } else if (samples.size() == 1) {
            jitter = 0;
        } else {
            int n = samples.size();
            long gapSum = 0;
            for (int idx = 1; idx < n; idx++) {
                gapSum += Math.abs(((Number) samples.get(idx)).longValue() - ((Number) samples.get(idx - 1)).longValue());
            }
            jitter = Integer.valueOf((int) Math.rint((double) gapSum / (samples.size() - 1)));
        }
        // The report echoes the target and the path used. Metrics that are missing because no
        // attempt succeeded are written as JSON null rather than left out, and lossPercent is
        // always present.
        JSONObject report = new JSONObject();
        report.put("id", this.game.id);
        report.put("name", this.game.name);
        report.put("region", this.game.region);
        report.put("host", this.game.host);
        report.put("port", 443);
        report.put("viaTunnel", this.viaTunnel);
        report.put("avgMs", avg != null ? avg : JSONObject.NULL);
        report.put("minMs", min != null ? min : JSONObject.NULL);
        report.put("maxMs", max != null ? max : JSONObject.NULL);
        report.put("jitterMs", jitter != null ? jitter : JSONObject.NULL);
        report.put("lossPercent", lossPercent);
        return report;
    }
}
