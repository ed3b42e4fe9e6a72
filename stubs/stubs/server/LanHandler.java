/*
 * Stand-in for the relay's virtual LAN rooms (/lan?room=&name=&game=[&pass=]): each WebSocket joins
 * a room, gets an address in 10.66.0.0/24 ("welcome" with yourIp and the peers), and every change
 * of the room is sent to all members ("peers"). Binary frames are IPv4 packets routed on their
 * destination: to the member holding that address, or, for broadcast and multicast, to all other
 * members. "ping" (t, rttMs) is answered with "pong"; "announce_host"/"stop_host" set the room's
 * host; a message naming targetIp (peer_ping/peer_pong) is passed to that member. The first member
 * sets the room password; a wrong one is refused with close code 4003.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanHandler implements StandInServer.Handler {

    static final class Member {
        WebSocket socket;
        String ip;
        String name;
        long rttMs;
    }

    static final class Room {
        final String code;
        final String password;
        String game;
        final List<Member> members = new ArrayList<>();
        Member host;
        int hostPort;
        String hostNote = "";
        long broadcastPackets;

        Room(String code, String password, String game) {
            this.code = code;
            this.password = password;
            this.game = game;
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    public LanHandler(StandInServer server) {
    }

    @Override
    public MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String code = param(url, "room");
        String name = param(url, "name");
        String game = param(url, "game");
        String pass = param(url, "pass");
        if (code.isEmpty()) {
            return StandInServer.json(400, "{\"error\":\"room\"}");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            Room room;
            Member self;

            @Override
            public void onOpen(WebSocket ws, Response response) {
                try {
                    join(ws);
                } catch (Exception e) {
                    ws.close(1011, String.valueOf(e.getMessage()));
                }
            }

            private void join(WebSocket ws) throws Exception {
                Room r = rooms.computeIfAbsent(code, c -> new Room(c, pass, game.isEmpty() ? "custom" : game));
                synchronized (r) {
                    if (!r.password.equals(pass)) {
                        ws.close(4003, "Oda şifresi hatalı.");
                        return;
                    }
                    String ip = freeAddress(r);
                    if (ip == null) {
                        ws.close(4004, "Oda dolu.");
                        return;
                    }
                    Member m = new Member();
                    m.socket = ws;
                    m.ip = ip;
                    m.name = name.isEmpty() ? "Cihaz" : name;
                    r.members.add(m);
                    room = r;
                    self = m;
                    ws.send(roomState(r, m).put("type", "welcome").put("yourIp", ip).put("room", r.code).toString());
                    sendPeers(r, m);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    command(ws, text);
                } catch (Exception ignored) {
                    // a message the room cannot act on is dropped
                }
            }

            private void command(WebSocket ws, String text) throws Exception {
                Room r = room;
                if (r == null) {
                    return;
                }
                JSONObject msg;
                try {
                    msg = new JSONObject(text);
                } catch (Exception e) {
                    return;
                }
                synchronized (r) {
                    switch (msg.optString("type")) {
                        case "ping":
                            self.rttMs = msg.optLong("rttMs", self.rttMs);
                            ws.send(new JSONObject().put("type", "pong").put("t", msg.optLong("t", 0L)).toString());
                            break;
                        case "announce_host":
                            r.host = self;
                            r.game = msg.optString("game", r.game);
                            r.hostPort = msg.optInt("port", 0);
                            r.hostNote = msg.optString("note", "");
                            sendPeers(r, null);
                            break;
                        case "stop_host":
                            if (r.host == self) {
                                r.host = null;
                                r.hostPort = 0;
                                r.hostNote = "";
                                sendPeers(r, null);
                            }
                            break;
                        default:
                            Member target = byIp(r, msg.optString("targetIp"));
                            if (target != null && target != self) {
                                msg.put("fromIp", self.ip);
                                target.socket.send(msg.toString());
                            }
                            break;
                    }
                }
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                Room r = room;
                if (r == null || bytes.size() < 20 || (bytes.getByte(0) & 0xF0) != 0x40) {
                    return;
                }
                int a = bytes.getByte(16) & 0xFF;
                int b = bytes.getByte(17) & 0xFF;
                int c = bytes.getByte(18) & 0xFF;
                int d = bytes.getByte(19) & 0xFF;
                String dest = a + "." + b + "." + c + "." + d;
                boolean toAll = (a >= 224 && a <= 239) || dest.equals("255.255.255.255") || dest.equals("10.66.0.255");
                List<Member> to = new ArrayList<>();
                synchronized (r) {
                    if (toAll) {
                        r.broadcastPackets++;
                        for (Member m : r.members) {
                            if (m != self) to.add(m);
                        }
                    } else {
                        Member m = byIp(r, dest);
                        if (m != null && m != self) to.add(m);
                    }
                }
                for (Member m : to) {
                    m.socket.send(bytes);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                leave();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                leave();
            }

            private void leave() {
                try {
                    leaveRoom();
                } catch (Exception ignored) {
                    // the member is gone either way
                }
            }

            private void leaveRoom() throws Exception {
                Room r = room;
                if (r == null) {
                    return;
                }
                room = null;
                synchronized (r) {
                    r.members.remove(self);
                    if (r.host == self) {
                        r.host = null;
                        r.hostPort = 0;
                        r.hostNote = "";
                    }
                    if (r.members.isEmpty()) {
                        rooms.remove(r.code, r);
                    } else {
                        sendPeers(r, null);
                    }
                }
            }
        });
    }

    /** The lowest free address 10.66.0.2 .. 10.66.0.254. */
    static String freeAddress(Room r) {
        for (int i = 2; i < 255; i++) {
            String ip = "10.66.0." + i;
            if (byIp(r, ip) == null) return ip;
        }
        return null;
    }

    static Member byIp(Room r, String ip) {
        for (Member m : r.members) {
            if (m.ip.equals(ip)) return m;
        }
        return null;
    }

    /** "peers" to every member but skip (each sees itself marked "you"). */
    static void sendPeers(Room r, Member skip) throws Exception {
        for (Member m : r.members) {
            if (m != skip) m.socket.send(roomState(r, m).put("type", "peers").toString());
        }
    }

    static JSONObject roomState(Room r, Member viewer) throws Exception {
        JSONArray peers = new JSONArray();
        for (Member m : r.members) {
            peers.put(new JSONObject().put("ip", m.ip).put("name", m.name).put("you", m == viewer)
                    .put("isHost", m == r.host).put("rttMs", m.rttMs));
        }
        Member host = r.host;
        return new JSONObject().put("game", r.game).put("peers", peers)
                .put("hostIp", host != null ? host.ip : "").put("hostName", host != null ? host.name : "")
                .put("hostPort", r.hostPort).put("hostNote", r.hostNote).put("broadcastPackets", r.broadcastPackets);
    }

    static String param(HttpUrl url, String name) {
        String v = url != null ? url.queryParameter(name) : null;
        return v == null ? "" : v.trim();
    }
}
