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
    public final JsBridge $owner;
    public final GameTarget $target;
    public final boolean $viaTunnel;

    public LatencyProbeTask(boolean viaTunnel, JsBridge jsBridge, GameTarget gameTarget, CoroutineScope coroutineScope) {
        this.$viaTunnel = viaTunnel;
        this.$owner = jsBridge;
        this.$target = gameTarget;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws JSONException {
        Long sample;
        ArrayList<Long> samples = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            if (this.$viaTunnel) {
                final String target = this.$target.host;
                JsBridge $this$probeThroughTunnel = this.$owner;
                $this$probeThroughTunnel.getClass();
                sample = null;
                try {
                    Socket s = new Socket();
                    try {
                        s.setTcpNoDelay(true);
                        s.setSoTimeout(1500);
                        s.connect(new InetSocketAddress("127.0.0.1", 10808), 500);
                        OutputStream out = s.getOutputStream();
                        InputStream in = s.getInputStream();

                        out.write(new byte[]{5, 1, 0});
                        out.flush();
                        byte[] tmp = new byte[2];
                        Intrinsics.checkNotNull(in);
                        int got = 0;
                        while (got < 2) {
                            int got2 = in.read(tmp, got, 2 - got);
                            if (got2 <= 0) break;
                            got += got2;
                        }
                        if (got < 2 || tmp[0] != 5 || tmp[1] != 0) {
                            CloseableKt.closeFinally(s, (Throwable) null);
                        } else {
                            List parts = StringsKt.split(target, new char[]{'.'}, false, 0);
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
                                    req = new byte[]{5, 1, 0, 1, (byte) Integer.parseInt((String) parts.get(0)), (byte) Integer.parseInt((String) parts.get(1)), (byte) Integer.parseInt((String) parts.get(2)), (byte) Integer.parseInt((String) parts.get(3)), 1, -69};
                                }
                            }
                            // SOCKS5 CONNECT to a domain name, port 443
                            if (req == null) {
                                byte[] dom = target.getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(dom, "getBytes(...)");
                                if (dom.length > 255) {
                                    req = null;
                                } else {
                                    byte[] req2 = new byte[dom.length + 7];
                                    req2[0] = 5;
                                    req2[1] = 1;
                                    req2[2] = 0;
                                    req2[3] = 3;
                                    req2[4] = (byte) dom.length;
                                    System.arraycopy(dom, 0, req2, 5, dom.length);
                                    req2[dom.length + 5] = 1;
                                    req2[dom.length + 6] = -69;
                                    req = req2;
                                }
                            }
                            if (req == null) {
                                CloseableKt.closeFinally(s, (Throwable) null);
                            } else {
                                long start = System.nanoTime();
                                out.write(req);
                                out.flush();
                                byte[] reply = new byte[4];
                                int got3 = 0;
                                while (got3 < 4) {
                                    int got4 = in.read(reply, got3, 4 - got3);
                                    if (got4 <= 0) break;
                                    got3 += got4;
                                }
                                if (got3 < 4 || reply[0] != 5 || reply[1] != 0) {
                                    CloseableKt.closeFinally(s, (Throwable) null);
                                } else {
                                    Long valueOf = Long.valueOf(RangesKt.coerceAtLeast((System.nanoTime() - start) / 1000000, 1L));
                                    CloseableKt.closeFinally(s, (Throwable) null);
                                    sample = valueOf;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(s, th);
                            throw th2;
                        }
                    }
                } catch (Exception ignored) {
                    sample = null;
                }
            } else {
                final String target2 = this.$target.host;
                JsBridge $this$probeMeasuredSocketConnect = this.$owner;
                $this$probeMeasuredSocketConnect.getClass();
                long start2 = System.nanoTime();
                sample = null;
                try {
                    Socket s2 = new Socket();
                    try {
                        s2.setTcpNoDelay(true);
                        s2.connect(new InetSocketAddress(target2, 443), 1500);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            CloseableKt.closeFinally(s2, th);
                            throw th2;
                        }
                    }
                    CloseableKt.closeFinally(s2, (Throwable) null);
                    sample = RangesKt.coerceAtLeast((System.nanoTime() - start2) / 1000000, 1L);
                } catch (Exception e) {
                    sample = null;
                }
            }
            if (sample != null) {
                samples.add(sample);
            }
            if (i < 3) {
                try {
                    Thread.sleep(60L);
                } catch (Throwable th3) {
                    ResultKt.createFailure(th3);
                }
            }
        }
        int lossPercent = ((4 - samples.size()) * 100) / 4;
        Integer avg = null;
        if (!samples.isEmpty()) {
            double d = 0.0d;
            int i2 = 0;
            for (Number number : samples) {
                d += number.longValue();
                i2++;
                if (i2 < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
            double sum = d;
            avg = Integer.valueOf((int) Math.rint(i2 == 0 ? Double.NaN : sum / i2));
        }
        Long minSample = (Long) CollectionsKt.minOrNull(samples);
        Integer min = minSample != null ? Integer.valueOf((int) minSample.longValue()) : null;
        Iterator it2 = samples.iterator();
        Comparable maxSample;
        if (!it2.hasNext()) {
            maxSample = null;
        } else {
            maxSample = (Comparable) it2.next();
            while (it2.hasNext()) {
                Comparable next = (Comparable) it2.next();
                if (maxSample.compareTo(next) < 0) {
                    maxSample = next;
                }
            }
        }
        Long maxNumber = (Long) maxSample;
        Integer max = maxNumber != null ? Integer.valueOf((int) maxNumber.longValue()) : null;
        Integer jitter;
        if (samples.isEmpty()) {
            jitter = null;
        } else if (samples.size() == 1) {
            jitter = 0;
        } else {
            int n = samples.size();
            long sum2 = 0;
            for (int idx = 1; idx < n; idx++) {
                sum2 += Math.abs(((Number) samples.get(idx)).longValue() - ((Number) samples.get(idx - 1)).longValue());
            }
            jitter = Integer.valueOf((int) Math.rint((double) sum2 / (samples.size() - 1)));
        }
        JSONObject obj = new JSONObject();
        obj.put("id", this.$target.id);
        obj.put("name", this.$target.name);
        obj.put("region", this.$target.region);
        obj.put("host", this.$target.host);
        obj.put("port", 443);
        obj.put("viaTunnel", this.$viaTunnel);
        obj.put("avgMs", avg != null ? avg : JSONObject.NULL);
        obj.put("minMs", min != null ? min : JSONObject.NULL);
        obj.put("maxMs", max != null ? max : JSONObject.NULL);
        obj.put("jitterMs", jitter != null ? jitter : JSONObject.NULL);
        obj.put("lossPercent", lossPercent);
        return obj;
    }
}
