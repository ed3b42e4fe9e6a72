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

import kotlinx.coroutines.flow.MutableStateFlow;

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
    public static final int DEFAULT_FLAGS = 0;

    public ProxyServer tunnelController;
    public TunnelRelay tunnelBridge;
    public ProcessRunner monitor;
    public HevTunEngine tunEngine;
    public TunnelEngine tunnelRunner;
    public ParcelFileDescriptor tunInterface;
    public Thread wifiKeepAliveThread;
    public Thread watchdogThread;
    public NetworkChangeCallback networkCallback;
    public volatile Long networkHandle;
    public volatile VlessConfig lastStatus;
    public volatile boolean shuttingDown = false;

    public final AtomicInteger sessionId = new AtomicInteger(0);
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final KeepAliveRunnable keepAliveTask = new KeepAliveRunnable(13, this);
    public final Object stateLock = new Object();
    public final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    public volatile boolean running = true;
    public final ServiceTask networkCheckTask = new ServiceTask(this, 0);

    private static final int NOTIFICATION_ID = 1001;
    private static final int ALERT_NOTIFICATION_ID = 1002;
    private static final String CHANNEL_ID = "ev_vpn_channel";
    private static final String ACTION_START = "com.briberio.client.action.START";
    private static final String ACTION_STOP = "com.briberio.client.action.STOP";
    private static final String PREFS_NAME = "ev_vpn_prefs";

    public static VerifyProbeResult verifyServer(String entranceUrl, String privateKey, boolean allowInsecure) {
        String cleanLink = NetworkUtils.parseUrlOrNull(entranceUrl);
        if (cleanLink == null) return new VerifyProbeResult(false, false, "Geçersiz sunucu adresi.");
        String modeTag = StringsKt.trim((CharSequence) privateKey).toString();
        if (modeTag.length() == 0) return new VerifyProbeResult(false, false, "Erişim anahtarı boş olamaz.");
        
        OkHttpClient.Builder knownMonitors = new OkHttpClient.Builder();
        TimeUnit originalFetchStore = TimeUnit.SECONDS;
        knownMonitors.connectTimeout(4L, originalFetchStore);
        knownMonitors.readTimeout(4L, originalFetchStore);
        TlsConfig.configure(knownMonitors, allowInsecure);
        
        OkHttpClient mimeStore = new OkHttpClient(knownMonitors);
        ConnectionPool traceCompleter = mimeStore.connectionPool();
        Dispatcher mHandler = mimeStore.dispatcher();
        try {
            try {
                Request.Builder controllers = new Request.Builder();
                controllers.url(cleanLink.concat("/verify"));
                controllers.header("Authorization", "Bearer ".concat(modeTag));
                controllers.get();
                Request initializeCallback = controllers.build();
                Call flags = mimeStore.newCall(initializeCallback);
                Response activities = flags.execute();
                VerifyProbeResult clickable;
                try {
                    int exceptionFlow = activities.code();
                    ResponseBody transition = activities.body();
                    String fieldInterval = null;
                    if (transition != null)
                    {
                        fieldInterval = transition.string();
                    }
                    Object enable;
                    try {
                        if (fieldInterval == null)
                        {
                            fieldInterval = "";
                        }
                        enable = new JSONObject(fieldInterval).optBoolean("mux", false);
                    } catch (Throwable activity) {
                        enable = ResultKt.createFailure(activity);
                    }
                    Boolean fileName = Boolean.FALSE;
                    boolean keyInterval = (Boolean) (enable instanceof Result.Failure ? fileName : enable);
                    if (exceptionFlow == 200) {
                        clickable = new VerifyProbeResult(true, keyInterval, "Sunucu doğrulandı");
                    } else {
                        clickable = exceptionFlow == 401 ? new VerifyProbeResult(false, false, "Güvenlik anahtarı hatalı (HTTP 401)") : new VerifyProbeResult(false, false, "Sunucu beklenmeyen yanıt döndürdü (HTTP " + exceptionFlow + ")");
                    }
                } catch (Throwable originalFiat) {
                    try {
                        throw originalFiat;
                    } finally {
                        CloseableKt.closeFinally(activities, originalFiat);
                    }
                }
                CloseableKt.closeFinally(activities, null);
                return clickable;
            } catch (Exception originalBank) {
                String ous = originalBank.getMessage();
                return new VerifyProbeResult(false, false,
                        "Sunucuya ulaşılamadı: ".concat(ous == null ? "Bağlantı hatası" : ous));
            }
        } finally {
            ((ThreadPoolExecutor) mHandler.executorService()).shutdown();
            traceCompleter.evictAll();
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        VpnStats.setAppContext(this);
        QuotaTracker.INSTANCE.initialize(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action.hashCode()) {
                case -1325018200:
                    if (action.equals(ACTION_START)) break;
                    return 2;
                case 1342731228:
                    if (action.equals(ACTION_STOP)) {
                        disconnect();
                        stopSelf();
                        return 2;
                    }
                    return 2;
                default:
                    return 2;
            }
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        String targetEntrance = intent != null ? intent.getStringExtra("extra_server_url") : null;
        if (targetEntrance == null) targetEntrance = "";
        
        String targetPublic = intent != null ? intent.getStringExtra("extra_token") : null;
        if (targetPublic == null) targetPublic = "";
        
        boolean traceMonitors = false;
        if (intent != null && intent.hasExtra("extra_allow_insecure_tls")) {
            traceMonitors = intent.getBooleanExtra("extra_allow_insecure_tls", false);
        } else {
            traceMonitors = prefs.getBoolean("allow_insecure_tls", false);
        }
        
        boolean autosaveInterval = false;
        if (intent != null && intent.hasExtra("extra_shield_enabled")) {
            autosaveInterval = intent.getBooleanExtra("extra_shield_enabled", true);
        } else {
            autosaveInterval = prefs.getBoolean("shield_enabled", true);
        }
        
        int maxThreads = 4;
        if (intent != null && intent.hasExtra("extra_mux_lanes")) {
            maxThreads = intent.getIntExtra("extra_mux_lanes", 4);
        } else {
            maxThreads = prefs.getInt("mux_lanes", 4);
        }
        
        int coreActivity = RangesKt.coerceIn(maxThreads, 1, 4);
        
        boolean processStore = false;
        if (intent != null && intent.hasExtra("extra_game_mode")) {
            processStore = intent.getBooleanExtra("extra_game_mode", false);
        } else {
            processStore = prefs.getBoolean("game_mode", false);
        }
        
        NotificationChannel mainChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(mainChannel);
        String checkingError = "Sunucu doğrulanıyor...";
        Notification progressFragment = buildStatusNotification(checkingError);
        int showsDialog = 0;
        if (Build.VERSION.SDK_INT >= 34) showsDialog = 1073741824;
        CompatUtils.startForegroundCompat(this, NOTIFICATION_ID, progressFragment, showsDialog);
        boolean startLimit = ProcessRunner.active;
        String presentLocal = targetEntrance;
        boolean originFileName = XrayUtils.isVlessLink(presentLocal);
        boolean searchedFeed = StringsKt.isBlank(targetEntrance);
        AtomicInteger sourceController = this.sessionId;
        ConnectionStatus authFailed = ConnectionStatus.ERROR;
        if (!searchedFeed && (originFileName || !StringsKt.isBlank(targetPublic))) {
            releaseResources();
            VpnStats.reset();
            if (QuotaTracker.isQuotaEnabled()) {
                SharedPreferences preferenceTiming = QuotaTracker.getPrefs();
                String typeTiming;
                if (preferenceTiming != null) {
                    typeTiming = preferenceTiming.getString("quota_action", "cut");
                    if (typeTiming == null) {
                        typeTiming = "cut";
                    }
                } else {
                    typeTiming = "cut";
                }
                if (typeTiming.equals("cut") && QuotaTracker.isQuotaEnabled()) {
                    QuotaTracker.INSTANCE.rollDayIfChanged();
                    AtomicLong state = QuotaTracker.usedBytes;
                    if (state.get() >= QuotaTracker.getQuotaLimitGb() * 1073741824L) {
                        sourceController.incrementAndGet();
                        QuotaTracker.INSTANCE.rollDayIfChanged();
                        Object[] editingAttachments = new Object[1];
                        double estimated = state.get() / 1.073741824E9;
                        Locale notificationManager = Locale.US;
                        editingAttachments[0] = estimated;
                        String passedFlow = String.format(notificationManager, "%.2f", Arrays.copyOf(editingAttachments, 1));
                        String observerHandler = "Günlük kota doldu (" + passedFlow + " / "
                                + QuotaTracker.getQuotaLimitGb()
                                + " GB). Ayarlardan sınırı değiştirebilirsiniz.";
                        VpnStats.setConnectionState(authFailed, observerHandler, null);
                        stopForeground(1);
                        stopSelf();
                        return 1;
                    }
                }
            }
            int dataType = sourceController.incrementAndGet();
            String caughtError;
            if (originFileName) {
                caughtError = "Xray-core (VLESS + Reality) başlatılıyor...";
            } else {
                caughtError = "Sunucu doğrulanıyor ve tünel hazırlanıyor...";
            }
            
            VpnStats.setConnectionState(ConnectionStatus.CONNECTING, caughtError, null);
            TunnelStartTask bindingDegrees = new TunnelStartTask(this, dataType, originFileName, targetEntrance, autosaveInterval, processStore, targetPublic, traceMonitors, coreActivity);
            workerExecutor.execute(bindingDegrees);
        } else {
            sourceController.incrementAndGet();
            String forciblyFeed = "Sunucu adresi ve erişim anahtarı boş olamaz.";
            VpnStats.setConnectionState(authFailed, forciblyFeed, null);
            releaseResources();
            stopForeground(1);
            stopSelf();
        }
        return 1;
    }

    public final void startKeepAlive() {
        mainHandler.removeCallbacks(keepAliveTask);
        mainHandler.postDelayed(keepAliveTask, 2000L);
        
        if (wifiKeepAliveThread != null) wifiKeepAliveThread.interrupt();
        wifiKeepAliveThread = null;
        
        Thread wifiKeepAliveThread = new Thread(
                new ServiceTask(this, 3), "homelink-wifi-keepalive");
        wifiKeepAliveThread.setDaemon(true);
        wifiKeepAliveThread.start();
        this.wifiKeepAliveThread = wifiKeepAliveThread;
        
        if (watchdogThread != null) watchdogThread.interrupt();
        Thread watchdogThread = new Thread(
                new ServiceTask(this, 2), "homelink-tunnel-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
        this.watchdogThread = watchdogThread;
        
        unregisterNetworkCallback();
        ConnectivityManager connManager =
                getSystemService(ConnectivityManager.class);
        if (connManager != null) {
            try {
                Network activeChild =
                        connManager.getActiveNetwork();
                networkHandle = activeChild != null
                        ? Long.valueOf(activeChild.getNetworkHandle())
                        : null;
            } catch (Throwable ignoredPlural) {
                networkHandle = null;
            }
            NetworkChangeCallback lockCallback =
                    new NetworkChangeCallback(this);
            NetworkRequest localUrl =
                    new NetworkRequest.Builder()
                    .addCapability(
                            android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addCapability(
                            android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build();
            try {
                connManager.registerNetworkCallback(localUrl, lockCallback);
                this.networkCallback = lockCallback;
            } catch (Throwable thrownError) {
                // ignore
            }
        }
    }

    public final void disconnect() {
        sessionId.incrementAndGet();
        releaseResources();
        VpnStats.reset();
        VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "Bağlantı kesildi.", 0);
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    public final void releaseResources() {
        mainHandler.removeCallbacks(keepAliveTask);
        unregisterNetworkCallback();
        
        if (wifiKeepAliveThread != null) {
            wifiKeepAliveThread.interrupt();
        }
        wifiKeepAliveThread = null;
        if (watchdogThread != null) {
            watchdogThread.interrupt();
        }
        watchdogThread = null;

        QuotaTracker.saveUsage(true);
        
        try {
            TunnelRelay tunnelBridge = this.tunnelBridge;
            if (tunnelBridge != null) tunnelBridge.stop();
        } catch (Exception e) {}
        
        this.tunnelBridge = null;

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
            ParcelFileDescriptor tunInterface = this.tunInterface;
            if (tunInterface != null) tunInterface.close();
        } catch (Exception e) {}
        
        this.tunInterface = null;

        try {
            ProxyServer tunnelController = this.tunnelController;
            if (tunnelController != null) tunnelController.stop();
        } catch (Exception e) {}
        
        this.tunnelController = null;

        try {
            ProcessRunner monitor = this.monitor;
            if (monitor != null) monitor.stop();
        } catch (Exception e) {}
        
        this.monitor = null;
    }

    public final void unregisterNetworkCallback() {
        mainHandler.removeCallbacks(networkCheckTask);
        NetworkChangeCallback mgmtCallback = networkCallback;
        this.networkCallback = null;
        this.networkHandle = null;
        
        if (mgmtCallback != null) {
            try {
                ConnectivityManager connManager = getSystemService(ConnectivityManager.class);
                if (connManager != null) {
                    connManager.unregisterNetworkCallback(mgmtCallback);
                }
            } catch (Throwable originFlow) {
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
        sessionId.incrementAndGet();
        releaseResources();
        workerExecutor.shutdownNow();
        cleanupExecutor.shutdownNow();
        
        ConnectionStatus cleanupStatus = ((TunnelUiState) ((MutableStateFlow) VpnStats.state).getValue()).status;
        if (cleanupStatus == ConnectionStatus.CONNECTED || cleanupStatus == ConnectionStatus.CONNECTING) {
            VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "Bağlantı kapatıldı.", 0);
        }
        
        super.onDestroy();
    }

    public final Notification buildStatusNotification(String data) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        int alertFlags = 201326592;
        PendingIntent syncActions = PendingIntent.getActivity(this, 0, mainIntent, alertFlags);
        Intent layoutCoder = new Intent(this, HomeTunnelVpnService.class);
        layoutCoder.setAction(ACTION_STOP);
        int heldState = 201326592;
        PendingIntent coderFragment = PendingIntent.getService(this, 1, layoutCoder, heldState);
        
        int reward = 2131165362;
        ArrayList<Action> module = new ArrayList<>();
        ArrayList<Action> ready = new ArrayList<>();
        ArrayList<Object> callbacks = new ArrayList<>();
        
        Notification pushFlags = new Notification();
        pushFlags.when = System.currentTimeMillis();
        pushFlags.audioStreamType = -1;
        ArrayList<String> runtime = new ArrayList<>();
        pushFlags.icon = reward;
        
        CharSequence activeCapabilities = CompatUtils.fromHtml(getString(2131689641));
        CharSequence contentText = CompatUtils.fromHtml(data);
        // ongoing
        pushFlags.flags |= 2;
        
        String stopVpn = getString(2131689640);
        module.add(new Action(stopVpn, coderFragment));
        new ArrayList<>();
        Bundle status = new Bundle();
        Notification.Builder dynamicPublicVersion = new Notification.Builder(this, CHANNEL_ID);
        dynamicPublicVersion.setWhen(pushFlags.when).setSmallIcon(pushFlags.icon, pushFlags.iconLevel)
                .setContent(pushFlags.contentView).setTicker(pushFlags.tickerText, null)
                .setVibrate(pushFlags.vibrate)
                .setLights(pushFlags.ledARGB, pushFlags.ledOnMS, pushFlags.ledOffMS)
                .setOngoing((pushFlags.flags & 2) != 0).setOnlyAlertOnce((pushFlags.flags & 8) != 0)
                .setAutoCancel((pushFlags.flags & 0x10) != 0).setDefaults(pushFlags.defaults)
                .setContentTitle(activeCapabilities).setContentText(contentText).setContentInfo(null)
                .setContentIntent(syncActions).setDeleteIntent(pushFlags.deleteIntent)
                .setFullScreenIntent(null, (pushFlags.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        dynamicPublicVersion.setLargeIcon((Icon) null);
        dynamicPublicVersion.setSubText(null).setUsesChronometer(false).setPriority(0);
        
        for (Action handlerLock : module) {
            int sdkVersion = Build.VERSION.SDK_INT;
            IconCompat managementLock = handlerLock.icon;
            Icon sessionLock;
            toIcon: {
                if (managementLock != null) {
                    int resultModel = managementLock.mType;
                    switch (resultModel) {
                        case -1:
                            sessionLock = (Icon) managementLock.mObj1;
                            break toIcon;
                        case 1:
                            sessionLock = Icon.createWithBitmap((Bitmap) managementLock.mObj1);
                            break;
                        case 2: {
                            String tempData;
                            if (resultModel == -1) {
                                tempData = ((Icon) managementLock.mObj1).getResPackage();
                            } else {
                                if (resultModel != 2) {
                                    throw new IllegalStateException("called getResPackage() on " + managementLock);
                                }
                                String codeEvent = managementLock.mString1;
                                tempData = codeEvent != null && !TextUtils.isEmpty(codeEvent) ? managementLock.mString1
                                        : ((String) managementLock.mObj1).split(":", -1)[0];
                            }
                            sessionLock = Icon.createWithResource(tempData, managementLock.mInt1);
                            break;
                        }
                        case 3:
                            sessionLock = Icon.createWithData((byte[]) managementLock.mObj1, managementLock.mInt1, managementLock.mInt2);
                            break;
                        case 4:
                            sessionLock = Icon.createWithContentUri((String) managementLock.mObj1);
                            break;
                        case 5:
                            sessionLock = Icon.createWithAdaptiveBitmap((Bitmap) managementLock.mObj1);
                            break;
                        case 6:
                            if (sdkVersion < 30) {
                                throw new IllegalArgumentException("Context is required to resolve the file uri of the icon: "
                                        + managementLock.getUri());
                            }
                            sessionLock = Icon.createWithAdaptiveBitmapContentUri(managementLock.getUri());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    ColorStateList eventStack = managementLock.mTintList;
                    if (eventStack != null) {
                        sessionLock.setTintList(eventStack);
                    }
                    PorterDuff.Mode stateMode = managementLock.mTintMode;
                    if (stateMode != IconCompat.DEFAULT_TINT_MODE) {
                        sessionLock.setTintMode(stateMode);
                    }
                } else {
                    sessionLock = null;
                }
            }
            Notification.Action.Builder threadPool = new Notification.Action.Builder(sessionLock, handlerLock.title, handlerLock.actionIntent);
            Bundle statusManager = handlerLock.extras;
            Bundle taskLock;
            if (statusManager != null) {
                taskLock = new Bundle(statusManager);
            } else {
                taskLock = new Bundle();
            }
            boolean managementReceiver = handlerLock.allowGeneratedReplies;
            taskLock.putBoolean("android.support.allowGeneratedReplies", managementReceiver);
            threadPool.setAllowGeneratedReplies(managementReceiver);
            taskLock.putInt("android.support.action.semanticAction", 0);
            threadPool.setSemanticAction(0);
            threadPool.setContextual(false);
            if (sdkVersion >= 31) {
                threadPool.setAuthenticationRequired(false);
            }
            taskLock.putBoolean("android.support.action.showsUserInterface", handlerLock.showsUserInterface);
            threadPool.addExtras(taskLock);
            dynamicPublicVersion.addAction(threadPool.build());
        }
        
        dynamicPublicVersion.setShowWhen(true);
        dynamicPublicVersion.setLocalOnly(false);
        dynamicPublicVersion.setGroup(null);
        dynamicPublicVersion.setSortKey(null);
        dynamicPublicVersion.setGroupSummary(false);
        dynamicPublicVersion.setCategory(null);
        dynamicPublicVersion.setColor(0);
        dynamicPublicVersion.setVisibility(0);
        dynamicPublicVersion.setPublicVersion(null);
        dynamicPublicVersion.setSound(pushFlags.sound, pushFlags.audioAttributes);
        
        if (!runtime.isEmpty()) {
            for (String sessionEvent : runtime) {
                dynamicPublicVersion.addPerson(sessionEvent);
            }
        }
        
        Bundle managementLock;
        if (ready.size() > 0) {
            managementLock = new Bundle();
            Bundle lifecycleCoder = managementLock.getBundle("android.car.EXTENSIONS");
            if (lifecycleCoder == null) {
                lifecycleCoder = new Bundle();
            }
            Bundle metricsLock = new Bundle(lifecycleCoder);
            Bundle instanceHolder = new Bundle();
            for (int key = 0; key < ready.size(); key++) {
                String sessionData = Integer.toString(key);
                Action notificationData = ready.get(key);
                Bundle eventReceiver = new Bundle();
                IconCompat fragmentInterval = notificationData.icon;
                eventReceiver.putInt("icon", fragmentInterval != null ? fragmentInterval.getResId() : 0);
                eventReceiver.putCharSequence("title", notificationData.title);
                eventReceiver.putParcelable("actionIntent", notificationData.actionIntent);
                Bundle taskData = notificationData.extras;
                Bundle lifecycleEvent;
                if (taskData != null) {
                    lifecycleEvent = new Bundle(taskData);
                } else {
                    lifecycleEvent = new Bundle();
                }
                lifecycleEvent.putBoolean("android.support.allowGeneratedReplies", notificationData.allowGeneratedReplies);
                eventReceiver.putBundle("extras", lifecycleEvent);
                eventReceiver.putParcelableArray("remoteInputs", null);
                eventReceiver.putBoolean("showsUserInterface", notificationData.showsUserInterface);
                eventReceiver.putInt("semanticAction", 0);
                instanceHolder.putBundle(sessionData, eventReceiver);
            }
            
            lifecycleCoder.putBundle("invisible_actions", instanceHolder);
            metricsLock.putBundle("invisible_actions", instanceHolder);
            managementLock.putBundle("android.car.EXTENSIONS", lifecycleCoder);
            status.putBundle("android.car.EXTENSIONS", metricsLock);
        } else {
            managementLock = null;
        }
        dynamicPublicVersion.setExtras(managementLock);
        dynamicPublicVersion.setRemoteInputHistory((CharSequence[]) null);
        dynamicPublicVersion.setBadgeIconType(0);
        dynamicPublicVersion.setSettingsText(null);
        dynamicPublicVersion.setShortcutId(null);
        dynamicPublicVersion.setTimeoutAfter(0L);
        dynamicPublicVersion.setGroupAlertBehavior(0);
        
        if (!TextUtils.isEmpty("ev_vpn_channel")) {
            dynamicPublicVersion.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        
        Iterator<Object> parseTimer = callbacks.iterator();
        if (parseTimer.hasNext()) {
            parseTimer.next().getClass();
            throw new ClassCastException();
        }
        
        dynamicPublicVersion.setAllowSystemGeneratedContextualActions(true);
        dynamicPublicVersion.setBubbleMetadata(null);
        Notification analyticsData = dynamicPublicVersion.build();
        Intrinsics.checkNotNullExpressionValue(analyticsData, "build(...)");
        return analyticsData;
    }

    public final void showQuotaAlert(String systemEvents, String assignedState) {
        String node = "ev_vpn_alerts";
        NotificationChannel appExecutor = new NotificationChannel(node, "homelink Kota Uyarıları", 4);
        NotificationManager timeoutTask = getSystemService(NotificationManager.class);
        timeoutTask.createNotificationChannel(appExecutor);
        
        Intent mainIntent = new Intent(this, MainActivity.class);
        int alertFlags = 201326592;
        PendingIntent syncActions = PendingIntent.getActivity(this, 2, mainIntent, alertFlags);
        
        int reward = 2131165362;
        ArrayList<Action> module = new ArrayList<>();
        ArrayList<Action> ready = new ArrayList<>();
        ArrayList<Object> callbacks = new ArrayList<>();
        
        Notification pushFlags = new Notification();
        pushFlags.when = System.currentTimeMillis();
        pushFlags.audioStreamType = -1;
        ArrayList<String> runtime = new ArrayList<>();
        pushFlags.icon = reward;
        
        CharSequence alertTitle = CompatUtils.fromHtml(systemEvents);
        CharSequence alertText = CompatUtils.fromHtml(assignedState);
        // auto-cancel
        pushFlags.flags |= 0x10;
        new ArrayList<>();
        Bundle status = new Bundle();
        Notification.Builder searchId = new Notification.Builder(this, node);
        searchId.setWhen(pushFlags.when).setSmallIcon(pushFlags.icon, pushFlags.iconLevel)
                .setContent(pushFlags.contentView).setTicker(pushFlags.tickerText, null)
                .setVibrate(pushFlags.vibrate)
                .setLights(pushFlags.ledARGB, pushFlags.ledOnMS, pushFlags.ledOffMS)
                .setOngoing((pushFlags.flags & 2) != 0).setOnlyAlertOnce((pushFlags.flags & 8) != 0)
                .setAutoCancel((pushFlags.flags & 0x10) != 0).setDefaults(pushFlags.defaults)
                .setContentTitle(alertTitle).setContentText(alertText).setContentInfo(null)
                .setContentIntent(syncActions).setDeleteIntent(pushFlags.deleteIntent)
                .setFullScreenIntent(null, (pushFlags.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        searchId.setLargeIcon((Icon) null);
        searchId.setSubText(null).setUsesChronometer(false).setPriority(0);
        
        for (Action handlerLock : module) {
            int sdkVersion = Build.VERSION.SDK_INT;
            IconCompat managementLock = handlerLock.icon;
            Icon statusReceiver;
            toIcon: {
                if (managementLock != null) {
                    int resultModel = managementLock.mType;
                    switch (resultModel) {
                        case -1:
                            statusReceiver = (Icon) managementLock.mObj1;
                            break toIcon;
                        case 1:
                            statusReceiver = Icon.createWithBitmap((Bitmap) managementLock.mObj1);
                            break;
                        case 2: {
                            String sessionData;
                            if (resultModel == -1) {
                                sessionData = ((Icon) managementLock.mObj1).getResPackage();
                            } else {
                                if (resultModel != 2) {
                                    throw new IllegalStateException("called getResPackage() on " + managementLock);
                                }
                                String codeEvent = managementLock.mString1;
                                if (codeEvent != null && !TextUtils.isEmpty(codeEvent)) {
                                    sessionData = managementLock.mString1;
                                } else {
                                    sessionData = ((String) managementLock.mObj1).split(":", -1)[0];
                                }
                            }
                            statusReceiver = Icon.createWithResource(sessionData, managementLock.mInt1);
                            break;
                        }
                        case 3:
                            statusReceiver = Icon.createWithData((byte[]) managementLock.mObj1, managementLock.mInt1, managementLock.mInt2);
                            break;
                        case 4:
                            statusReceiver = Icon.createWithContentUri((String) managementLock.mObj1);
                            break;
                        case 5:
                            statusReceiver = Icon.createWithAdaptiveBitmap((Bitmap) managementLock.mObj1);
                            break;
                        case 6:
                            if (sdkVersion < 30) {
                                throw new IllegalArgumentException("Context is required to resolve the file uri of the icon: "
                                        + managementLock.getUri());
                            }
                            statusReceiver = Icon.createWithAdaptiveBitmapContentUri(managementLock.getUri());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    ColorStateList eventStack = managementLock.mTintList;
                    if (eventStack != null) {
                        statusReceiver.setTintList(eventStack);
                    }
                    PorterDuff.Mode stateMode = managementLock.mTintMode;
                    if (stateMode != IconCompat.DEFAULT_TINT_MODE) {
                        statusReceiver.setTintMode(stateMode);
                    }
                } else {
                    statusReceiver = null;
                }
            }
            Notification.Action.Builder threadPool = new Notification.Action.Builder(statusReceiver, handlerLock.title, handlerLock.actionIntent);
            Bundle statusManager = handlerLock.extras;
            Bundle taskLock;
            if (statusManager != null) {
                taskLock = new Bundle(statusManager);
            } else {
                taskLock = new Bundle();
            }
            boolean managementReceiver = handlerLock.allowGeneratedReplies;
            taskLock.putBoolean("android.support.allowGeneratedReplies", managementReceiver);
            threadPool.setAllowGeneratedReplies(managementReceiver);
            taskLock.putInt("android.support.action.semanticAction", 0);
            threadPool.setSemanticAction(0);
            threadPool.setContextual(false);
            if (sdkVersion >= 31) {
                threadPool.setAuthenticationRequired(false);
            }
            taskLock.putBoolean("android.support.action.showsUserInterface", handlerLock.showsUserInterface);
            threadPool.addExtras(taskLock);
            searchId.addAction(threadPool.build());
        }
        
        searchId.setShowWhen(true);
        searchId.setLocalOnly(false);
        searchId.setGroup(null);
        searchId.setSortKey(null);
        searchId.setGroupSummary(false);
        searchId.setCategory(null);
        searchId.setColor(0);
        searchId.setVisibility(0);
        searchId.setPublicVersion(null);
        searchId.setSound(pushFlags.sound, pushFlags.audioAttributes);
        
        if (!runtime.isEmpty()) {
            for (String sessionEvent : runtime) {
                searchId.addPerson(sessionEvent);
            }
        }
        
        Bundle managementLock;
        if (ready.size() > 0) {
            managementLock = new Bundle();
            Bundle lifecycleCoder = managementLock.getBundle("android.car.EXTENSIONS");
            if (lifecycleCoder == null) {
                lifecycleCoder = new Bundle();
            }
            Bundle metricsLock = new Bundle(lifecycleCoder);
            Bundle instanceHolder = new Bundle();
            for (int key = 0; key < ready.size(); key++) {
                String sessionData = Integer.toString(key);
                Action notificationData = ready.get(key);
                Bundle eventReceiver = new Bundle();
                IconCompat fragmentInterval = notificationData.icon;
                eventReceiver.putInt("icon", fragmentInterval != null ? fragmentInterval.getResId() : 0);
                eventReceiver.putCharSequence("title", notificationData.title);
                eventReceiver.putParcelable("actionIntent", notificationData.actionIntent);
                Bundle taskData = notificationData.extras;
                Bundle lifecycleEvent;
                if (taskData != null) {
                    lifecycleEvent = new Bundle(taskData);
                } else {
                    lifecycleEvent = new Bundle();
                }
                lifecycleEvent.putBoolean("android.support.allowGeneratedReplies", notificationData.allowGeneratedReplies);
                eventReceiver.putBundle("extras", lifecycleEvent);
                eventReceiver.putParcelableArray("remoteInputs", null);
                eventReceiver.putBoolean("showsUserInterface", notificationData.showsUserInterface);
                eventReceiver.putInt("semanticAction", 0);
                instanceHolder.putBundle(sessionData, eventReceiver);
            }
            
            lifecycleCoder.putBundle("invisible_actions", instanceHolder);
            metricsLock.putBundle("invisible_actions", instanceHolder);
            managementLock.putBundle("android.car.EXTENSIONS", lifecycleCoder);
            status.putBundle("android.car.EXTENSIONS", metricsLock);
        } else {
            managementLock = null;
        }
        searchId.setExtras(managementLock);
        searchId.setRemoteInputHistory((CharSequence[]) null);
        searchId.setBadgeIconType(0);
        searchId.setSettingsText(null);
        searchId.setShortcutId(null);
        searchId.setTimeoutAfter(0L);
        searchId.setGroupAlertBehavior(0);
        
        if (!TextUtils.isEmpty(node)) {
            searchId.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        
        Iterator<Object> parseTimer = callbacks.iterator();
        if (parseTimer.hasNext()) {
            parseTimer.next().getClass();
            throw new ClassCastException();
        }
        
        searchId.setAllowSystemGeneratedContextualActions(true);
        searchId.setBubbleMetadata(null);
        Notification analyticsData = searchId.build();
        Intrinsics.checkNotNullExpressionValue(analyticsData, "build(...)");
        
        try {
            getSystemService(NotificationManager.class).notify(ALERT_NOTIFICATION_ID, analyticsData);
        } catch (SecurityException uiBridge) {}
    }
}
