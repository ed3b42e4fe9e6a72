package app.tunnel2;

import app.misc.CompatUtils;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Ref;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Answers one DNS query from the TUN interface through the relay: the query goes over a /tunnel
 * WebSocket to the queried resolver as DNS over TCP (LanSessionListener mode 1), and the answer is
 * cached, mapped to host names and written back as a UDP packet from the resolver.
 */
public final class TunnelQueryTask implements Runnable {

    public final TunnelRelay relay;
    public final int srcIp;
    public final int srcPort;
    public final int dstIp;
    public final int dstPort;
    public final byte[] query;

    public TunnelQueryTask(TunnelRelay relay, int srcIp, int srcPort, int dstIp, int dstPort, byte[] query) {
        this.relay = relay;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.query = query;
    }

    @Override
    public final void run() {
        String domain = TunnelRelay.parseQueryDomain(query);
        if (domain != null) VpnStats.recordDnsQuery(domain);
        String url = relay.baseUrl + "/tunnel?host=" + CompatUtils.formatIpAddress(dstIp) + "&port=" + dstPort;
        Request.Builder rb = new Request.Builder();
        rb.url(url);
        rb.header("Authorization", "Bearer ".concat(relay.authToken));
        Ref.ObjectRef<byte[]> answer = new Ref.ObjectRef<>();
        CountDownLatch latch = new CountDownLatch(1);
        WebSocket ws = relay.httpClient.newWebSocket(rb.build(),
                new LanSessionListener(query, new ByteArrayOutputStream(), answer, latch, 1));
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                ws.cancel();
                return;
            }
        } catch (InterruptedException e) {
            ws.cancel();
            return;
        }
        byte[] response = answer.element;
        if (response == null || !relay.running.get()) return;
        try {
            relay.cacheDnsResponse(query, response);
        } catch (Exception ignored) {
        }
        if (domain != null) relay.recordDnsAnswers(response, domain);
        relay.writeToTun(CompatUtils.buildUdpPacket(dstIp, dstPort, srcIp, srcPort, response));
    }
}
