/*
 * Keeps the chat room's state as static fields guarded by lock and mirrors them into a
 * MutableStateFlow of JSON strings. Writers change the fields while holding lock and then call
 * publishState, which serializes every field into one JSON object; readers observe
 * readOnlySnapshot. The static initializer seeds the flow and the fields with the same
 * disconnected defaults, using the device model as the default name. leaveRoom detaches the socket
 * and client under the lock and tears them down outside it.
 */
package app.tunnel2;

import android.os.Build;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

/**
 * Shared state of the chat room connection, published as JSON snapshots.
 */
public abstract class ChatState {
    public static OkHttpClient client;
    /**
     * Null when no room is joined. The listener compares socket identity against this field to
     * drop callbacks from old sockets.
     */
    public static WebSocket socket;
    public static boolean hasPassword;
    /**
     * As a StateFlow, it emits only when the new JSON string differs from the current one.
     */
    public static final MutableStateFlow snapshot;
    public static final StateFlow readOnlySnapshot;
    public static final Object lock;
    public static String status;
    public static String statusMessage;
    public static String roomCode;
    public static String selfId;
    public static String selfName;
    public static JSONArray peers;
    /**
     * Holds JSONObject messages in arrival order.
     */
    public static final ArrayList messages;
    /**
     * Keeps typing names in insertion order, with no duplicates.
     */
    public static final LinkedHashSet typingUsers;

    /**
     * Iterates the shared collections without locking on its own, so it must be called with lock
     * held, as every caller shown does.
     */
    public static void publishState() {
        try {
            // Copies messages and typing users into fresh arrays on each call.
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

            snapshot.setValue(snapshotObject.toString());
        } catch (Throwable throwable) {
            // A checked JSONException from put is rethrown without being wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * With silent true only the connection is torn down: the fields stay as they are and nothing
     * is published.
     */
    public static void leaveRoom(boolean silent) {
        WebSocket oldSocket;
        OkHttpClient oldClient;

        // Clearing socket under the lock makes any later callback from the old socket fail the
        // identity check.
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

        // Closing happens outside the lock, and any failure is swallowed.
        if (oldSocket != null) {
            try {
                oldSocket.close(1000, "leave");
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
        }

        if (oldClient != null) {
            try {
                // Shutting down the dispatcher's executor and evicting the pool releases the old
                // client's threads and connections.
                ExecutorService executor = oldClient.dispatcher().executorService();
                executor.shutdown();
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }

            try {
                oldClient.connectionPool().evictAll();
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }

    static {
        try {
            // A blank model name falls back to "Android", both in the seed JSON and in selfName.
            String model = Build.MODEL;
            JSONObject initialState = new JSONObject()
                    .put("status", "disconnected")
                    .put("message", "Bir oda kodu girerek engelsiz sohbet odasına katılın.")
                    .put("room", "")
                    .put("selfId", "")
                    .put("selfName", StringsKt.isBlank(model) ? "Android" : model)
                    .put("hasPassword", false)
                    .put("peers", new JSONArray())
                    .put("messages", new JSONArray())
                    .put("typingUsers", new JSONArray());

            String jsonString = initialState.toString();

            // The flow starts with the same values the fields are set to below, so the first
            // snapshot agrees with state.
            MutableStateFlow stateHolder = StateFlowKt.MutableStateFlow(jsonString);
            StateFlow flow = FlowKt.asStateFlow(stateHolder);

            snapshot = stateHolder;
            readOnlySnapshot = flow;
            lock = new Object();
            status = "disconnected";
            statusMessage = "Bir oda kodu girerek engelsiz sohbet odasına katılın.";
            roomCode = "";
            selfId = "";
            selfName = StringsKt.isBlank(model) ? "Android" : model;
            peers = new JSONArray();
            messages = new ArrayList();
            typingUsers = new LinkedHashSet();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
}
