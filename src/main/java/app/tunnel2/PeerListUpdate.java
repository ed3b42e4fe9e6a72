/*
 * A state transform, run through LanStateStore.update, that refreshes host details, peer list,
 * broadcast count and traffic counters from a peer-list JSON message. It keeps the connection
 * status and identity fields from the current state.
 */
package app.tunnel2;

import com.briberio.client.LanVpnService;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PeerListUpdate implements Function1 {

    public final LanVpnService service;
    public final JSONObject json;
    public final Object peers;

    public PeerListUpdate(JSONObject json, LanVpnService service, java.util.List peers) {
        this.json = json; this.service = service; this.peers = peers;
    }

    @Override
    public Object invoke(Object o) {
        LanUiState u = (LanUiState) o;
        Intrinsics.checkNotNullParameter(u, "it");
        // game falls back to the current game and broadcastPackets to the current count, while the
        // host fields fall back to "" or 0.
        String game = json.optString("game", u.game);
        Intrinsics.checkNotNullExpressionValue(game, "optString(...)");
        String hostIp = json.optString("hostIp", "");
        Intrinsics.checkNotNullExpressionValue(hostIp, "optString(...)");
        String hostName = json.optString("hostName", "");
        Intrinsics.checkNotNullExpressionValue(hostName, "optString(...)");
        int hostPort = json.optInt("hostPort", 0);
        String hostNote = json.optString("hostNote", "");
        Intrinsics.checkNotNullExpressionValue(hostNote, "optString(...)");
        // The byte counters are read from the service each time the transform runs, so a
        // compare-and-set retry picks up fresh values.
        long broadcastPackets = json.optLong("broadcastPackets", u.broadcastPackets);
        // 2103: durum, mesaj, oda, cihaz adı, IP ve rttMs mevcut durumdan korunur.
        return LanUiState.copy(u, null, null, null, game,
                null, null, hostIp, hostName, hostPort, hostNote,
                broadcastPackets, 0, service.rxBytes.get(), service.txBytes.get(), (List) peers, 2103);
    }
}
