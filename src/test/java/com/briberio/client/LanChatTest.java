package com.briberio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.tunnel2.ChatSocketListener;
import app.tunnel2.ChatState;
import app.tunnel2.LanPeerInfo;
import app.tunnel2.LanSessionListener;
import app.tunnel2.LanStateStore;
import app.tunnel2.LanUiState;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.device.TunBuilderShadow;
import stubs.device.TunDeviceStandIn;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunBuilderShadow.class)
public class LanChatTest {
    private StandInServer server;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Every service built by join(), kept so tearDown can destroy them all.
     */
    private final java.util.List<ServiceController<LanVpnService>> services = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("k").start(0);
    }

    @After
    public void tearDown() {
        for (ServiceController<LanVpnService> s : services) s.destroy();
        // ChatState is static, so the room is left here to keep one test's chat session out of the
        // next.
        ChatState.leaveRoom(true);
        TunDeviceStandIn.close();
        // Shuts down OkHttp's dispatcher threads once the tests that used the client are done.
        client.dispatcher().executorService().shutdown();
        server.shutdown();
    }

    private LanVpnService join(String room, String name, String password) {
        // The WebSocket base comes from the server's HTTP URL with "http" replaced by "ws", so an
        // https URL becomes wss.
        Intent intent = new Intent("com.briberio.client.LAN_START").putExtra("ws_base", server.url().replace("http", "ws"))
                .putExtra("room", room).putExtra("device_name", name).putExtra("password", password).putExtra("game", "minecraft");
        ServiceController<LanVpnService> c = Robolectric.buildService(LanVpnService.class, intent).create().startCommand(0, 1);
        services.add(c);
        return c.get();
    }

    private static LanUiState lan() {
        return (LanUiState) LanStateStore.state.getValue();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, 100 times, for at most 5 s, then asserts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** A raw member of the stand-in's rooms: collects what the relay sends it. */
    private WebSocket member(String path, BlockingQueue<String> inbox) {
        return client.newWebSocket(new Request.Builder().url(server.url() + path).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                inbox.add(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // A close from the relay lands in the same queue as its messages, recorded as
                // "closed" plus the code.
                inbox.add("closed " + code);
            }
        });
    }

    private static byte[] ipv4(int fromLast, int toLast) {
        // A 28-byte IPv4 packet with a UDP header and no payload: version and header length 0x45,
        // total length 28 and protocol 17, from 10.66.0.fromLast to 10.66.0.toLast, with checksums
        // left at zero.
        byte[] p = new byte[28];
        p[0] = 0x45;
        p[3] = 28;
        p[9] = 17;
        p[12] = 10; p[13] = 66; p[15] = (byte) fromLast;
        p[16] = 10; p[17] = 66; p[19] = (byte) toLast;
        // A nonzero last byte, so the bytes that arrive at the other device are not all zeros.
        p[27] = 42;
        return p;
    }

    @Test
    public void packetFromOneMembersInterfaceArrivesAtTheOthers() throws Exception {
        DatagramChannel a = TunDeviceStandIn.open();
        DatagramChannel b = TunDeviceStandIn.open();
        // Each member's interface comes up before its "connected" state, with its own address.
        join("oyun", "A", "");
        // The first member of the room is given 10.66.0.2.
        await(() -> "10.66.0.2".equals(lan().yourIp) && "connected".equals(lan().status));
        join("oyun", "B", "");
        await(() -> "10.66.0.3".equals(lan().yourIp) && lan().peers.size() == 2 && "connected".equals(lan().status));
        byte[] packet = ipv4(2, 3);
        a.write(ByteBuffer.wrap(packet));
        b.configureBlocking(false);
        ByteBuffer got = ByteBuffer.allocate(32767);
        // Polls B's device every 50 ms for up to 10 s until a read returns bytes.
        for (int i = 0; i < 200 && b.read(got) <= 0; i++) Thread.sleep(50);
        assertArrayEquals(packet, Arrays.copyOf(got.array(), got.position()));
    }

    @Test
    public void hostAnnounceReachesTheOtherMember() throws Exception {
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        member("/lan?room=HOST&name=Diger&game=minecraft", inbox);
        // The relay greets each raw member with a welcome frame before anything else.
        assertTrue(inbox.poll(10, TimeUnit.SECONDS).contains("welcome"));
        TunDeviceStandIn.open();
        // The room code "host" joins the same room as HOST above, since codes are uppercased.
        LanVpnService service = join("host", "Sunucu", "");
        await(() -> "connected".equals(lan().status));
        // Sent to the running service as a second command, with start id 2.
        service.onStartCommand(new Intent("com.briberio.client.LAN_ANNOUNCE_HOST").putExtra("game", "minecraft")
                .putExtra("host_port", 25565).putExtra("host_note", "survival"), 0, 2);
        JSONObject seen;
        do {
            seen = new JSONObject(inbox.poll(10, TimeUnit.SECONDS));
        } while (seen.optString("hostIp").isEmpty());
        // The announced address is the one the service was given in the room.
        assertEquals(lan().yourIp, seen.getString("hostIp"));
        assertEquals("Sunucu", seen.getString("hostName"));
        assertEquals(25565, seen.getInt("hostPort"));
        assertEquals("survival", seen.getString("hostNote"));
    }

    @Test
    public void twoChatMembersExchangeAMessage() throws Exception {
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        WebSocket other = member("/chat?room=SOHBET&name=Ayse", inbox);
        assertTrue(inbox.poll(10, TimeUnit.SECONDS).contains("welcome"));
        // The socket is set while holding ChatState.lock.
        synchronized (ChatState.lock) {
            ChatState.socket = client.newWebSocket(new Request.Builder().url(server.url() + "/chat?room=SOHBET&name=Ali").build(),
                    new ChatSocketListener("SOHBET", 0, "Ali"));
        }
        // The snapshot is a JSON string, so the state is found by searching its text.
        await(() -> ((String) ChatState.snapshot.getValue()).contains("\"connected\""));
        other.send("{\"type\":\"message\",\"text\":\"selam\"}");
        await(() -> ((String) ChatState.snapshot.getValue()).contains("selam"));
        ChatState.socket.send("{\"type\":\"message\",\"text\":\"merhaba\"}");
        String got;
        do {
            got = inbox.poll(10, TimeUnit.SECONDS);
        } while (!got.contains("merhaba"));
        // The sent frame had only a text; the name comes from the socket's name parameter.
        assertEquals("Ali", new JSONObject(got).getJSONObject("message").getString("senderName"));
    }

    @Test
    public void wrongRoomPasswordEndsInError() throws Exception {
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        // The room's first member sets the password with the pass parameter.
        member("/lan?room=GIZLI&name=Sahip&game=custom&pass=dogru", inbox);
        assertTrue(inbox.poll(10, TimeUnit.SECONDS).contains("welcome"));
        join("gizli", "Misafir", "yanlis");
        await(() -> "error".equals(lan().status));
        assertEquals("Oda şifresi hatalı.", lan().message);
    }

    @Test
    public void roomCodeIsCleanedAndShortCodesRejected() throws Exception {
        join(" ab c!d ", "A", "");
        // Spaces and other non-letter characters are dropped and the rest uppercased: " ab c!d "
        // gives "ABCD".
        assertEquals("ABCD", lan().room);
        // The service's join request reaches the server with the cleaned code.
        assertTrue(server.server.takeRequest(10, TimeUnit.SECONDS).getPath().startsWith("/lan?room=ABCD&name=A&game=minecraft"));
        // " x! " cleans to "X", one character, which is below the 2-character minimum.
        join(" x! ", "A", "");
        assertEquals("error", lan().status);
        assertEquals("Oda kodu en az 2 karakter olmalı.", lan().message);
    }

    @Test
    public void closeFromAnOlderSocketKeepsTheNewerSession() {
        // Built with no intent, so no session starts; the test sets the socket and the running
        // flag itself.
        LanVpnService service = Robolectric.buildService(LanVpnService.class).create().get();
        WebSocket older = client.newWebSocket(new Request.Builder().url(server.url() + "/x").build(), new WebSocketListener() { });
        WebSocket newer = client.newWebSocket(new Request.Builder().url(server.url() + "/y").build(), new WebSocketListener() { });
        service.webSocket = newer;
        service.running.set(true);
        LanSessionListener listener = new LanSessionListener(service, "ODA", "custom", "A", 0);
        // Puts the state into "connected" so the test can check whether each close moves it to
        // error.
        LanStateStore.state.setValue(LanUiState.copy(lan(), "connected", "aktif", null, null, null, null, null, null, 0, null, 0L, 0L, 0L, 0L, null, 32764));
        // A close from a socket other than service.webSocket leaves the state and the running flag
        // as they were.
        listener.onClosing(older, 4001, "eski");
        assertEquals("connected", lan().status);
        assertTrue(service.running.get());
        // A close from the current socket ends the session as an error, with the close reason as
        // the message.
        listener.onClosing(newer, 4001, "yeni");
        assertEquals("error", lan().status);
        assertEquals("yeni", lan().message);
    }

    @Test
    public void lanStateJson() throws Exception {
        LanUiState s = LanUiState.of("connected", "m", "ODA", "minecraft", "A", "10.66.0.2", "10.66.0.3", "B", 25565, "not",
                4L, 12L, 100L, 200L, java.util.Arrays.asList(new LanPeerInfo("10.66.0.3", "B", false, true, 9L, 9L)));
        // The assertions check field names and values for the address, host port and byte counts,
        // and the single peer's name and host flag.
        JSONObject j = LanStateStore.toJson(s);
        assertEquals("10.66.0.2", j.getString("yourIp"));
        assertEquals(25565, j.getInt("hostPort"));
        assertEquals(100L, j.getLong("bytesSent"));
        assertEquals(200L, j.getLong("bytesReceived"));
        JSONObject peer = j.getJSONArray("peers").getJSONObject(0);
        assertTrue(peer.getBoolean("isHost"));
        assertEquals("B", peer.getString("name"));
    }
}
