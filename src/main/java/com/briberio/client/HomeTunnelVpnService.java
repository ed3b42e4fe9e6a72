/*
 * Runs the VPN as a foreground service: start and stop intents arrive at onStartCommand, which
 * reads each setting from the intent extras or, when an extra is absent, from stored preferences.
 * It then checks the daily quota and hands the actual tunnel setup to a TunnelStartTask on a
 * single worker thread. sessionId is incremented on every start, stop, quota cutoff, empty-input
 * rejection and destroy, and each start passes its new value to its task. releaseResources is the
 * teardown that disconnect, onDestroy and each restart share; it undoes what startKeepAlive arms
 * (a delayed keep-alive task, two daemon threads and a network callback) and stops every tunnel
 * component. A static blocking /verify probe and two hand-assembled notifications complete the
 * service.
 */
package com.briberio.client;

import androidx.core.app.NotificationCompat.Action;
import app.misc.CompatUtils;

import tasks.KeepAliveRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

import okhttp3.Call;

import okhttp3.Dispatcher;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.Request;

import app.net.NetworkUtils;

import org.json.JSONObject;

import okhttp3.ConnectionPool;

import app.tunnel2.ConnectionStatus;
import app.tunnel2.NetworkChangeCallback;
import app.tunnel2.ProcessRunner;
import app.tunnel2.ProxyServer;
import app.tunnel2.QuotaTracker;
import app.tunnel2.ServiceTask;
import app.tunnel2.TlsConfig;
import app.tunnel2.TunnelEngine;
import app.tunnel2.TunnelRelay;
import app.tunnel2.TunnelStartTask;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VerifyProbeResult;
import app.tunnel2.VlessConfig;
import app.tunnel2.VpnStats;

import app.iter.XrayUtils;

public final class HomeTunnelVpnService extends VpnService {
    /**
     * The component fields below are written outside this class and torn down in releaseResources,
     * which stops each one that is non-null and then clears it.
     */
    public ProxyServer proxyServer;
    public TunnelRelay tunnelRelay;
    public ProcessRunner xrayRunner;
    public HevTunEngine tunEngine;
    public TunnelEngine tunnelRunner;
    /**
     * The TUN file descriptor; releaseResources closes it after the engines that precede it have
     * been stopped.
     */
    public ParcelFileDescriptor tunInterface;
    public Thread wifiKeepAliveThread;
    public Thread watchdogThread;
    public NetworkChangeCallback networkCallback;
    /**
     * The handle of the network that was active when startKeepAlive registered its callback, or
     * null when there was none or the lookup threw; unregisterNetworkCallback clears it. It is
     * volatile because it is read and written from more than one thread.
     */
    public volatile Long networkHandle;
    public volatile VlessConfig vlessConfig;
    public volatile boolean gameMode = false;

    /**
     * The generation counter. onStartCommand, disconnect and onDestroy each increment it, so a
     * value captured by an earlier start no longer equals the current one after any of those
     * calls.
     */
    public final AtomicInteger sessionId = new AtomicInteger(0);
    /**
     * Runs TunnelStartTask instances one at a time, in submission order, off the main thread;
     * onDestroy calls shutdownNow on it.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    /**
     * A main-looper handler; keepAliveTask is posted on it, and both keepAliveTask and
     * networkCheckTask are removed from it during teardown.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final KeepAliveRunnable keepAliveTask = new KeepAliveRunnable(13, this);
    public final Object stateLock = new Object();
    /**
     * A second single-thread executor; onDestroy calls shutdownNow on it together with
     * workerExecutor.
     */
    public final ExecutorService rebuildExecutor = Executors.newSingleThreadExecutor();
    public volatile boolean shieldEnabled = true;
    /**
     * Posted elsewhere; unregisterNetworkCallback removes any pending run of it from mainHandler.
     */
    public final ServiceTask networkCheckTask = new ServiceTask(this, 0);

    /**
     * The ID of the ongoing status notification passed to startForegroundCompat.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * A separate ID so posting a quota alert does not replace the foreground status notification.
     */
    private static final int ALERT_NOTIFICATION_ID = 1002;
    private static final String CHANNEL_ID = "ev_vpn_channel";
    /**
     * Intent action that begins a connection; both action strings are matched in onStartCommand.
     */
    private static final String ACTION_START = "com.briberio.client.action.START";
    /**
     * Intent action that disconnects and stops the service; buildStatusNotification's stop button
     * sends it.
     */
    private static final String ACTION_STOP = "com.briberio.client.action.STOP";
    private static final String PREFS_NAME = "ev_vpn_prefs";

    /**
     * Probes the server synchronously with a throwaway OkHttp client and reports (verified, mux
     * supported, message). It blocks for up to the timeouts below, so it must be called off the
     * main thread. Every failure is returned as a result; exceptions are not thrown.
     */
    public static VerifyProbeResult verifyServer(String serverUrl, String accessKey, boolean allowInsecure) {
        // An address that parseUrlOrNull rejects fails immediately, before any network work.
        String baseUrl = NetworkUtils.parseUrlOrNull(serverUrl);
        if (baseUrl == null) return new VerifyProbeResult(false, false, "Geçersiz sunucu adresi.");
        // The key is trimmed first, so a key made only of whitespace is rejected as empty.
        String key = StringsKt.trim((CharSequence) accessKey).toString();
        if (key.length() == 0) return new VerifyProbeResult(false, false, "Erişim anahtarı boş olamaz.");
        
        OkHttpClient.Builder verifyClientBuilder = new OkHttpClient.Builder();
        TimeUnit timeoutUnit = TimeUnit.SECONDS;
        // Connecting and reading are each limited to 4 seconds, so an unreachable host fails
        // quickly instead of hanging the caller.
        verifyClientBuilder.connectTimeout(4L, timeoutUnit);
        verifyClientBuilder.readTimeout(4L, timeoutUnit);
        // TlsConfig applies the caller's allowInsecure choice to the builder before the client is
        // built.
        TlsConfig.configure(verifyClientBuilder, allowInsecure);
        
        // The client exists only for this call; its pool and dispatcher are captured so the outer
        // finally can dispose of them whatever path is taken.
        OkHttpClient verifyClient = new OkHttpClient(verifyClientBuilder);
        ConnectionPool connectionPool = verifyClient.connectionPool();
        Dispatcher verifyDispatcher = verifyClient.dispatcher();
        try {
            try {
                Request.Builder verifyRequestBuilder = new Request.Builder();
                // The fixed path "/verify" is appended to the parsed base address.
                verifyRequestBuilder.url(baseUrl.concat("/verify"));
                // The trimmed key is sent as a Bearer token in the Authorization header.
                verifyRequestBuilder.header("Authorization", "Bearer ".concat(key));
                verifyRequestBuilder.get();
                Request verifyRequest = verifyRequestBuilder.build();
                Call verifyCall = verifyClient.newCall(verifyRequest);
                // execute is synchronous; any transport failure throws here and is handled by the
                // catch for requestError.
                Response response = verifyCall.execute();
                VerifyProbeResult probeResult;
                try {
                    int code = response.code();
                    ResponseBody body = response.body();
                    String bodyText = null;
                    // A response with no body is treated as an empty string below.
                    if (body != null)
                    {
                        bodyText = body.string();
                    }
                    Object mux;
                    try {
                        if (bodyText == null)
                        {
                            bodyText = "";
                        }
                        // Reads the optional "mux" boolean from the body; a missing field gives
                        // false, and a body that is not JSON throws and is captured as a failure.
                        mux = new JSONObject(bodyText).optBoolean("mux", false);
                    } catch (Throwable jsonError) {
                        mux = ResultKt.createFailure(jsonError);
                    }
                    Boolean noMux = Boolean.FALSE;
                    // A captured parse failure becomes false. For example, the body {"mux":true}
                    // gives true, while a plain-text body of OK fails to parse and gives false.
                    boolean muxSupported = (Boolean) (mux instanceof Result.Failure ? noMux : mux);
                    // Only HTTP 200 counts as verified, and mux support is reported only then. A
                    // 401 gets its own key-error message; any other code, such as 503, is put into
                    // a generic message.
                    if (code == 200) {
                        probeResult = new VerifyProbeResult(true, muxSupported, "Sunucu doğrulandı");
                    } else {
                        probeResult = code == 401 ? new VerifyProbeResult(false, false, "Güvenlik anahtarı hatalı (HTTP 401)") : new VerifyProbeResult(false, false, "Sunucu beklenmeyen yanıt döndürdü (HTTP " + code + ")");
                    }
                } catch (Throwable bodyError) {
                    // This follows Kotlin's use pattern: the response is closed with the failure
                    // attached, and the failure is rethrown. An Exception then reaches the catch
                    // for requestError.
                    try {
                        throw bodyError;
                    } finally {
                        CloseableKt.closeFinally(response, bodyError);
                    }
                }
                // On the success path the response is closed before the result is returned.
                CloseableKt.closeFinally(response, null);
                return probeResult;
            } catch (Exception requestError) {
                String errorMessage = requestError.getMessage();
                return new VerifyProbeResult(false, false,
                        "Sunucuya ulaşılamadı: ".concat(errorMessage == null ? "Bağlantı hatası" : errorMessage));
            }
        } finally {
            ((ThreadPoolExecutor) verifyDispatcher.executorService()).shutdown();
            connectionPool.evictAll();
        }
    }

    @Override
    public final void onCreate() {
        // VpnStats and QuotaTracker are initialised here so they are ready before any start
        // command touches them.
        super.onCreate();
        VpnStats.setAppContext(this);
        QuotaTracker.INSTANCE.initialize(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int startFlags, int startId) {
        // With a null intent or no action, the switch is skipped and the start path runs with an
        // empty server and token. Every setting then comes from preferences, and the empty-input
        // branch rejects the start.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // This is a string switch: the hash code picks a case and equals confirms it. Unknown
            // actions, and hash collisions that fail equals, return START_NOT_STICKY without
            // touching any state.
            switch (action.hashCode()) {
                case -1325018200:
                    if (action.equals(ACTION_START)) break;
                    return START_NOT_STICKY;
                case 1342731228:
                    if (action.equals(ACTION_STOP)) {
                        // A stop intent tears everything down, then ends the service.
                        disconnect();
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    return START_NOT_STICKY;
                default:
                    return START_NOT_STICKY;
            }
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // A missing server or token extra becomes an empty string, which the blank checks below
        // reject.
        String serverUrl = intent != null ? intent.getStringExtra("extra_server_url") : null;
        if (serverUrl == null) serverUrl = "";
        
        String token = intent != null ? intent.getStringExtra("extra_token") : null;
        if (token == null) token = "";
        
        // For each option an explicit intent extra wins, and the stored preference is used only
        // when the extra is absent. Note that shield defaults to true while insecure TLS and game
        // mode default to false.
        boolean allowInsecureTls = false;
        if (intent != null && intent.hasExtra("extra_allow_insecure_tls")) {
            allowInsecureTls = intent.getBooleanExtra("extra_allow_insecure_tls", false);
        } else {
            allowInsecureTls = prefs.getBoolean("allow_insecure_tls", false);
        }
        
        boolean shieldOn = false;
        if (intent != null && intent.hasExtra("extra_shield_enabled")) {
            shieldOn = intent.getBooleanExtra("extra_shield_enabled", true);
        } else {
            shieldOn = prefs.getBoolean("shield_enabled", true);
        }
        
        int muxLanes = 4;
        if (intent != null && intent.hasExtra("extra_mux_lanes")) {
            muxLanes = intent.getIntExtra("extra_mux_lanes", 4);
        } else {
            muxLanes = prefs.getInt("mux_lanes", 4);
        }
        
        // Clamps the lane count to 1..4, so 0 becomes 1, 8 becomes 4 and 3 stays 3.
        int lanes = RangesKt.coerceIn(muxLanes, 1, 4);
        
        boolean gameOn = false;
        if (intent != null && intent.hasExtra("extra_game_mode")) {
            gameOn = intent.getBooleanExtra("extra_game_mode", false);
        } else {
            gameOn = prefs.getBoolean("game_mode", false);
        }
        
        // The low-importance status channel has to exist before the foreground notification that
        // uses it is posted.
        NotificationChannel mainChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(mainChannel);
        String verifyingText = "Sunucu doğrulanıyor...";
        Notification notification = buildStatusNotification(verifyingText);
        int serviceType = 0;
        // API 34 and above require a declared foreground service type; earlier versions pass 0.
        if (Build.VERSION.SDK_INT >= 34) serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        // The service enters the foreground at once, before validation, so the "verifying"
        // notification is shown while the branches below decide. The rejecting branches remove it
        // again.
        CompatUtils.startForegroundCompat(this, NOTIFICATION_ID, notification, serviceType);
        // A VLESS link carries its own credentials, so a token is required only when the address
        // is not a VLESS link. The server address is always required.
        boolean vlessLink = XrayUtils.isVlessLink(serverUrl);
        boolean serverBlank = StringsKt.isBlank(serverUrl);
        AtomicInteger session = this.sessionId;
        ConnectionStatus errorStatus = ConnectionStatus.ERROR;
        if (!serverBlank && (vlessLink || !StringsKt.isBlank(token))) {
            // Any previous session is torn down and the statistics are reset before a new attempt.
            releaseResources();
            VpnStats.reset();
            // The cutoff applies only when the quota is enabled and the action is "cut"; missing
            // preferences or a null stored value also default to "cut".
            if (QuotaTracker.isQuotaEnabled()) {
                SharedPreferences trackerPrefs = QuotaTracker.getPrefs();
                String quotaMode;
                if (trackerPrefs != null) {
                    quotaMode = trackerPrefs.getString("quota_action", "cut");
                    if (quotaMode == null) {
                        quotaMode = "cut";
                    }
                } else {
                    quotaMode = "cut";
                }
                if (quotaMode.equals("cut") && QuotaTracker.isQuotaEnabled()) {
                    // The day rollover check runs before usedBytes is compared.
                    QuotaTracker.INSTANCE.rollDayIfChanged();
                    AtomicLong usedBytes = QuotaTracker.usedBytes;
                    // The limit in GB is multiplied by 1073741824 to compare in bytes. A limit of
                    // 2 gives 2147483648, so 2147483648 or more used bytes blocks the start.
                    if (usedBytes.get() >= QuotaTracker.getQuotaLimitGb() * 1073741824L) {
                        // The generation is incremented here too, so a value captured by an
                        // earlier start no longer matches after the cutoff.
                        session.incrementAndGet();
                        QuotaTracker.INSTANCE.rollDayIfChanged();
                        Object[] formatArgs = new Object[1];
                        // Dividing by the same factor gives GB, so 2147483648 bytes becomes 2.0
                        // and is shown as "2.00". Locale.US makes the decimal separator a dot.
                        double usedGb = usedBytes.get() / 1.073741824E9;
                        Locale usLocale = Locale.US;
                        formatArgs[0] = usedGb;
                        String usedText = String.format(usLocale, "%.2f", Arrays.copyOf(formatArgs, 1));
                        String quotaMessage = "Günlük kota doldu (" + usedText + " / "
                                + QuotaTracker.getQuotaLimitGb()
                                + " GB). Ayarlardan sınırı değiştirebilirsiniz.";
                        // The cutoff reason is published as an ERROR state, then the foreground
                        // notification is removed and the service stops without starting a tunnel.
                        VpnStats.setConnectionState(errorStatus, quotaMessage, null);
                        stopForeground(STOP_FOREGROUND_REMOVE);
                        stopSelf();
                        return START_STICKY;
                    }
                }
            }
            // This value identifies the new session and is handed to its TunnelStartTask.
            int generation = session.incrementAndGet();
            String startingText;
            // The progress text differs between the VLESS path and the token-verified path.
            if (vlessLink) {
                startingText = "Xray-core (VLESS + Reality) başlatılıyor...";
            } else {
                startingText = "Sunucu doğrulanıyor ve tünel hazırlanıyor...";
            }
            
            VpnStats.setConnectionState(ConnectionStatus.CONNECTING, startingText, null);
            // The task receives every resolved setting and the generation, and it runs on
            // workerExecutor, so this method returns right away.
            TunnelStartTask startTask = new TunnelStartTask(this, generation, vlessLink, serverUrl, shieldOn, gameOn, token, allowInsecureTls, lanes);
            workerExecutor.execute(startTask);
        } else {
            // Empty-input branch: the generation is incremented, the error is published, any
            // previous session is released and the service stops.
            session.incrementAndGet();
            String emptyText = "Sunucu adresi ve erişim anahtarı boş olamaz.";
            VpnStats.setConnectionState(errorStatus, emptyText, null);
            releaseResources();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Rearms the liveness machinery: each call replaces the previous delayed task, both threads
     * and the network callback. The order matters because old instances are removed or interrupted
     * before new ones start.
     */
    public final void startKeepAlive() {
        // Removing the task before posting leaves a single pending keep-alive run, which fires 2
        // seconds later.
        mainHandler.removeCallbacks(keepAliveTask);
        mainHandler.postDelayed(keepAliveTask, 2000L);
        
        // The previous thread is only interrupted and is not joined; interruption is the only stop
        // signal this class sends it.
        if (wifiKeepAliveThread != null) wifiKeepAliveThread.interrupt();
        wifiKeepAliveThread = null;
        
        // Daemon threads do not keep the process alive on their own, and the name makes this one
        // identifiable.
        Thread wifiKeepAliveThread = new Thread(
                new ServiceTask(this, 3), "homelink-wifi-keepalive");
        wifiKeepAliveThread.setDaemon(true);
        wifiKeepAliveThread.start();
        this.wifiKeepAliveThread = wifiKeepAliveThread;
        
        // The old watchdog is interrupted before its replacement starts, as with the Wi-Fi thread.
        if (watchdogThread != null) watchdogThread.interrupt();
        Thread watchdogThread = new Thread(
                new ServiceTask(this, 2), "homelink-tunnel-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
        this.watchdogThread = watchdogThread;
        
        // Unregistering first leaves at most one callback registered and resets networkHandle
        // before it is recomputed below.
        unregisterNetworkCallback();
        ConnectivityManager connManager =
                getSystemService(ConnectivityManager.class);
        if (connManager != null) {
            // Records the active network at registration time; any lookup failure leaves
            // networkHandle null.
            try {
                Network activeNetwork =
                        connManager.getActiveNetwork();
                networkHandle = activeNetwork != null
                        ? Long.valueOf(activeNetwork.getNetworkHandle())
                        : null;
            } catch (Throwable handleError) {
                networkHandle = null;
            }
            NetworkChangeCallback changeCallback =
                    new NetworkChangeCallback(this);
            // NOT_VPN limits the callback to underlying internet-capable networks, so VPN
            // networks, this tunnel included, are not matched.
            NetworkRequest internetRequest =
                    new NetworkRequest.Builder()
                    .addCapability(
                            android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addCapability(
                            android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build();
            try {
                // If registration throws, the error is ignored and networkCallback stays null, so
                // a later unregister has nothing to remove.
                connManager.registerNetworkCallback(internetRequest, changeCallback);
                this.networkCallback = changeCallback;
            } catch (Throwable registerError) {
                // ignore
            }
        }
    }

    /**
     * User-initiated teardown: it increments the generation, releases everything, resets the
     * statistics, publishes DISCONNECTED and removes the notification. It does not stop the
     * service itself; the stop-action and onRevoke callers call stopSelf afterwards.
     */
    public final void disconnect() {
        sessionId.incrementAndGet();
        releaseResources();
        VpnStats.reset();
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "Bağlantı kesildi.", 0);
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Stops timers, threads and the callback first, persists usage, then shuts down each tunnel
     * component. Each component is in its own try block, so one stop that throws does not skip the
     * others.
     */
    public final void releaseResources() {
        mainHandler.removeCallbacks(keepAliveTask);
        unregisterNetworkCallback();
        
        if (wifiKeepAliveThread != null) {
            wifiKeepAliveThread.interrupt();
        }
        // Threads are only interrupted and not joined, so they may still be finishing after this
        // method returns.
        wifiKeepAliveThread = null;
        if (watchdogThread != null) {
            watchdogThread.interrupt();
        }
        watchdogThread = null;

        // Usage is saved while the components below are still present, before they are stopped.
        QuotaTracker.saveUsage(true);
        
        try {
            // Each component field is read once into a local, so the null check and the stop call
            // act on the same instance.
            TunnelRelay tunnelRelay = this.tunnelRelay;
            if (tunnelRelay != null) tunnelRelay.stop();
        } catch (Exception e) {}
        
        this.tunnelRelay = null;

        try {
            HevTunEngine tunEngine = this.tunEngine;
            if (tunEngine != null) tunEngine.stop();
        } catch (Exception e) {}
        
        this.tunEngine = null;

        try {
            TunnelEngine tunnelRunner = this.tunnelRunner;
            if (tunnelRunner != null) tunnelRunner.stop();
        } catch (Exception e) {}
        
        tunnelRunner = null;

        try {
            // The TUN descriptor is closed after the relay and engines above have been stopped.
            ParcelFileDescriptor tunInterface = this.tunInterface;
            if (tunInterface != null) tunInterface.close();
        } catch (Exception e) {}
        
        this.tunInterface = null;

        try {
            ProxyServer proxyServer = this.proxyServer;
            if (proxyServer != null) proxyServer.stop();
        } catch (Exception e) {}
        
        this.proxyServer = null;

        try {
            ProcessRunner xrayRunner = this.xrayRunner;
            if (xrayRunner != null) xrayRunner.stop();
        } catch (Exception e) {}
        
        this.xrayRunner = null;
    }

    public final void unregisterNetworkCallback() {
        // A pending network check is removed so it cannot run after the callback has gone.
        mainHandler.removeCallbacks(networkCheckTask);
        NetworkChangeCallback oldCallback = networkCallback;
        // The fields are cleared before the system call, so they are reset even if unregistering
        // throws.
        this.networkCallback = null;
        this.networkHandle = null;
        
        if (oldCallback != null) {
            try {
                ConnectivityManager connManager = getSystemService(ConnectivityManager.class);
                if (connManager != null) {
                    // Errors from unregistering a callback that is no longer registered are
                    // swallowed by the empty catch.
                    connManager.unregisterNetworkCallback(oldCallback);
                }
            } catch (Throwable unregisterError) {
            }
        }
    }

    @Override
    public final void onRevoke() {
        disconnect();
        stopSelf();
        super.onRevoke();
    }

    @Override
    public final void onDestroy() {
        // Incrementing the generation first lets anything that compares against sessionId see the
        // session as over while teardown runs.
        sessionId.incrementAndGet();
        releaseResources();
        // shutdownNow interrupts a running start or rebuild task and discards any queued tasks.
        workerExecutor.shutdownNow();
        rebuildExecutor.shutdownNow();
        
        // DISCONNECTED is published only when the last state was CONNECTED or CONNECTING, so an
        // earlier ERROR message such as the quota cutoff stays visible.
        ConnectionStatus finalStatus = ((TunnelUiState) VpnStats.state.getValue()).status;
        if (finalStatus == ConnectionStatus.CONNECTED || finalStatus == ConnectionStatus.CONNECTING) {
            VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "Bağlantı kapatıldı.", 0);
        }
        
        super.onDestroy();
    }

    /**
     * Builds the ongoing status notification directly with Notification.Builder. The text is the
     * given status, tapping opens MainActivity, and one action sends ACTION_STOP to this service.
     * The PendingIntent request codes 0 and 1, plus 2 in showQuotaAlert, keep the three intents
     * distinct.
     */
    public final Notification buildStatusNotification(String data) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        int pendingFlags = 201326592;
        PendingIntent openAppIntent = PendingIntent.getActivity(this, 0, mainIntent, pendingFlags);
        Intent stopServiceIntent = new Intent(this, HomeTunnelVpnService.class);
        stopServiceIntent.setAction(ACTION_STOP);
        int stopFlags = 201326592;
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopServiceIntent, stopFlags);
        
        int smallIconId = 2131165362;
        ArrayList<Action> actionList = new ArrayList<>();
        ArrayList<Action> hiddenActions = new ArrayList<>();
        ArrayList<Object> personList = new ArrayList<>();
        
        // The blank template Notification supplies the default values that are copied into the
        // builder below.
        Notification template = new Notification();
        template.when = System.currentTimeMillis();
        template.audioStreamType = -1;
        ArrayList<String> personNames = new ArrayList<>();
        template.icon = smallIconId;
        
        CharSequence contentTitle = CompatUtils.limitLength(getString(2131689641));
        // Both title and text pass through limitLength before display.
        CharSequence contentText = CompatUtils.limitLength(data);
        // ongoing
        template.flags |= 2;
        
        String stopVpn = getString(2131689640);
        // The only action in the list: a stop button bound to the service PendingIntent.
        actionList.add(new Action(stopVpn, stopPendingIntent));
        Bundle compatExtras = new Bundle();
        Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        // Each boolean setter reads a bit of template.flags, so only the ongoing bit set above is
        // turned on here.
        notificationBuilder.setWhen(template.when).setSmallIcon(template.icon, template.iconLevel)
                .setContent(template.contentView).setTicker(template.tickerText, null)
                .setVibrate(template.vibrate)
                .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
                .setOngoing((template.flags & 2) != 0).setOnlyAlertOnce((template.flags & 8) != 0)
                .setAutoCancel((template.flags & 0x10) != 0).setDefaults(template.defaults)
                .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null)
                .setContentIntent(openAppIntent).setDeleteIntent(template.deleteIntent)
                .setFullScreenIntent(null, (template.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        notificationBuilder.setLargeIcon((Icon) null);
        notificationBuilder.setSubText(null).setUsesChronometer(false).setPriority(0);
        
        // Converts each compat action into a platform action. Here the loop runs once, for the
        // stop button.
        for (Action notificationAction : actionList) {
            int sdkVersion = Build.VERSION.SDK_INT;
            IconCompat iconCompat = notificationAction.icon;
            Icon platformIcon;
            toIcon: {
                if (iconCompat != null) {
                    int iconType = iconCompat.mType;
                    // The icon is chosen by IconCompat type. Type -1 already wraps a platform Icon
                    // and leaves the labelled block directly, so the tint steps below are skipped
                    // for it.
                    switch (iconType) {
                        case -1:
                            platformIcon = (Icon) iconCompat.mObj1;
                            break toIcon;
                        case 1:
                            platformIcon = Icon.createWithBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 2: {
                            String iconPackage;
                            if (iconType == -1) {
                                iconPackage = ((Icon) iconCompat.mObj1).getResPackage();
                            } else {
                                if (iconType != 2) {
                                    throw new IllegalStateException("called getResPackage() on " + iconCompat);
                                }
                                // The resource package comes from mString1 when it is non-empty,
                                // otherwise from the text before the first colon of mObj1; for
                                // example "pkg:drawable/x" gives "pkg".
                                String storedPackage = iconCompat.mString1;
                                iconPackage = storedPackage != null && !TextUtils.isEmpty(storedPackage) ? iconCompat.mString1
                                        : ((String) iconCompat.mObj1).split(":", -1)[0];
                            }
                            platformIcon = Icon.createWithResource(iconPackage, iconCompat.mInt1);
                            break;
                        }
                        case 3:
                            platformIcon = Icon.createWithData((byte[]) iconCompat.mObj1, iconCompat.mInt1, iconCompat.mInt2);
                            break;
                        case 4:
                            platformIcon = Icon.createWithContentUri((String) iconCompat.mObj1);
                            break;
                        case 5:
                            platformIcon = Icon.createWithAdaptiveBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 6:
                            // Adaptive content-URI icons can be created from a URI only on API 30
                            // and above; older versions throw.
                            if (sdkVersion < 30) {
                                throw new IllegalArgumentException("Context is required to resolve the file uri of the icon: "
                                        + iconCompat.getUri());
                            }
                            platformIcon = Icon.createWithAdaptiveBitmapContentUri(iconCompat.getUri());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    // A tint list and a non-default tint mode are applied only to newly created
                    // icons.
                    ColorStateList iconTints = iconCompat.mTintList;
                    if (iconTints != null) {
                        platformIcon.setTintList(iconTints);
                    }
                    PorterDuff.Mode iconTintMode = iconCompat.mTintMode;
                    if (iconTintMode != IconCompat.DEFAULT_TINT_MODE) {
                        platformIcon.setTintMode(iconTintMode);
                    }
                } else {
                    platformIcon = null;
                }
            }
            Notification.Action.Builder platformAction = new Notification.Action.Builder(platformIcon, notificationAction.title, notificationAction.actionIntent);
            Bundle sourceExtras = notificationAction.extras;
            Bundle platformExtras;
            if (sourceExtras != null) {
                // The action's extras are copied into a new Bundle, so the keys added below leave
                // the source bundle unchanged.
                platformExtras = new Bundle(sourceExtras);
            } else {
                platformExtras = new Bundle();
            }
            boolean allowReplies = notificationAction.allowGeneratedReplies;
            // Each flag is written both into the extras and onto the platform builder, so readers
            // of either see the same value.
            platformExtras.putBoolean("android.support.allowGeneratedReplies", allowReplies);
            platformAction.setAllowGeneratedReplies(allowReplies);
            platformExtras.putInt("android.support.action.semanticAction", 0);
            platformAction.setSemanticAction(0);
            platformAction.setContextual(false);
            // setAuthenticationRequired exists only from API 31, so it is guarded.
            if (sdkVersion >= 31) {
                platformAction.setAuthenticationRequired(false);
            }
            platformExtras.putBoolean("android.support.action.showsUserInterface", notificationAction.showsUserInterface);
            platformAction.addExtras(platformExtras);
            notificationBuilder.addAction(platformAction.build());
        }
        
        // The remaining setters explicitly write default values: no group, category, colour or
        // public version.
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setLocalOnly(false);
        notificationBuilder.setGroup(null);
        notificationBuilder.setSortKey(null);
        notificationBuilder.setGroupSummary(false);
        notificationBuilder.setCategory(null);
        notificationBuilder.setColor(0);
        notificationBuilder.setVisibility(0);
        notificationBuilder.setPublicVersion(null);
        notificationBuilder.setSound(template.sound, template.audioAttributes);
        
        if (!personNames.isEmpty()) {
            for (String personName : personNames) {
                notificationBuilder.addPerson(personName);
            }
        }
        
        Bundle notificationExtras;
        // A car-extension bundle of invisible actions, keyed "0", "1" and so on, is built only
        // when there are hidden actions; otherwise the extras are set to null.
        if (hiddenActions.size() > 0) {
            notificationExtras = new Bundle();
            Bundle carExtender = notificationExtras.getBundle("android.car.EXTENSIONS");
            if (carExtender == null) {
                carExtender = new Bundle();
            }
            Bundle publicCarExtender = new Bundle(carExtender);
            Bundle hiddenActionBundles = new Bundle();
            for (int i = 0; i < hiddenActions.size(); i++) {
                String actionKey = Integer.toString(i);
                Action hiddenAction = hiddenActions.get(i);
                Bundle hiddenActionBundle = new Bundle();
                IconCompat hiddenIcon = hiddenAction.icon;
                hiddenActionBundle.putInt("icon", hiddenIcon != null ? hiddenIcon.getResId() : 0);
                hiddenActionBundle.putCharSequence("title", hiddenAction.title);
                hiddenActionBundle.putParcelable("actionIntent", hiddenAction.actionIntent);
                Bundle hiddenExtras = hiddenAction.extras;
                Bundle hiddenExtrasCopy;
                if (hiddenExtras != null) {
                    hiddenExtrasCopy = new Bundle(hiddenExtras);
                } else {
                    hiddenExtrasCopy = new Bundle();
                }
                hiddenExtrasCopy.putBoolean("android.support.allowGeneratedReplies", hiddenAction.allowGeneratedReplies);
                hiddenActionBundle.putBundle("extras", hiddenExtrasCopy);
                hiddenActionBundle.putParcelableArray("remoteInputs", null);
                hiddenActionBundle.putBoolean("showsUserInterface", hiddenAction.showsUserInterface);
                hiddenActionBundle.putInt("semanticAction", 0);
                hiddenActionBundles.putBundle(actionKey, hiddenActionBundle);
            }
            
            carExtender.putBundle("invisible_actions", hiddenActionBundles);
            // The same action bundle goes into both the builder extras and the separate compat
            // extras copy.
            publicCarExtender.putBundle("invisible_actions", hiddenActionBundles);
            notificationExtras.putBundle("android.car.EXTENSIONS", carExtender);
            compatExtras.putBundle("android.car.EXTENSIONS", publicCarExtender);
        } else {
            notificationExtras = null;
        }
        notificationBuilder.setExtras(notificationExtras);
        notificationBuilder.setRemoteInputHistory((CharSequence[]) null);
        notificationBuilder.setBadgeIconType(0);
        notificationBuilder.setSettingsText(null);
        notificationBuilder.setShortcutId(null);
        notificationBuilder.setTimeoutAfter(0L);
        notificationBuilder.setGroupAlertBehavior(0);
        
        if (!TextUtils.isEmpty("ev_vpn_channel")) {
            // On channel-based notifications the channel controls alerting, so sound, defaults,
            // lights and vibration are cleared on the builder.
            notificationBuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        
        Iterator<Object> personIterator = personList.iterator();
        if (personIterator.hasNext()) {
            personIterator.next().getClass();
            throw new ClassCastException();
        }
        
        notificationBuilder.setAllowSystemGeneratedContextualActions(true);
        notificationBuilder.setBubbleMetadata(null);
        Notification built = notificationBuilder.build();
        // Kotlin's non-null assertion on the built notification.
        Intrinsics.checkNotNullExpressionValue(built, "build(...)");
        return built;
    }

    /**
     * Posts a dismissible alert on a separate high-importance channel, so quota warnings can alert
     * while the low-importance status channel stays quiet. Tapping opens MainActivity.
     */
    public final void showQuotaAlert(String title, String text) {
        String alertChannelId = "ev_vpn_alerts";
        // The channel is created on every call, before the alert that uses it is posted.
        NotificationChannel alertChannel = new NotificationChannel(alertChannelId, "homelink Kota Uyarıları", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(alertChannel);
        
        Intent mainIntent = new Intent(this, MainActivity.class);
        int pendingFlags = 201326592;
        // Request code 2 keeps this PendingIntent distinct from the two built for the status
        // notification.
        PendingIntent openAppIntent = PendingIntent.getActivity(this, 2, mainIntent, pendingFlags);
        
        int smallIconId = 2131165362;
        ArrayList<Action> actionList = new ArrayList<>();
        ArrayList<Action> hiddenActions = new ArrayList<>();
        ArrayList<Object> personList = new ArrayList<>();
        
        Notification template = new Notification();
        template.when = System.currentTimeMillis();
        template.audioStreamType = -1;
        ArrayList<String> personNames = new ArrayList<>();
        template.icon = smallIconId;
        
        // Title and text are both limited in length the same way as the status notification.
        CharSequence alertTitle = CompatUtils.limitLength(title);
        CharSequence alertText = CompatUtils.limitLength(text);
        // auto-cancel
        template.flags |= 0x10;
        Bundle compatExtras = new Bundle();
        Notification.Builder notificationBuilder = new Notification.Builder(this, alertChannelId);
        // As in buildStatusNotification the flag bits drive the setters; here the auto-cancel bit
        // is set and the ongoing bit is not, so the user can dismiss the alert.
        notificationBuilder.setWhen(template.when).setSmallIcon(template.icon, template.iconLevel)
                .setContent(template.contentView).setTicker(template.tickerText, null)
                .setVibrate(template.vibrate)
                .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
                .setOngoing((template.flags & 2) != 0).setOnlyAlertOnce((template.flags & 8) != 0)
                .setAutoCancel((template.flags & 0x10) != 0).setDefaults(template.defaults)
                .setContentTitle(alertTitle).setContentText(alertText).setContentInfo(null)
                .setContentIntent(openAppIntent).setDeleteIntent(template.deleteIntent)
                .setFullScreenIntent(null, (template.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        notificationBuilder.setLargeIcon((Icon) null);
        notificationBuilder.setSubText(null).setUsesChronometer(false).setPriority(0);
        
        // The same compat-to-platform action conversion as in buildStatusNotification, applied to
        // this alert's action list.
        for (Action notificationAction : actionList) {
            int sdkVersion = Build.VERSION.SDK_INT;
            IconCompat iconCompat = notificationAction.icon;
            Icon platformIcon;
            toIcon: {
                if (iconCompat != null) {
                    int iconType = iconCompat.mType;
                    switch (iconType) {
                        case -1:
                            platformIcon = (Icon) iconCompat.mObj1;
                            break toIcon;
                        case 1:
                            platformIcon = Icon.createWithBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 2: {
                            String iconPackage;
                            if (iconType == -1) {
                                iconPackage = ((Icon) iconCompat.mObj1).getResPackage();
                            } else {
                                if (iconType != 2) {
                                    throw new IllegalStateException("called getResPackage() on " + iconCompat);
                                }
                                String storedPackage = iconCompat.mString1;
                                if (storedPackage != null && !TextUtils.isEmpty(storedPackage)) {
                                    iconPackage = iconCompat.mString1;
                                } else {
                                    iconPackage = ((String) iconCompat.mObj1).split(":", -1)[0];
                                }
                            }
                            // The icon is created from the resolved package and the resource ID in
                            // mInt1.
                            platformIcon = Icon.createWithResource(iconPackage, iconCompat.mInt1);
                            break;
                        }
                        case 3:
                            platformIcon = Icon.createWithData((byte[]) iconCompat.mObj1, iconCompat.mInt1, iconCompat.mInt2);
                            break;
                        case 4:
                            platformIcon = Icon.createWithContentUri((String) iconCompat.mObj1);
                            break;
                        case 5:
                            platformIcon = Icon.createWithAdaptiveBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 6:
                            if (sdkVersion < 30) {
                                throw new IllegalArgumentException("Context is required to resolve the file uri of the icon: "
                                        + iconCompat.getUri());
                            }
                            platformIcon = Icon.createWithAdaptiveBitmapContentUri(iconCompat.getUri());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    ColorStateList iconTints = iconCompat.mTintList;
                    if (iconTints != null) {
                        platformIcon.setTintList(iconTints);
                    }
                    PorterDuff.Mode iconTintMode = iconCompat.mTintMode;
                    if (iconTintMode != IconCompat.DEFAULT_TINT_MODE) {
                        platformIcon.setTintMode(iconTintMode);
                    }
                } else {
                    platformIcon = null;
                }
            }
            // Each converted action is built with its icon, title and intent; its extras are
            // copied before keys are added.
            Notification.Action.Builder platformAction = new Notification.Action.Builder(platformIcon, notificationAction.title, notificationAction.actionIntent);
            Bundle sourceExtras = notificationAction.extras;
            Bundle platformExtras;
            if (sourceExtras != null) {
                platformExtras = new Bundle(sourceExtras);
            } else {
                platformExtras = new Bundle();
            }
            boolean allowReplies = notificationAction.allowGeneratedReplies;
            platformExtras.putBoolean("android.support.allowGeneratedReplies", allowReplies);
            platformAction.setAllowGeneratedReplies(allowReplies);
            platformExtras.putInt("android.support.action.semanticAction", 0);
            platformAction.setSemanticAction(0);
            platformAction.setContextual(false);
            if (sdkVersion >= 31) {
                platformAction.setAuthenticationRequired(false);
            }
            platformExtras.putBoolean("android.support.action.showsUserInterface", notificationAction.showsUserInterface);
            platformAction.addExtras(platformExtras);
            notificationBuilder.addAction(platformAction.build());
        }
        
        // The same explicit defaults as the status notification.
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setLocalOnly(false);
        notificationBuilder.setGroup(null);
        notificationBuilder.setSortKey(null);
        notificationBuilder.setGroupSummary(false);
        notificationBuilder.setCategory(null);
        notificationBuilder.setColor(0);
        notificationBuilder.setVisibility(0);
        notificationBuilder.setPublicVersion(null);
        notificationBuilder.setSound(template.sound, template.audioAttributes);
        
        if (!personNames.isEmpty()) {
            for (String personName : personNames) {
                notificationBuilder.addPerson(personName);
            }
        }
        
        Bundle notificationExtras;
        // As in the status builder, invisible-action car extras are added only when hidden actions
        // exist.
        if (hiddenActions.size() > 0) {
            notificationExtras = new Bundle();
            Bundle carExtender = notificationExtras.getBundle("android.car.EXTENSIONS");
            if (carExtender == null) {
                carExtender = new Bundle();
            }
            Bundle publicCarExtender = new Bundle(carExtender);
            Bundle hiddenActionBundles = new Bundle();
            for (int i = 0; i < hiddenActions.size(); i++) {
                String actionKey = Integer.toString(i);
                Action hiddenAction = hiddenActions.get(i);
                Bundle hiddenActionBundle = new Bundle();
                IconCompat hiddenIcon = hiddenAction.icon;
                hiddenActionBundle.putInt("icon", hiddenIcon != null ? hiddenIcon.getResId() : 0);
                hiddenActionBundle.putCharSequence("title", hiddenAction.title);
                hiddenActionBundle.putParcelable("actionIntent", hiddenAction.actionIntent);
                Bundle hiddenExtras = hiddenAction.extras;
                Bundle hiddenExtrasCopy;
                if (hiddenExtras != null) {
                    hiddenExtrasCopy = new Bundle(hiddenExtras);
                } else {
                    hiddenExtrasCopy = new Bundle();
                }
                hiddenExtrasCopy.putBoolean("android.support.allowGeneratedReplies", hiddenAction.allowGeneratedReplies);
                hiddenActionBundle.putBundle("extras", hiddenExtrasCopy);
                hiddenActionBundle.putParcelableArray("remoteInputs", null);
                hiddenActionBundle.putBoolean("showsUserInterface", hiddenAction.showsUserInterface);
                hiddenActionBundle.putInt("semanticAction", 0);
                hiddenActionBundles.putBundle(actionKey, hiddenActionBundle);
            }
            
            carExtender.putBundle("invisible_actions", hiddenActionBundles);
            publicCarExtender.putBundle("invisible_actions", hiddenActionBundles);
            notificationExtras.putBundle("android.car.EXTENSIONS", carExtender);
            compatExtras.putBundle("android.car.EXTENSIONS", publicCarExtender);
        } else {
            notificationExtras = null;
        }
        notificationBuilder.setExtras(notificationExtras);
        notificationBuilder.setRemoteInputHistory((CharSequence[]) null);
        notificationBuilder.setBadgeIconType(0);
        notificationBuilder.setSettingsText(null);
        notificationBuilder.setShortcutId(null);
        notificationBuilder.setTimeoutAfter(0L);
        notificationBuilder.setGroupAlertBehavior(0);
        
        if (!TextUtils.isEmpty(alertChannelId)) {
            // Builder-level sound and vibration are cleared, so the alert's audible behaviour
            // comes from its high-importance channel.
            notificationBuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        
        Iterator<Object> personIterator = personList.iterator();
        if (personIterator.hasNext()) {
            personIterator.next().getClass();
            throw new ClassCastException();
        }
        
        notificationBuilder.setAllowSystemGeneratedContextualActions(true);
        notificationBuilder.setBubbleMetadata(null);
        // Built and null-checked the same way as the status notification.
        Notification built = notificationBuilder.build();
        Intrinsics.checkNotNullExpressionValue(built, "build(...)");
        
        try {
            // Posted under its own ID, separate from the foreground notification; a
            // SecurityException from posting is swallowed so the caller continues.
            getSystemService(NotificationManager.class).notify(ALERT_NOTIFICATION_ID, built);
        } catch (SecurityException postError) {}
    }
}
