package app.tunnel2;

import android.os.Build;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state of the chat room connection, published as JSON snapshots.
 */
public abstract class ChatState {
    public static q1.r_2 client;
    public static D1.g_2 socket;
    public static boolean hasPassword;
    public static final k1.d snapshot;
    public static final A.a_2 snapshotUpdater;
    public static final Object lock;
    public static String status;
    public static String statusMessage;
    public static String roomCode;
    public static String selfId;
    public static String selfName;
    public static JSONArray peers;
    public static final ArrayList messages;
    public static final LinkedHashSet typingUsers;

    public static void publishState() {
        try {
            JSONArray arrayMessages = new JSONArray();
            for (JSONObject message : (ArrayList<JSONObject>) ChatState.messages) {
                arrayMessages.put(message);
            }

            JSONArray arrayTypingUsers = new JSONArray();
            for (String typingUser : (LinkedHashSet<String>) ChatState.typingUsers) {
                arrayTypingUsers.put(typingUser);
            }

            JSONObject snapshotObject = new JSONObject();
            snapshotObject.put("status", ChatState.status);
            snapshotObject.put("message", ChatState.statusMessage);
            snapshotObject.put("room", ChatState.roomCode);
            snapshotObject.put("selfId", ChatState.selfId);
            snapshotObject.put("selfName", ChatState.selfName);
            snapshotObject.put("hasPassword", ChatState.hasPassword);
            snapshotObject.put("peers", ChatState.peers);
            snapshotObject.put("messages", arrayMessages);
            snapshotObject.put("typingUsers", arrayTypingUsers);

            snapshot.e(snapshotObject.toString());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static void leaveRoom(boolean silent) {
        D1.g_2 oldSocket;
        q1.r_2 oldClient;

        synchronized (lock) {
            oldSocket = socket;
            oldClient = client;
            socket = null;
            client = null;

            if (!silent) {
                status = "disconnected";
                statusMessage = "Sohbet odasından ayrıldınız.";
                selfId = "";
                peers = new JSONArray();
                messages.clear();
                typingUsers.clear();
                publishState();
            }
        }

        if (oldSocket != null) {
            try {
                oldSocket.c("leave", 1000);
            } catch (Throwable throwable) {
                y1.d.o(throwable);
            }
        }

        if (oldClient != null) {
            try {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) oldClient.a.c();
                executor.shutdown();
            } catch (Throwable throwable) {
                y1.d.o(throwable);
            }

            try {
                oldClient.b.e();
            } catch (Throwable throwable) {
                y1.d.o(throwable);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            String model = Build.MODEL;
            JSONObject initialState = new JSONObject()
                    .put("status", "disconnected")
                    .put("message", "Bir oda kodu girerek engelsiz sohbet odasına katılın.")
                    .put("room", "")
                    .put("selfId", "")
                    .put("selfName", h1.k_2.Z(model) ? "Android" : model)
                    .put("hasPassword", false)
                    .put("peers", new JSONArray())
                    .put("messages", new JSONArray())
                    .put("typingUsers", new JSONArray());

            String jsonString = initialState.toString();

            k1.d stateHolder = new k1.d(jsonString);
            A.a_2 flow = new A.a_2(24, stateHolder);

            snapshot = stateHolder;
            snapshotUpdater = flow;
            lock = new Object();
            status = "disconnected";
            statusMessage = "Bir oda kodu girerek engelsiz sohbet odasına katılın.";
            roomCode = "";
            selfId = "";
            selfName = h1.k_2.Z(model) ? "Android" : model;
            peers = new JSONArray();
            messages = new ArrayList();
            typingUsers = new LinkedHashSet();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
}
