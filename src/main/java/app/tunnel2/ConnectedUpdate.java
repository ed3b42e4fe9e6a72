/*
 * A state transform, run through LanStateStore.update, that moves the UI state to "connected".
 * Room, game fallback, device name, own IP and peer list come from the constructor. Host details
 * and the broadcast packet count come from the JSON reply.
 */
package app.tunnel2;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectedUpdate implements Function1 {

    public final String ip, room, defaultGame, deviceName;
    public final JSONObject json;
    public final Object peers;

    public ConnectedUpdate(String ip, String room, JSONObject json, String defaultGame,
                           String deviceName, java.util.List peers) {
        this.ip = ip; this.room = room; this.json = json;
        this.defaultGame = defaultGame; this.deviceName = deviceName; this.peers = peers;
    }

    @Override
    public Object invoke(Object o) {
        // This is the current state supplied by the update loop. The loop can retry, so this may
        // run more than once; it only reads captured fields and has no side effects.
        LanUiState u = (LanUiState) o;
        Intrinsics.checkNotNullParameter(u, "it");
        String msg = "Sanal LAN aktif — IP: ".concat(ip);
        // A missing "game" key falls back to defaultGame. The host strings fall back to "" and
        // hostPort to 0, so a sparse reply clears earlier host details instead of keeping them.
        String game = json.optString("game", defaultGame);
        Intrinsics.checkNotNullExpressionValue(game, "optString(...)");
        String hostIp = json.optString("hostIp", "");
        Intrinsics.checkNotNullExpressionValue(hostIp, "optString(...)");
        String hostName = json.optString("hostName", "");
        Intrinsics.checkNotNullExpressionValue(hostName, "optString(...)");
        int hostPort = json.optInt("hostPort", 0);
        String hostNote = json.optString("hostNote", "");
        Intrinsics.checkNotNullExpressionValue(hostNote, "optString(...)");
        // This defaults to 0, not to the current count. The three zeros passed after it are never
        // used, because the mask keeps rttMs and both byte counters from u.
        long broadcastPackets = json.optLong("broadcastPackets", 0);
        // 14336: rttMs ve bayt sayaçları mevcut durumdan korunur, diğer alanlar bağlantı bilgisiyle değişir.
        return LanUiState.copy(u, "connected", msg, room,
                game, deviceName, ip, hostIp, hostName, hostPort, hostNote,
                broadcastPackets, 0, 0, 0, (List) peers, 14336);
    }
}
