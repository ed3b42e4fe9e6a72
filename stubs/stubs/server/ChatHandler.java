/*
 * Stand-in for the relay's chat rooms (/chat?room=&name=[&pass=]): a member gets "welcome" (room,
 * selfId, selfName, hasPassword, peers, the last 100 messages as history), every join and leave
 * sends "peers" to the room, {"type":"message","text":...} is stored and sent to the whole room as
 * {"type":"message","message":{id,senderId,senderName,text,ts}}, and {"type":"typing","active":..}
 * goes to the others with the sender's name. The first member sets the room password; a wrong one
 * is refused with close code 4003.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatHandler implements StandInServer.Handler {

    static final class Member {
        WebSocket socket;
        String id;
        String name;
    }

    static final class Room {
        final String code;
        final String password;
        final List<Member> members = new ArrayList<>();
        final List<JSONObject> history = new ArrayList<>();

        Room(String code, String password) {
            this.code = code;
            this.password = password;
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public ChatHandler(StandInServer server) {
    }

    @Override
    public MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String code = LanHandler.param(url, "room");
        String name = LanHandler.param(url, "name");
        String pass = LanHandler.param(url, "pass");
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
                Room r = rooms.computeIfAbsent(code, c -> new Room(c, pass));
                synchronized (r) {
                    if (!r.password.equals(pass)) {
                        ws.close(4003, "Oda şifresi hatalı.");
                        return;
                    }
                    Member m = new Member();
                    m.socket = ws;
                    m.id = "u" + ids.incrementAndGet();
                    m.name = name.isEmpty() ? "Android" : name;
                    r.members.add(m);
                    room = r;
                    self = m;
                    JSONArray history = new JSONArray();
                    for (JSONObject h : r.history) history.put(h);
                    ws.send(new JSONObject().put("type", "welcome").put("room", r.code).put("selfId", m.id)
                            .put("selfName", m.name).put("hasPassword", !r.password.isEmpty())
                            .put("peers", peers(r)).put("history", history).toString());
                    sendAll(r, new JSONObject().put("type", "peers").put("peers", peers(r)).toString(), m);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    command(text);
                } catch (Exception ignored) {
                    // a message the room cannot act on is dropped
                }
            }

            private void command(String text) throws Exception {
                Room r = room;
                if (r == null) {
                    return;
                }
                JSONObject msg = new JSONObject(text);
                synchronized (r) {
                    switch (msg.optString("type")) {
                        case "message": {
                            String body = msg.optString("text");
                            if (body.trim().isEmpty()) return;
                            JSONObject m = new JSONObject().put("id", "m" + ids.incrementAndGet()).put("senderId", self.id)
                                    .put("senderName", self.name).put("text", body).put("ts", System.currentTimeMillis());
                            r.history.add(m);
                            while (r.history.size() > 100) r.history.remove(0);
                            sendAll(r, new JSONObject().put("type", "message").put("message", m).toString(), null);
                            break;
                        }
                        case "typing":
                            sendAll(r, new JSONObject().put("type", "typing").put("senderName", self.name)
                                    .put("active", msg.optBoolean("active", false)).toString(), self);
                            break;
                        default:
                            break;
                    }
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
                Room r = room;
                if (r == null) {
                    return;
                }
                room = null;
                synchronized (r) {
                    r.members.remove(self);
                    if (r.members.isEmpty()) {
                        rooms.remove(r.code, r);
                        return;
                    }
                    try {
                        sendAll(r, new JSONObject().put("type", "peers").put("peers", peers(r)).toString(), null);
                    } catch (Exception ignored) {
                        // the member is gone either way
                    }
                }
            }
        });
    }

    static JSONArray peers(Room r) throws Exception {
        JSONArray peers = new JSONArray();
        for (Member m : r.members) {
            peers.put(new JSONObject().put("id", m.id).put("name", m.name));
        }
        return peers;
    }

    static void sendAll(Room r, String text, Member skip) {
        for (Member m : r.members) {
            if (m != skip) m.socket.send(text);
        }
    }
}
