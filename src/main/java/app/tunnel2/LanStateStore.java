/*
 * A process-wide holder of the single LAN UI state, kept in a Kotlin MutableStateFlow. Writers
 * pass a transform such as ConnectedUpdate or PeerListUpdate to update, which applies it
 * atomically against the current value. Readers collect readOnlyState or turn a snapshot into JSON
 * with toJson, which mirrors the LanUiState and LanPeerInfo fields key by key.
 */
package app.tunnel2;

import java.util.Collections;
import kotlin.jvm.functions.Function1;

import android.os.Build;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlinx.coroutines.flow.FlowKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.flow.StateFlow;

public abstract class LanStateStore {

    /**
     * The initial state is "disconnected" with game "minecraft", empty addresses and host note,
     * port and counters at 0, and an empty peer list. The device name is Build.MODEL, or "Android"
     * when the model string is blank.
     */
    public static final MutableStateFlow state = StateFlowKt.MutableStateFlow(new LanUiState(
            "disconnected",
            "Bir oyun se\u00e7ip oda kodu girerek sanal LAN lobisine kat\u0131l\u0131n.",
            "", "minecraft",
            StringsKt.isBlank(Build.MODEL) ? "Android" : Build.MODEL,
            "", "", "", 0, "",
            0L, 0L, 0L, 0L,
            Collections.EMPTY_LIST
    ));

    /**
     * A read-only view of the same flow, so collectors can observe it but cannot assign a value.
     */
    public static final StateFlow readOnlyState = FlowKt.asStateFlow(state);

    public static JSONObject toJson(LanUiState s) {
        try {
            Intrinsics.checkNotNullParameter(s, "s");
            JSONArray peers = new JSONArray();
            // This assumes every element of peers is a LanPeerInfo. The cast is unchecked, so
            // another element type fails with ClassCastException inside this loop.
            for (LanPeerInfo p : (List<LanPeerInfo>) s.peers) {
                peers.put(new JSONObject()
                        .put("ip", p.ip)
                        .put("name", p.name)
                        .put("you", p.you)
                        .put("isHost", p.isHost)
                        .put("rttMs", p.rttMs)
                        .put("peerPingMs", p.peerPingMs));
            }
            return new JSONObject()
                    .put("status", s.status)
                    .put("message", s.message)
                    .put("room", s.room)
                    .put("game", s.game)
                    .put("deviceName", s.deviceName)
                    .put("yourIp", s.yourIp)
                    .put("hostIp", s.hostIp)
                    .put("hostName", s.hostName)
                    .put("hostPort", (int) s.hostPort)
                    .put("hostNote", s.hostNote)
                    .put("broadcastPackets", s.broadcastPackets)
                    .put("rttMs", s.rttMs)
                    .put("bytesSent", s.bytesSent)
                    .put("bytesReceived", s.bytesReceived)
                    .put("peers", peers);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Loops until compareAndSet succeeds. If another thread replaced the value between getValue
     * and compareAndSet, transform runs again on the newer value. A transform may therefore be
     * invoked several times for one update and must not have side effects.
     */
    public static void update(Function1 transform) {
        MutableStateFlow holder = state;
        while (true) {
            Object expect = holder.getValue();
            Object updated = transform.invoke(expect);
            if (holder.compareAndSet(expect, updated)) break;
        }
    }

    // İstisnayı sarmadan, bildirilmemiş olarak yeniden fırlatır.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
