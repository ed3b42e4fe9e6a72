/*
 * Runs a virtual LAN session as an Android VpnService that talks to a room server over an OkHttp
 * WebSocket. A start intent validates and normalizes the room code and device name, posts a
 * foreground notification, publishes a "connecting" state to LanStateStore and opens the socket,
 * handing further events to a LanSessionListener. Other intent actions reuse the open socket to
 * announce or stop hosting, or tear the session down. Every fresh start and every teardown path
 * goes through releaseResources, which closes the socket, client, worker thread, stream and tunnel
 * descriptor and nulls their fields. The notification is assembled directly on
 * Notification.Builder with one action that sends LAN_STOP back to this service.
 */
package com.briberio.client;

import androidx.core.app.NotificationCompat.Action;
import app.misc.CompatUtils;

import okhttp3.WebSocket;

import java.util.Collections;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

import okhttp3.Request;


import kotlin.text.StringsKt;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.tunnel2.LanPeerInfo;
import app.tunnel2.LanSessionListener;
import app.tunnel2.LanStateStore;
import app.tunnel2.LanUiState;


import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.ResultKt;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;

/**
 * Holds one session at a time in mutable public fields; onStartCommand fills them and
 * releaseResources empties them again.
 */
public final class LanVpnService extends VpnService {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Tunnel descriptor, closed and nulled last in releaseResources.
     */
    public ParcelFileDescriptor vpnInterface;
    /**
     * Closed under lock in releaseResources, so closing and nulling it happen as one step relative
     * to other code that synchronizes on lock.
     */
    public FileOutputStream outputStream;
    /**
     * Interrupted, not joined, during teardown.
     */
    public Thread workerThread;
    public OkHttpClient httpClient;
    public WebSocket webSocket;
    /**
     * Set true only after the counters are reset at start, and set false as the first step of
     * teardown.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final Object lock = new Object();
    /**
     * Shut down with shutdownNow during teardown, so queued tasks are dropped.
     */
    public ScheduledExecutorService scheduler;
    /**
     * Traffic and latency counters, all four reset to zero at the start of every session.
     */
    public final AtomicLong rxBytes = new AtomicLong(0);
    public final AtomicLong txBytes = new AtomicLong(0);
    public final AtomicLong pingSentAt = new AtomicLong(0);
    public final AtomicLong rttMs = new AtomicLong(0);

    public static final List parsePeers(LanVpnService service, JSONArray peers) {
        List result;
        if (peers == null) {
            result = Collections.EMPTY_LIST;
        } else {
            ArrayList<LanPeerInfo> list = new ArrayList<>(peers.length());
            int count = peers.length();
            for (int index = 0; index < count; index++) {
                JSONObject peer = peers.optJSONObject(index);
                if (peer != null) {
                    String ip = peer.optString("ip");
                    String name = peer.optString("name", "Cihaz");
                    boolean you = peer.optBoolean("you", false);
                    boolean isHost = peer.optBoolean("isHost", false);
                    long rttMs = peer.optLong("rttMs", 0L);
                    // peerPingMs falls back to rttMs when absent, so a peer that reports only
                    // rttMs shows the same value for both.
                    long peerPingMs = peer.optLong("peerPingMs", peer.optLong("rttMs", 0L));
                    list.add(new LanPeerInfo(ip, name, you, isHost, rttMs, peerPingMs));
                }
            }
            result = list;
        }
        return result;
    }

    /**
     * Reposts under id 2042, the same id used by startForeground, so the ongoing notification's
     * text is replaced rather than a second notification being added.
     */
    public static final void updateNotification(LanVpnService service, String text) {
        try {
            service.getSystemService(NotificationManager.class).notify(2042, service.buildNotification(text));
        } catch (SecurityException ignored) {
            // posting can be refused when the notification permission is missing
        }
    }

    /**
     * Dispatches on the intent action. A null intent or a missing action falls through to the
     * start path, as does LAN_START. Host and stop-host actions only send a message on the current
     * socket, and unknown actions return without touching the session.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.briberio.client.LAN_STOP":
                        disconnect("Sanal LAN bağlantısı kapatıldı.", false);
                        stopSelf();
                        return 2;
                    case "com.briberio.client.LAN_START":
                        break;
                    // Sends an announce_host message: a blank game becomes "custom", a missing
                    // port becomes 0 and a missing note becomes empty. Nothing is sent when no
                    // socket is open, and send failures are caught and discarded.
                    case "com.briberio.client.LAN_ANNOUNCE_HOST": {
                        String hostGame = intent.getStringExtra("game");
                        if (hostGame == null) {
                            hostGame = "";
                        }
                        String gameName = StringsKt.isBlank(hostGame) ? "custom" : hostGame;
                        int hostPort = intent.getIntExtra("host_port", 0);
                        String hostNote = intent.getStringExtra("host_note");
                        String announcement = new JSONObject().put("type", "announce_host").put("game", gameName).put("port", hostPort).put("note", hostNote != null ? hostNote : "").toString();
                        try {
                            WebSocket roomSocket = this.webSocket;
                            if (roomSocket != null) {
                                roomSocket.send(announcement);
                            }
                        } catch (Throwable error) {
                            ResultKt.createFailure(error);
                        }
                        return 2;
                    }
                    // Same pattern as the announce case, but with a bare stop_host message.
                    case "com.briberio.client.LAN_STOP_HOST": {
                        String stopMessage = new JSONObject().put("type", "stop_host").toString();
                        try {
                            WebSocket roomSocket = this.webSocket;
                            if (roomSocket != null) {
                                roomSocket.send(stopMessage);
                            }
                        } catch (Throwable error) {
                            ResultKt.createFailure(error);
                        }
                        return 2;
                    }
                    default:
                        return 2;
                }
            }
            // Every start extra defaults to an empty string when absent, so the checks below only
            // have to handle blank values.
            String wsBase = intent != null ? intent.getStringExtra("ws_base") : null;
            if (wsBase == null) {
                wsBase = "";
            }
            String room = intent != null ? intent.getStringExtra("room") : null;
            if (room == null) {
                room = "";
            }
            String deviceName = intent != null ? intent.getStringExtra("device_name") : null;
            if (deviceName == null) {
                deviceName = "";
            }
            String password = intent != null ? intent.getStringExtra("password") : null;
            if (password == null) {
                password = "";
            }
            String game = intent != null ? intent.getStringExtra("game") : null;
            if (game == null) {
                game = "";
            }
            if (StringsKt.isBlank(game)) {
                game = "custom";
            }
            // Tears down any previous session first, so a repeated start replaces the old socket
            // and client instead of leaving two connected.
            releaseResources();
            // Normalizes the room code: it is trimmed and uppercased with Locale.ROOT, only
            // letters, digits, '-' and '_' are kept, and the result is cut to 24 characters. For
            // example, " ab c-1! " becomes "ABC-1".
            String upperRoom = StringsKt.trim(room).toString().toUpperCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder();
            int roomLength = upperRoom.length();
            for (int index = 0; index < roomLength; index++) {
                char roomChar = upperRoom.charAt(index);
                if (Character.isLetterOrDigit(roomChar) || roomChar == '-' || roomChar == '_') {
                    sb.append(roomChar);
                }
            }
            String cleanedRoom = sb.toString();
            String roomCode = StringsKt.take(cleanedRoom, 24);
            // A code shorter than two characters after cleaning publishes an error state and
            // stops. No foreground notification or socket has been created yet at this point.
            if (roomCode.length() < 2) {
                MutableStateFlow stateHolder = LanStateStore.state;
                Object current;
                // Retries compareAndSet until the state it read has not been replaced by a
                // concurrent update, so no other writer's change is lost.
                do {
                    current = stateHolder.getValue();
                } while (!stateHolder.compareAndSet(current, LanUiState.copy((LanUiState) current, "error", "Oda kodu en az 2 karakter olmalı.", null, null, null, null, null, null, 0, null, 0L, 0L, 0L, 0L, null, 32764)));
                stopSelf();
                return 2;
            }
            // The device label falls back to Build.MODEL, then to "Android" if the model is blank,
            // and is cut to 24 characters.
            String displayName = StringsKt.trim(deviceName).toString();
            if (StringsKt.isBlank(displayName)) {
                String model = Build.MODEL;
                displayName = StringsKt.isBlank(model) ? "Android" : model;
            }
            String deviceLabel = StringsKt.take(displayName, 24);
            // The channel must exist before startForeground posts a notification to it; creating
            // an existing channel again does not add a new one.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("nova_lan_channel", "Nova Sanal LAN", 2));
            int sdkInt = Build.VERSION.SDK_INT;
            // API 34 and above require a foreground service type, so special-use is passed there
            // and 0 on older releases.
            startForeground(2042, buildNotification(roomCode.concat(" sanal LAN odasına bağlanılıyor...")), sdkInt >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
            // Counters are cleared before running is raised, so a new session never starts with
            // the previous session's traffic or RTT figures.
            this.rxBytes.set(0);
            this.txBytes.set(0);
            this.rttMs.set(0);
            this.pingSentAt.set(0);
            this.running.set(true);
            String gameId = StringsKt.trim(game).toString().toLowerCase(Locale.ROOT);
            if (StringsKt.isBlank(gameId)) {
                gameId = "custom";
            }
            // Replaces the whole state rather than copying it, so the peer list and stats from an
            // earlier session start out empty.
            MutableStateFlow connectingHolder = LanStateStore.state;
            Object current;
            do {
                current = connectingHolder.getValue();
            } while (!connectingHolder.compareAndSet(current, LanUiState.of("connecting", roomCode.concat(" odasına bağlanılıyor..."), roomCode, gameId, deviceLabel, "", "", "", 0, "", 0L, 0L, 0L, 0L, Collections.EMPTY_LIST)));
            // Each query value is URL-encoded as UTF-8, which turns a label such as "Pixel 7" into
            // "Pixel+7".
            String encodedRoom = URLEncoder.encode(roomCode, StandardCharsets.UTF_8.name());
            String encodedName = URLEncoder.encode(deviceLabel, StandardCharsets.UTF_8.name());
            String encodedGame = URLEncoder.encode(gameId, StandardCharsets.UTF_8.name());
            // The pass parameter is added only when the trimmed password is non-empty, and it
            // carries the trimmed value.
            String passParam = StringsKt.trim(password).toString().length() > 0 ? "&pass=" + URLEncoder.encode(StringsKt.trim(password).toString(), StandardCharsets.UTF_8.name()) : "";
            // Trailing slashes on the base are removed before "/lan" is appended. For example,
            // base "B/" with room "AB" gives "B/lan?room=AB&name=...&game=...", followed by
            // "&pass=..." only when a password was given.
            String url = StringsKt.trimEnd(wsBase, '/') + "/lan?room=" + encodedRoom + "&name=" + encodedName + "&game=" + encodedGame + passParam;
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // Connects with a 10 s timeout. A read timeout of 0 disables OkHttp's read timeout, so
            // the long-lived socket is not dropped while idle, and 20 s pings keep the link alive
            // and detect a dead peer instead.
            clientBuilder.connectTimeout(10L, timeUnit);
            clientBuilder.readTimeout(0L, TimeUnit.MILLISECONDS);
            clientBuilder.pingInterval(20L, timeUnit);
            OkHttpClient httpClient = new OkHttpClient(clientBuilder);
            this.httpClient = httpClient;
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // newWebSocket returns at once and connects asynchronously; the listener receives the
            // normalized room, game and label, and handles the result of the connection.
            this.webSocket = httpClient.newWebSocket(requestBuilder.build(), new LanSessionListener(this, roomCode, gameId, deviceLabel, 0));
            return 2;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions (JSON, URL encoding) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Releases every session resource before the service itself is destroyed.
     */
    @Override
    public final void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Called when the system withdraws the VPN permission; the session ends with a "disconnected"
     * state rather than an error state, and then the service stops.
     */
    @Override
    public final void onRevoke() {
        disconnect("Sanal LAN VPN izni sistem tarafından kapatıldı.", false);
        stopSelf();
        super.onRevoke();
    }

    /**
     * Each step is wrapped on its own so that one failing close does not skip the rest, and each
     * field is nulled, so a second call finds nothing to close. running is cleared first, so code
     * that checks it can see the session ending before its resources disappear.
     */
    public final void releaseResources() {
        this.running.set(false);
        ScheduledExecutorService scheduledExecutorService = this.scheduler;
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
        this.scheduler = null;
        try {
            WebSocket roomSocket = this.webSocket;
            if (roomSocket != null) {
                // Close code 1000 is the WebSocket normal-closure code; the reason string "leave"
                // goes to the server.
                roomSocket.close(1000, "leave");
            }
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        this.webSocket = null;
        OkHttpClient currentClient = this.httpClient;
        if (currentClient != null) {
            try {
                ((ThreadPoolExecutor) currentClient.dispatcher().executorService()).shutdown();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            try {
                currentClient.connectionPool().evictAll();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
        this.httpClient = null;
        Thread thread = this.workerThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.workerThread = null;
        synchronized (this.lock) {
            try {
                FileOutputStream fileOutputStream = this.outputStream;
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            this.outputStream = null;
        }
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.vpnInterface;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        this.vpnInterface = null;
    }

    /**
     * Releases everything, then publishes either an "error" or a "disconnected" state carrying the
     * given message with an empty peer list, and finally removes the foreground notification. The
     * two branches differ in the copy arguments and masks they pass, so they clear different sets
     * of fields.
     */
    public final void disconnect(String message, boolean isError) {
        releaseResources();
        List emptyPeers = Collections.EMPTY_LIST;
        if (isError) {
            MutableStateFlow stateHolder;
            Object current;
            do {
                stateHolder = LanStateStore.state;
                current = stateHolder.getValue();
            } while (!stateHolder.compareAndSet(current, LanUiState.copy((LanUiState) current, "error", message, null, null, null, "", null, null, 0, null, 0L, 0L, 0L, 0L, emptyPeers, 14300)));
        } else {
            MutableStateFlow stateHolder = LanStateStore.state;
            Object current;
            do {
                current = stateHolder.getValue();
            } while (!stateHolder.compareAndSet(current, LanUiState.copy((LanUiState) current, "disconnected", message, null, null, null, "", "", "", 0, "", 0L, 0L, 0L, 0L, emptyPeers, 12316)));
        }
        stopForeground(1);
    }

    /**
     * Builds the ongoing session notification. Tapping it opens MainActivity, and its single
     * action fires LAN_STOP at this service, which onStartCommand handles by disconnecting and
     * stopping. The request codes 10 and 11 differ, so the activity and service PendingIntents do
     * not replace each other.
     */
    public final Notification buildNotification(String text) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class), 201326592);
        Intent stopIntent = new Intent(this, LanVpnService.class);
        stopIntent.setAction("com.briberio.client.LAN_STOP");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 11, stopIntent, 201326592);
        ArrayList<Action> actions = new ArrayList<>();
        ArrayList<Object> persons = new ArrayList<>();
        ArrayList<Action> invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList<String> people = new ArrayList<>();
        notification.icon = R.mipmap.ic_launcher;
        CharSequence title = CompatUtils.limitLength("Nova Sanal LAN");
        CharSequence content = CompatUtils.limitLength(text);
        // Bit 2 is the bit that setOngoing reads below, so the notification is built as ongoing.
        notification.flags |= 2;
        actions.add(new Action("Ayrıl", stopPendingIntent));
        Bundle extras = new Bundle();
        Notification.Builder builder = new Notification.Builder(this, "nova_lan_channel");
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0)
                .setAutoCancel((notification.flags & 0x10) != 0).setDefaults(notification.defaults)
                .setContentTitle(title).setContentText(content).setContentInfo(null).setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        // Converts each compat action into a platform Notification.Action, first turning its
        // IconCompat into a platform Icon according to mType.
        for (Action action : actions) {
            int sdkInt = Build.VERSION.SDK_INT;
            IconCompat actionIcon = action.icon;
            Icon icon;
            toIcon:
            {
                if (actionIcon != null) {
                    int type = actionIcon.mType;
                    switch (type) {
                        case -1:
                            // already a platform icon, used without applying the tint
                            icon = (Icon) actionIcon.mObj1;
                            break toIcon;
                        // Types 1 to 6 map to bitmap, resource, byte data with an offset and
                        // length, content URI, adaptive bitmap and adaptive bitmap URI.
                        case 1:
                            icon = Icon.createWithBitmap((Bitmap) actionIcon.mObj1);
                            break;
                        case 2: {
                            String resPackage;
                            if (type == -1) {
                                resPackage = ((Icon) actionIcon.mObj1).getResPackage();
                            } else {
                                if (type != 2) {
                                    throw new IllegalStateException("called getResPackage() on " + actionIcon);
                                }
                                // The resource package comes from mString1 when it is non-empty,
                                // and otherwise from the part of mObj1 before the first ':'. For
                                // example, "pkg:drawable/x" gives "pkg".
                                String packageName = actionIcon.mString1;
                                resPackage = packageName != null && !TextUtils.isEmpty(packageName) ? actionIcon.mString1
                                        : ((String) actionIcon.mObj1).split(":", -1)[0];
                            }
                            icon = Icon.createWithResource(resPackage, actionIcon.mInt1);
                            break;
                        }
                        case 3:
                            icon = Icon.createWithData((byte[]) actionIcon.mObj1, actionIcon.mInt1, actionIcon.mInt2);
                            break;
                        case 4:
                            icon = Icon.createWithContentUri((String) actionIcon.mObj1);
                            break;
                        case 5:
                            icon = Icon.createWithAdaptiveBitmap((Bitmap) actionIcon.mObj1);
                            break;
                        case 6:
                            // Creating an adaptive icon from a URI needs API 30 or later, so older
                            // releases throw instead.
                            if (sdkInt < 30) {
                                throw new IllegalArgumentException("Context is required to resolve the file uri of the icon: "
                                        + actionIcon.getUri());
                            }
                            icon = Icon.createWithAdaptiveBitmapContentUri(actionIcon.getUri());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    // The tint list is applied only when one is set, and the tint mode only when
                    // it differs from the compat default.
                    ColorStateList tintList = actionIcon.mTintList;
                    if (tintList != null) {
                        icon.setTintList(tintList);
                    }
                    PorterDuff.Mode tintMode = actionIcon.mTintMode;
                    if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                        icon.setTintMode(tintMode);
                    }
                } else {
                    icon = null;
                }
            }
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, action.title, action.actionIntent);
            // The action's extras are copied, so the keys added below do not modify the action's
            // own bundle.
            Bundle actionExtras = action.extras;
            Bundle extrasCopy;
            if (actionExtras != null) {
                extrasCopy = new Bundle(actionExtras);
            } else {
                extrasCopy = new Bundle();
            }
            boolean allowGeneratedReplies = action.allowGeneratedReplies;
            extrasCopy.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
            extrasCopy.putInt("android.support.action.semanticAction", 0);
            actionBuilder.setSemanticAction(0);
            actionBuilder.setContextual(false);
            // setAuthenticationRequired exists only from API 31, hence the version check.
            if (sdkInt >= 31) {
                actionBuilder.setAuthenticationRequired(false);
            }
            extrasCopy.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface);
            actionBuilder.addExtras(extrasCopy);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(0);
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (!people.isEmpty()) {
            for (String person : people) {
                builder.addPerson(person);
            }
        }
        Bundle builderExtras;
        // When invisible actions exist, each one is flattened into a bundle keyed "0", "1" and so
        // on, and that set is stored under the car extensions in both the builder extras and the
        // local extras. Otherwise the builder extras are left null.
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle publicCarExtensions = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            for (int index = 0; index < invisibleActions.size(); index++) {
                String key = Integer.toString(index);
                Action action = invisibleActions.get(index);
                Bundle actionBundle = new Bundle();
                IconCompat actionIcon = action.icon;
                int resId;
                if (actionIcon != null) {
                    resId = actionIcon.getResId();
                } else {
                    resId = 0;
                }
                actionBundle.putInt("icon", resId);
                actionBundle.putCharSequence("title", action.title);
                actionBundle.putParcelable("actionIntent", action.actionIntent);
                Bundle actionExtras = action.extras;
                Bundle extrasCopy;
                if (actionExtras != null) {
                    extrasCopy = new Bundle(actionExtras);
                } else {
                    extrasCopy = new Bundle();
                }
                extrasCopy.putBoolean("android.support.allowGeneratedReplies", action.allowGeneratedReplies);
                actionBundle.putBundle("extras", extrasCopy);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action.showsUserInterface);
                actionBundle.putInt("semanticAction", 0);
                invisibleBundle.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            publicCarExtensions.putBundle("invisible_actions", invisibleBundle);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", publicCarExtensions);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(0);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(0);
        // The channel id literal is non-empty, so sound, defaults, lights and vibration are always
        // cleared, leaving alert behaviour to the channel's own settings.
        if (!TextUtils.isEmpty("nova_lan_channel")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        Iterator<Object> iterator = persons.iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
        // Allows the system to add its own contextual actions to the notification.
        builder.setAllowSystemGeneratedContextualActions(true);
        builder.setBubbleMetadata(null);
        return builder.build();
    }
}
