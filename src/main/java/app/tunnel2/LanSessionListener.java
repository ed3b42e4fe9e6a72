/*
 * Binary and text frames are routed by mode. In mode 0, a text "welcome" frame builds the VPN
 * interface, starts the reader thread and starts a periodic task on a fresh scheduler. Binary
 * frames are then written into that interface as IP packets, and "peers", "pong" and "peer_ping"
 * frames update the shared LAN state or answer peers. Closing or failure ends the service. In mode
 * 1, onOpen sends the length-prefixed query and binary onMessage accumulates the reply until it is
 * complete, then stores the answer and counts down the latch. onClosed and onFailure also count
 * down the latch, so the waiting caller is released even when no answer arrives.
 */
package app.tunnel2;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.briberio.client.LanVpnService;

import app.tasks.ReaderTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * One listener type serves two roles chosen by mode. In mode 0 it drives a LAN session: owner is
 * the LanVpnService, buffer is the room name, and gameOrAnswer and deviceOrLatch are passed on as strings. In
 * other modes it runs one length-prefixed DNS exchange: owner is the query bytes, buffer collects
 * reply bytes, gameOrAnswer receives the answer and deviceOrLatch releases the waiting caller.
 */
public final class LanSessionListener extends WebSocketListener {
    /**
     * 0 selects the LAN session and 1 the DNS exchange. Any other value behaves like 1 in
     * onFailure and in binary onMessage, but sends nothing on open and ignores close.
     */
    public final int mode;
    public final Object owner;
    public final Object buffer;
    public final Serializable gameOrAnswer;
    public final Object deviceOrLatch;

    public LanSessionListener(Object owner, Object buffer, Serializable gameOrAnswer, Object deviceOrLatch, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.buffer = buffer;
        this.gameOrAnswer = gameOrAnswer;
        this.deviceOrLatch = deviceOrLatch;
    }

    @Override
    public void onClosed(WebSocket ws, int code, String reason) {
        // A close also releases the DNS caller when no complete reply was seen; in that case the
        // answer reference keeps whatever it held before.
        switch (this.mode) {
            case 1:
                CountDownLatch countDownLatch = (CountDownLatch) this.deviceOrLatch;
                countDownLatch.countDown();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
        switch (this.mode) {
            case 0:
                String message = reason;
                if (StringsKt.isBlank(message)) {
                    message = "Sanal LAN bağlantısı sonlandı.";
                }
                // Codes from 4000 up, the application-defined range in the WebSocket protocol, are
                // passed as fatal. For example, 4003 gives fatal true and 1001 gives false.
                boolean fatal = code >= 4000;
                LanVpnService vpnService = (LanVpnService) this.owner;
                // A close from an older socket must not end the session that replaced it.
                if (vpnService.webSocket != ws) {
                    break;
                }
                vpnService.disconnect(message, fatal);
                vpnService.stopSelf();
                break;
        }
    }

    @Override
    public final void onFailure(WebSocket ws, Throwable t, Response response) {
        switch (this.mode) {
            case 0:
                LanVpnService vpnService = (LanVpnService) this.owner;
                // Failures that arrive after running is cleared are ignored; otherwise every
                // failure ends the session as fatal, with the exception message or a fallback text
                // appended.
                if (vpnService.running.get()) {
                    String cause = t.getMessage();
                    if (cause == null) {
                        cause = "Ağ hatası";
                    }
                    vpnService.disconnect("Sanal LAN bağlantısı koptu: ".concat(cause), true);
                    vpnService.stopSelf();
                }
                break;
            default:
                // In the DNS role, a failure wakes the waiting caller without setting an answer.
                CountDownLatch countDownLatch = (CountDownLatch) this.deviceOrLatch;
                countDownLatch.countDown();
                break;
        }
    }

    @Override
    public final void onMessage(WebSocket ws, ByteString bytes) {
        switch (this.mode) {
            case 0:
                LanVpnService vpnService = (LanVpnService) this.owner;
                if (vpnService.running.get()) {
                    byte[] packet = bytes.toByteArray();
                    // Frames shorter than 20 bytes, the minimum IPv4 header size, are discarded;
                    // longer frames are written whole to the interface as single packets.
                    if (packet.length >= 20) {
                        vpnService.txBytes.addAndGet(packet.length);
                        // Writes go through the service lock so they do not interleave with other
                        // holders of that lock. Errors are swallowed, so one failed packet does
                        // not end the session.
                        synchronized (vpnService.lock) {
                            try {
                                FileOutputStream fileOutputStream = vpnService.outputStream;
                                if (fileOutputStream != null) {
                                    fileOutputStream.write(packet);
                                }
                                OutputStream outputStream = vpnService.outputStream;
                                if (outputStream != null) {
                                    outputStream.flush();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            default:
                byte[] data = bytes.toByteArray();
                VpnStats.addRxBytes(data.length);
                ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.buffer;
                Ref.ObjectRef resultRef = (Ref.ObjectRef) this.gameOrAnswer;
                CountDownLatch countDownLatch = (CountDownLatch) this.deviceOrLatch;
                // A reply may be split across frames, so every frame is appended under the
                // buffer's monitor and the whole buffer is re-examined each time.
                synchronized (byteArrayOutputStream) {
                    byteArrayOutputStream.write(data, 0, data.length);
                    byte[] buffered = byteArrayOutputStream.toByteArray();
                    // The reply starts with a two-byte big-endian length; wait until it is complete.
                    if (buffered.length >= 2) {
                        // Example: leading bytes 1 and 44 give 1*256+44 = 300, so the reply is
                        // complete once 302 bytes are buffered. Bytes beyond length+2 are ignored.
                        int length = ((buffered[0] & 255) << 8) | (buffered[1] & 255);
                        if (buffered.length >= length + 2) {
                            resultRef.element = ArraysKt.copyOfRange(buffered, 2, length + 2);
                            countDownLatch.countDown();
                            // Closing here later triggers onClosed, which counts the latch down
                            // once more.
                            ws.close(1000, "DNS done");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        switch (this.mode) {
            case 0: {
                LanVpnService vpnService = (LanVpnService) this.owner;
                if (vpnService.running.get()) {
                    Object parsed = null;
                    // A parse failure is turned into a Result failure instead of being thrown, so
                    // malformed text frames are ignored silently.
                    try {
                        parsed = new JSONObject(text);
                    } catch (Throwable th) {
                        parsed = ResultKt.createFailure(th);
                    }
                    JSONObject message = (JSONObject) (!(parsed instanceof Result.Failure) ? parsed : null);
                    if (message != null) {
                        String type = message.optString("type");
                        if (type != null) {
                            String roomName = (String) this.buffer;
                            // Each case constant is the hashCode of the string that its case then
                            // compares with equals; the equals check guards against hash
                            // collisions.
                            switch (type.hashCode()) {
                                case -2137762257:
                                    if (type.equals("peer_ping")) {
                                        // A peer ping is answered by echoing its id and timestamp
                                        // t back to fromIp. Pings without fromIp are ignored, and
                                        // a failed send is swallowed.
                                        String fromIp = message.optString("fromIp", "");
                                        Intrinsics.checkNotNull(fromIp);
                                        if (!StringsKt.isBlank(fromIp)) {
                                            try {
                                            String reply = new JSONObject().put("type", "peer_pong").put("targetIp", fromIp).put("id", message.optString("id", "")).put("t", message.optLong("t", 0L)).toString();
                                            Intrinsics.checkNotNullExpressionValue(reply, "toString(...)");
                                            try {
                                                ws.send(reply);
                                                break;
                                            } catch (Throwable th2) {
                                                ResultKt.createFailure(th2);
                                                break;
                                            }
                                            } catch (JSONException e) {
                                                throw new IllegalStateException(e);
                                            }
                                        }
                                    }
                                    break;
                                case 3446776:
                                    if (type.equals("pong")) {
                                        // getAndSet(0) consumes the pending send time, so a
                                        // duplicate pong does not measure again, and a pong with
                                        // no ping outstanding is ignored.
                                        long pingSentAt = vpnService.pingSentAt.getAndSet(0L);
                                        if (pingSentAt > 0) {
                                            // Round-trip time of the last ping.
                                            long latency = RangesKt.coerceAtLeast(SystemClock.elapsedRealtime() - pingSentAt, 1L);
                                            // Example: a ping sent at 10000 ms and answered at
                                            // 10042 ms stores 42. A pong in the same millisecond
                                            // stores 1, not 0.
                                            vpnService.rttMs.set(latency);
                                            MutableStateFlow stateRef;
                                            Object currentValue;
                                            LanUiState current;
                                            // Optimistic update: the current state is read, a copy
                                            // carrying the latency and both byte counters is
                                            // built, and the step is retried if another thread
                                            // replaced the state in the meantime, so concurrent
                                            // updates are not lost.
                                            do {
                                                stateRef = LanStateStore.state;
                                                currentValue = stateRef.getValue();
                                                current = (LanUiState) currentValue;
                                                Intrinsics.checkNotNullParameter(current, "it");
                                            } while (!stateRef.compareAndSet(currentValue, LanUiState.copy(current, null, null, null, null, null, null, null, null, 0, null, 0L, latency, vpnService.rxBytes.get(), vpnService.txBytes.get(), null, 18431)));
                                        }
                                    }
                                    break;
                                case 106543953:
                                    if (type.equals("peers")) {
                                        // The peer list is replaced through the state store. The
                                        // notification is refreshed only when the stored state
                                        // already holds a non-blank own IP.
                                        List peers = LanVpnService.parsePeers(vpnService, message.optJSONArray("peers"));
                                        LanStateStore.update(new PeerListUpdate(message, vpnService, peers));
                                        String ownIp = ((LanUiState) LanStateStore.state.getValue()).yourIp;
                                        if (!StringsKt.isBlank(ownIp)) {
                                            LanVpnService.updateNotification(vpnService, "Oda: " + roomName + " · IP: " + ownIp + " (" + peers.size() + " cihaz)");
                                        }
                                        break;
                                    }
                                    break;
                                case 1233099618:
                                    if (type.equals("welcome")) {
                                        String yourIp = message.optString("yourIp");
                                        List welcomePeers = LanVpnService.parsePeers(vpnService, message.optJSONArray("peers"));
                                        Intrinsics.checkNotNull(yourIp);
                                        // Without an address the interface cannot be built, so a
                                        // blank yourIp ends the session as fatal.
                                        if (StringsKt.isBlank(yourIp)) {
                                            vpnService.disconnect("Sunucu geçersiz LAN IP adresi döndürdü.", true);
                                            vpnService.stopSelf();
                                            break;
                                        }
                                        VpnService.Builder baseBuilder = vpnService.new Builder().setSession("sampleco LAN").setMtu(1400).addAddress(yourIp, 24).addRoute("10.66.0.0", 24).addRoute("224.0.2.60", 32);
                                        Intrinsics.checkNotNullExpressionValue(baseBuilder, "addRoute(...)");
                                        try {
                                            // The limited-broadcast route is added on its own and
                                            // any error from it is ignored, so a rejection still
                                            // leaves the rest of the configuration in place.
                                            baseBuilder.addRoute("255.255.255.255", 32);
                                        } catch (Throwable th3) {
                                            ResultKt.createFailure(th3);
                                        }
                                        try {
                                            // Excluding this app's own package keeps its WebSocket
                                            // traffic out of the interface that the socket feeds.
                                            baseBuilder.addDisallowedApplication(vpnService.getPackageName());
                                        } catch (Exception e) {
                                        }
                                        // establish returns null when the VPN permission has not
                                        // been granted, and that case ends the session.
                                        ParcelFileDescriptor descriptor = baseBuilder.establish();
                                        if (descriptor == null) {
                                            vpnService.disconnect("Sanal LAN arayüzü oluşturulamadı. VPN iznini onaylayın.", true);
                                            vpnService.stopSelf();
                                            break;
                                        } else {
                                            // A repeated welcome replaces the interface, so the
                                            // previous reader is stopped and its descriptor closed.
                                            Thread previousReader = vpnService.workerThread;
                                            if (previousReader != null) previousReader.interrupt();
                                            try {
                                                if (vpnService.vpnInterface != null) vpnService.vpnInterface.close();
                                            } catch (Exception e) {
                                            }
                                            // Binary frames read outputStream under the lock, so
                                            // from here on they write into the new interface.
                                            vpnService.vpnInterface = descriptor;
                                            vpnService.outputStream = new FileOutputStream(descriptor.getFileDescriptor());
                                            FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
                                            WebSocket pingSender = ws;
                                            // The reader thread receives the interface input
                                            // stream and the current WebSocket. It is a daemon, so
                                            // it does not keep the process alive.
                                            Thread thread = new Thread(new ReaderTask(vpnService, fileInputStream, pingSender, 1), "sampleco-lan-reader");
                                            thread.setDaemon(true);
                                            thread.start();
                                            vpnService.workerThread = thread;
                                            // In this role, gameOrAnswer and deviceOrLatch are the
                                            // game and device strings passed on to the connected
                                            // state.
                                            LanStateStore.update(new ConnectedUpdate(yourIp, roomName, message, (String) this.gameOrAnswer, (String) this.deviceOrLatch, welcomePeers));
                                            LanVpnService.updateNotification(vpnService, "Oda: " + roomName + " · IP: " + yourIp + " (" + welcomePeers.size() + " cihaz)");
                                            // Any scheduler from an earlier welcome is shut down
                                            // before a new one is created, so repeated welcomes do
                                            // not stack periodic tasks.
                                            ExecutorService executorService = vpnService.scheduler;
                                            if (executorService != null) {
                                                executorService.shutdownNow();
                                            }
                                            ScheduledExecutorService newScheduler = Executors.newSingleThreadScheduledExecutor();
                                            vpnService.scheduler = newScheduler;
                                            // The task runs 1 second after the welcome and then
                                            // every 4 seconds, holding the same WebSocket.
                                            newScheduler.scheduleAtFixedRate(new app.tunnel.TunnelTask(vpnService, 3, pingSender), 1L, 4L, TimeUnit.SECONDS);
                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
        switch (this.mode) {
            case 1:
                byte[] data = (byte[]) this.owner;
                int length = data.length;
                // Prefix the query with its two-byte big-endian length.
                byte[] out = new byte[length + 2];
                // The query must be at most 65535 bytes, because higher bits are dropped. Example:
                // 300 bytes gives prefix bytes 1 and 44.
                out[0] = (byte) ((length >>> 8) & 255);
                out[1] = (byte) (length & 255);
                System.arraycopy(data, 0, out, 2, length);
                ByteString frame = ByteString.of(out, 0, out.length);
                ws.send(frame);
                int sentBytes = out.length;
                // The two prefix bytes are counted in the sent total.
                VpnStats.addTxBytes(sentBytes);
                break;
            default:
                break;
        }
    }
}
