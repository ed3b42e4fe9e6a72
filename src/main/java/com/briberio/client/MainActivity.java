package com.briberio.client;

import app.ui.MainBinding;

import app.ui.InsetsListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import app.net.NetworkUtils;

import app.iter.XrayUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import app.tunnel2.ActivityResultHandler;
import app.tunnel2.AssetWebViewClient;
import app.tunnel2.ResetIdleSpeedsKt;
import app.tunnel2.ObserveChatFeedKt;
import app.tunnel2.ObserveVpnStateKt;
import app.tunnel2.ObserveLanFeedKt;
import app.tunnel2.ConnectionStatus;
import app.tunnel2.FileChooserClient;
import app.tunnel2.JsBridge;
import app.tunnel2.JsDispatchTask;
import app.tunnel2.KeepAlive;
import app.tunnel2.KeepAliveConfig;
import app.tunnel2.RecentFlow;
import app.tunnel2.ProcessRunner;
import app.tunnel2.ServerProfile;
import app.tunnel2.QuotaTracker;
import app.tunnel2.ShieldUpdateJob;
import app.tunnel2.SpeedSample;
import app.tunnel2.DefaultHttpClientFactory;
import app.tunnel2.TunnelUiState;
import app.tunnel2.VpnStats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity: full-screen WebView hosting the web client.
 * Handles JavaScript bridging and starts the VPN services.
 */
public final class MainActivity extends Activity {
    public String pendingGame, pendingDevice, pendingRoom, pendingPassword;
    public String pendingHost, pendingKey;

    public MainBinding binding;
    /**
     * Holds the APK waiting for install permission. It is consumed in onResume.
     */
    public File pendingInstallFile;

    public final Lazy httpClient;
    public final ActivityResultHandler fileLauncher;
    public final ActivityResultHandler settingsLauncher;
    public final ActivityResultHandler vpnLauncher;
    public final ActivityResultHandler notificationLauncher;

    /** The activity's coroutine scope; onDestroy cancels it. */
    public final CoroutineScope lifecycleScope = CoroutineScopeKt.MainScope();

    public ValueCallback fileChooserCallback;

    public volatile boolean homeUnlocked;

    /**
     * Null until a measurement exists, and sent to the page as JSON null until then.
     */
    public volatile Long latencyMs;

    public MainActivity() {
        DefaultHttpClientFactory sslInit = new DefaultHttpClientFactory(0);
        this.httpClient = LazyKt.lazy(sslInit);

        // Each handler's mode is also its request code in onActivityResult and
        // onRequestPermissionsResult.
        this.fileLauncher = new ActivityResultHandler(this, 0);
        this.settingsLauncher = new ActivityResultHandler(this, 1);
        this.vpnLauncher = new ActivityResultHandler(this, 2);
        this.notificationLauncher = new ActivityResultHandler(this, 3);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // A picked file arrives only with RESULT_OK; anything else reports a cancel.
            this.fileLauncher.onActivityResult(resultCode == RESULT_OK && data != null ? data.getData() : null);
        } else if (requestCode == 1) {
            this.settingsLauncher.onActivityResult(resultCode);
        } else if (requestCode == 2) {
            this.vpnLauncher.onActivityResult(resultCode);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            this.notificationLauncher.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = this.getLayoutInflater().inflate(R.layout.activity_main, null, false);

        WebView webview = null;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Only the children of the inflated root are searched, not the root itself. A layout
            // without R.id.web_view fails fast here.
            int index = 0, n = group.getChildCount();
            loop: while (index < n) {
                webview = group.getChildAt(index).findViewById(R.id.web_view);
                if (webview != null) break loop;
                index++;
            }
        }
        if (webview == null) {
            String idName = root.getResources().getResourceName(R.id.web_view);
            throw new NullPointerException("Missing required view with ID: ".concat(idName));
        }

        MainBinding binding = new MainBinding((FrameLayout) root, 16, webview);

        this.binding = binding;
        this.setContentView(root);

        MainBinding rootBinding;
        rootBinding = this.binding;
        if (rootBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        InsetsListener insetsListener = new InsetsListener(8);
        rootBinding.root.setOnApplyWindowInsetsListener(insetsListener);

        VpnStats.setAppContext(this);

        QuotaTracker.INSTANCE.initialize(this);

        SharedPreferences appPrefs = this.getApplicationContext().getSharedPreferences("ev_vpn_prefs", 0);
        // A stored "profiles" entry is removed on every start, so profiles are never read from
        // that key in these prefs.
        if (appPrefs.contains("profiles")) {
            appPrefs.edit().remove("profiles").apply();
        }

        CoroutineScope scope = this.lifecycleScope;
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ShieldUpdateJob(this, null));

        WebView.setWebContentsDebuggingEnabled(false);

        MainBinding webBinding;
        webBinding = this.binding;
        if (webBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        webview = webBinding.webView;
        webview.setBackgroundColor(Color.parseColor("#09090B"));
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // No HTTP cache is used, so every load fetches the current assets.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A fixed 100 percent text zoom keeps the page layout independent of the system font size.
        webSettings.setTextZoom(100);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webview.setWebViewClient(new AssetWebViewClient(this));
        // The page reaches native code through the name "AndroidVpn". onDestroy removes the
        // interface under the same name.
        webview.addJavascriptInterface(new JsBridge(this), "AndroidVpn");
        webview.setWebChromeClient(new FileChooserClient(this));

        boolean liveDev = false;
        Intent launchIntent = this.getIntent();
        // The live_dev extra switches to a page served on localhost port 1421 instead of the
        // packaged index.
        if (launchIntent != null && launchIntent.getBooleanExtra("live_dev", false)) liveDev = true;
        // Only a debuggable build honours it, so no other app can hand the bridge to a page of its own.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) liveDev = false;
        if (liveDev) {
            webview.loadUrl("http://localhost:1421/");
        } else {
            webview.loadUrl("https://appassets.app.example/index.html");
        }

        BuildersKt.launch(this.lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ObserveVpnStateKt.observeVpnState(this, c));

        BuildersKt.launch(this.lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ObserveLanFeedKt.observeLanFeed(this, c));

        BuildersKt.launch(this.lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ObserveChatFeedKt.observeChatFeed(this, c));

        BuildersKt.launch(this.lifecycleScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ResetIdleSpeedsKt.resetIdleSpeeds(this, c));
    }

    @Override
    public final void onDestroy() {
        MainBinding binding;
        binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding.webView.removeJavascriptInterface("AndroidVpn");
        binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding.webView.destroy();
        CoroutineScopeKt.cancel(this.lifecycleScope, null);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        MainBinding binding;
        // The flag is cleared before the WebView is paused. Any Throwable from the pause is
        // caught, so super.onPause() always runs.
        ProcessRunner.inForeground = false;
        try {
            binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding.webView.onPause();
            binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding.webView.pauseTimers();
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainBinding binding;
        // The flag is set after super.onResume(). WebView failures are caught so the
        // pending-install check below still runs.
        ProcessRunner.inForeground = true;
        try {
            binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding.webView.onResume();
            binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding.webView.resumeTimers();
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }

        File f = this.pendingInstallFile;
        if (f != null && f.exists()) {
            // The install resumes only once the user has granted the unknown-sources permission.
            // Otherwise the file stays pending for the next resume.
            if (this.getPackageManager().canRequestPackageInstalls()) {
                // Cleared before installApk runs, so one resume starts the install at most once.
                this.pendingInstallFile = null;
                this.installApk(f);
            }
        }
    }

    public final void installApk(File file) {
        // Without the install permission, the file is remembered and the settings screen is
        // opened. onResume retries once the user comes back.
        if (!this.getPackageManager().canRequestPackageInstalls()) {
            this.pendingInstallFile = file;
            Intent permIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.getPackageName()));
            permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(permIntent);
            return;
        }
        FileProvider.SimplePathStrategy pathStrategy = FileProvider.getPathStrategy(this, this.getApplicationContext().getPackageName() + ".fileprovider");
        String filePath;
        try {
            // The canonical path resolves "..", "." and symbolic links, so the containment test
            // below compares real locations. If it cannot be resolved, the install is abandoned
            // with IllegalArgumentException.
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        Map.Entry entry = null;
        Set<Map.Entry> roots = (Set) pathStrategy.mRoots.entrySet();
        for (Map.Entry rootEntry : roots) {
            String rootPath = ((File) rootEntry.getValue()).getPath();
            // Keeps the configured root with the longest path that still contains the file, so a
            // nested root wins over its parent directory.
            if (FileProvider.SimplePathStrategy.belongsToRoot(filePath, rootPath) && (entry == null || rootPath.length() > ((File) entry.getValue()).getPath().length())) {
                entry = rootEntry;
            }
        }
        if (entry == null) {
            // A file outside every configured root cannot be shared through the FileProvider, so
            // no install intent is sent.
            throw new IllegalArgumentException("Failed to find configured root that contains " + filePath);
        }

        String rootPath = ((File) entry.getValue()).getPath();
        String relPath;
        // Cuts the root prefix plus its separator. With root "/data/x/cache" and file
        // "/data/x/cache/upd/a.apk", relPath is "upd/a.apk"; a root already ending in "/" has no
        // extra separator to skip.
        if (rootPath.endsWith("/")) {
            relPath = filePath.substring(rootPath.length());
        } else {
            relPath = filePath.substring(rootPath.length() + 1);
        }

        // The root name and the relative path are encoded separately, and "/" stays unescaped, so
        // "upd/a.apk" under root name "r" becomes the path "r/upd/a.apk" of a content URI on the
        // FileProvider authority.
        String encoded = Uri.encode((String) entry.getKey()) + '/' + Uri.encode(relPath, "/");
        Uri contentUri = new Uri.Builder().scheme("content")
            .authority(pathStrategy.mAuthority).encodedPath(encoded).build();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // FLAG_GRANT_READ_URI_PERMISSION lets the package installer read the content URI, and
        // FLAG_ACTIVITY_NEW_TASK is added after it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    public final void startTunnel(String serverUrl, String token) {
        Intent intent = new Intent(this, HomeTunnelVpnService.class);
        intent.setAction("com.briberio.client.action.START");

        intent.putExtra("extra_server_url", serverUrl);
        intent.putExtra("extra_token", token);

        boolean allow = this.allowInsecureTls();
        intent.putExtra("extra_allow_insecure_tls", allow);

        SharedPreferences shieldPrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
        boolean shieldOn = shieldPrefs.getBoolean("shield_enabled", true);
        intent.putExtra("extra_shield_enabled", shieldOn);

        SharedPreferences muxPrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
        int lanes = RangesKt.coerceIn(muxPrefs.getInt("mux_lanes", 4), 1, 4);
        intent.putExtra("extra_mux_lanes", lanes);

        SharedPreferences gamePrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
        boolean gameOn = gamePrefs.getBoolean("game_mode", false);
        intent.putExtra("extra_game_mode", gameOn);

        // Starts the service as a foreground service. Android then expects the service to call
        // startForeground promptly.
        this.startForegroundService(intent);
    }

    // Auto-detect WS URL from profiles
    public final String resolveWsBaseUrl() {
        String wsBase;
        Iterable profiles = NetworkUtils.getProfiles(this);
        Iterator it = profiles.iterator();
        ServerProfile profile;
        while (true) {
            if (!it.hasNext()) {
                profile = null;
                break;
            }
            profile = (ServerProfile) it.next();
            // The "oracle-cf" profile is preferred, but only when its address is not a VLESS link.
            // Otherwise the search moves on, and profile ends as null if nothing matches.
            if (Intrinsics.areEqual(profile.id, "oracle-cf")) {
                if (!XrayUtils.isVlessLink(profile.serverUrl)) {
                    break;
                }
            }
        }
        ServerProfile oracle = profile;
        String url = oracle != null ? oracle.serverUrl : null;
        if (url == null) {
            // Fallback is the first unlocked profile whose address is not a VLESS link. With no
            // such profile the URL is "", which leads to the default relay below.
            ServerProfile first = null;
            for (Object item : profiles) {
                ServerProfile p = (ServerProfile) item;
                if (p.locked) {
                    continue;
                }
                if (!XrayUtils.isVlessLink(p.serverUrl) && !StringsKt.isBlank(p.serverUrl)) {
                    first = p;
                    break;
                }
            }
            if (first != null) url = first.serverUrl;
            else url = "";
        }
        String raw = StringsKt.trim((CharSequence) url).toString();
        String base = StringsKt.trimEnd(raw, '/');
        if (StringsKt.startsWith(base, "https://", true)) {
            String sub = base.substring(8);
            wsBase = "wss://".concat(sub);
        } else if (StringsKt.startsWith(base, "http://", true)) {
            String sub = base.substring(7);
            wsBase = "ws://".concat(sub);
        } else if (StringsKt.startsWith(base, "wss://", true)) {
            wsBase = base;
        } else if (StringsKt.startsWith(base, "ws://", true)) {
            wsBase = base;
        } else {
            wsBase = "wss://ws-relay.example";
        }
        return wsBase;
    }

    public final void startLanVpn(String room, String deviceName, String password, String game) {
        ConnectionStatus status = ((TunnelUiState) VpnStats.state.getValue()).status;
        // The home tunnel is stopped first when it is connected or still connecting, so the two
        // VPN services are not started together.
        if (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING) {
            Intent stopIntent = new Intent(this, HomeTunnelVpnService.class);
            stopIntent.setAction("com.briberio.client.action.STOP");
            this.startService(stopIntent);
        }
        Intent intent = new Intent(this, LanVpnService.class);
        intent.setAction("com.briberio.client.LAN_START");
        intent.putExtra("ws_base", this.resolveWsBaseUrl());
        intent.putExtra("room", room);
        intent.putExtra("device_name", deviceName);
        intent.putExtra("password", password);
        intent.putExtra("game", game);
        this.startForegroundService(intent);
    }

    /**
     * Never returns null. A usable active profile supplies its token, and otherwise the stored
     * "token" value is used, or "" when it is absent.
     */
    public final String getToken() {
        ServerProfile profile = NetworkUtils.getActiveProfile(this);
        if (profile != null && !StringsKt.isBlank(profile.serverUrl)) {
            return StringsKt.trim((CharSequence) profile.token).toString();
        }
        SharedPreferences prefs = this.getSharedPreferences("ev_vpn_prefs", 0);
        String serverUrl = this.getServerUrl();
        String result = prefs.getString("token", "");
        if (result == null) {
            result = "";
        }
        if (XrayUtils.isVlessLink(serverUrl)) {
            return result;
        }
        if (!StringsKt.isBlank(result)) {
            return result;
        }
        return "";
    }

    /**
     * Never returns null. The active profile's address comes first, then the stored "server_url",
     * then "".
     */
    public final String getServerUrl() {
        ServerProfile profile = NetworkUtils.getActiveProfile(this);
        String url = null;
        if (profile != null) {
            String profileUrl = profile.serverUrl;
            if (profileUrl != null) {
                url = StringsKt.trim((CharSequence) profileUrl).toString();
            }
        }
        if (url == null) url = "";
        if (url.length() > 0) return url;

        SharedPreferences settings = this.getSharedPreferences("ev_vpn_prefs", 0);
        String result = settings.getString("server_url", "");
        if (result == null) {
            result = "";
        }
        if (StringsKt.isBlank(result)) {
            result = "";
        }
        return result;
    }

    /**
     * The launchable apps on the device other than this one, as a JSON array of
     * {packageName, label} sorted by label, for the page's app list.
     */
    public final String listInstalledApps() {
        PackageManager pm = this.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TreeMap<String, JSONObject> byLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
                String packageName = info.activityInfo.packageName;
                if (packageName.equals(this.getPackageName())) continue;
                String label = String.valueOf(info.loadLabel(pm));
                byLabel.put(label + '\u0000' + packageName, new JSONObject().put("packageName", packageName).put("label", label));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        JSONArray apps = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject app : byLabel.values()) {
            if (seen.add(app.optString("packageName"))) apps.put(app);
        }
        return apps.toString();
    }

    /** Sends the app list to window.__onInstalledApps; runs on the UI thread. */
    public final void showInstalledApps(String appsJson) {
        new JsDispatchTask(this, appsJson, 6).run();
    }

    public final boolean allowInsecureTls() {
        SharedPreferences settings = this.getSharedPreferences("ev_vpn_prefs", 0);
        return settings.getBoolean("allow_insecure_tls", false);
    }

    public static final String mimeTypeFor(MainActivity activity, String fileName) {
        Locale locale = Locale.US;
        // Locale.US makes the extension match independent of the device locale. Under a Turkish
        // locale, for example, "I" lowercases to a dotless i. Unknown extensions are sent as
        // application/octet-stream.
        String lowerCase = fileName.toLowerCase(locale);
        String result = "text/html";
        if (!lowerCase.endsWith(".html"))
            if (lowerCase.endsWith(".js") || lowerCase.endsWith(".mjs"))
                result = "text/javascript";
            else if (lowerCase.endsWith(".css"))
                result = "text/css";
            else if (lowerCase.endsWith(".woff2"))
                result = "font/woff2";
            else if (lowerCase.endsWith(".woff"))
                result = "font/woff";
            else if (lowerCase.endsWith(".ttf"))
                result = "font/ttf";
            else if (lowerCase.endsWith(".svg"))
                result = "image/svg+xml";
            else if (lowerCase.endsWith(".png"))
                result = "image/png";
            else if (lowerCase.endsWith(".json"))
                result = "application/json";
            else
                result = "application/octet-stream";
        return result;
    }

    public static Triple parseVersion(String version) {
        String text = "";
        if (version != null)
            text = version;
        // A null input is treated as "". Only the first three dot-separated parts are read.
        String core = StringsKt.trimStart(StringsKt.trim((CharSequence) text).toString(), 'v', 'V');
        core = StringsKt.substringBefore(core, '-', core);
        core = StringsKt.substringBefore(core, '+', core);
        List parts = StringsKt.split(core, new char[]{'.'}, false, 0);
        Integer major = null;
        String majorPart = (String) CollectionsKt.getOrNull(parts, 0);
        if (majorPart != null) {
            major = StringsKt.toIntOrNull(majorPart);
        }
        int majorVal;
        // A part that is absent or yields no Integer counts as 0, so "3" compares as 3.0.0.
        if (major == null) {
            majorVal = 0;
        } else {
            majorVal = major;
        }
        Integer minor = null;
        String minorPart = (String) CollectionsKt.getOrNull(parts, 1);
        if (minorPart != null) {
            Integer m = StringsKt.toIntOrNull(minorPart);
            if (m != null) minor = m;
        }
        int minorVal;
        if (minor == null) {
            minorVal = 0;
        } else {
            minorVal = minor;
        }
        Integer patch = null;
        String patchPart = (String) CollectionsKt.getOrNull(parts, 2);
        if (patchPart != null) {
            Integer p = StringsKt.toIntOrNull(patchPart);
            if (p != null) patch = p;
        }
        int patchVal;
        if (patch == null) {
            patchVal = 0;
        } else {
            patchVal = patch;
        }
        return new Triple(majorVal, minorVal, patchVal);
    }

    // True when the given build number, or else the version name, is newer than this build
    public static final boolean requiresUpdate(MainActivity activity, Integer versionCode, String versionName) {
        boolean result;

        // A positive build number other than 62 decides on its own: 63 gives true, 61 gives false.
        // A null, zero, negative or exactly 62 build number falls back to comparing the version
        // name.
        if (versionCode != null && versionCode > 0 && versionCode != 62) {
            result = versionCode > 62;
        } else {
            if (versionName == null || StringsKt.isBlank(versionName)) return false;

            Triple minVer = parseVersion("3.4.6");
            int minMajor = ((Number) minVer.getFirst()).intValue();
            int minMinor = ((Number) minVer.getSecond()).intValue();
            int minPatch = ((Number) minVer.getThird()).intValue();

            Triple current = parseVersion(versionName);
            int curMajor = ((Number) current.getFirst()).intValue();
            int curMinor = ((Number) current.getSecond()).intValue();
            int curPatch = ((Number) current.getThird()).intValue();

            // Compares major, then minor, then patch against 3.4.6, and only a strictly greater
            // version counts. "3.5" becomes 3.5.0 and gives true, "3.4.6" gives false, and "2.9.9"
            // gives false.
            if (curMajor != minMajor) {
                if (curMajor > minMajor) return true;
                return false;
            }
            if (curMinor != minMinor) {
                if (curMinor > minMinor) return true;
                return false;
            }
            if (curPatch > minPatch) return true;
            return false;
        }

        return result;
    }

    public static final void pushState(MainActivity activity, TunnelUiState state) {
        String stateJson = activity.buildStateJson(state).toString();
        MainBinding binding = activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding.webView.post(new JsDispatchTask(activity, stateJson, 0));
    }

    public static final void postSettingsToWeb(MainActivity activity) {
        JSONObject json = activity.getConfigJson();
        String configJson = json.toString();
        MainBinding binding = activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding.webView.post(new JsDispatchTask(activity, configJson, 1));
    }

    public final JSONObject buildStateJson(TunnelUiState state) {
        try {
            JSONObject json = new JSONObject();
            String status;
            // The mapping follows the declaration order of ConnectionStatus. Reordering its
            // constants changes the status strings sent to the page, and a fifth constant throws
            // here.
            switch (state.status.ordinal()) {
                case 0:
                    status = "disconnected";
                    break;
                case 1:
                    status = "connecting";
                    break;
                case 2:
                    status = "connected";
                    break;
                case 3:
                    status = "error";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            JSONArray history = new JSONArray();
            for (SpeedSample sample : (List<SpeedSample>) state.speedHistory) {
                JSONObject entry = new JSONObject();
                entry.put("downBps", sample.downBps);
                entry.put("upBps", sample.upBps);
                entry.put("timestampMs", sample.timestampMs);
                history.put(entry);
            }

            JSONArray recentFlows = new JSONArray();
            for (RecentFlow flow : (List<RecentFlow>) state.recentFlows) {
                JSONObject entry = new JSONObject();
                entry.put("id", flow.id);
                entry.put("host", flow.host);
                entry.put("port", flow.port);
                entry.put("protocol", flow.protocol);
                entry.put("mode", flow.mode);
                entry.put("timestampMs", flow.timestampMs);
                recentFlows.put(entry);
            }

            json.put("status", status);
            json.put("message", state.message);
            json.put("localPort", state.localPort);
            json.put("activeConnections", state.activeConnections);
            json.put("totalConnections", state.totalConnections);
            json.put("bytesSent", state.bytesSent);
            json.put("bytesReceived", state.bytesReceived);
            json.put("uploadSpeedBps", state.uploadSpeedBps);
            json.put("downloadSpeedBps", state.downloadSpeedBps);
            json.put("dnsCacheHits", state.dnsCacheHits);

            // Called before usedBytes is read, so the figure sent belongs to the day that
            // rollDayIfChanged has settled on.
            QuotaTracker.INSTANCE.rollDayIfChanged();
            json.put("quotaUsedBytes", QuotaTracker.usedBytes.get());
            // The limit is stored in gigabytes and sent in bytes. 1073741824 is 2^30, so a 5 GB
            // limit is sent as 5368709120.
            json.put("quotaLimitBytes", QuotaTracker.getQuotaLimitGb() * 1073741824L);
            json.put("quotaEnabled", QuotaTracker.isQuotaEnabled());

            json.put("shieldBlockedCount", state.shieldBlockedCount);

            // A start time of 0 or below is sent as JSON null rather than as the epoch.
            json.put(
                    "connectedAtEpochMs",
                    state.connectedAtEpochMs > 0L ? state.connectedAtEpochMs : JSONObject.NULL);
            Long latency = this.latencyMs;
            json.put("latencyMs", latency != null ? latency.longValue() : JSONObject.NULL);

            // Display a host label instead of the raw server link
            String rawUrl = this.getServerUrl();
            String serverHost = "Ev Sunucusu";
            if (XrayUtils.isVlessLink(rawUrl)) {
                Object primary;
                try {
                    primary = XrayUtils.parseVlessLink(rawUrl).address;
                } catch (Throwable t) {
                    primary = ResultKt.createFailure(t);
                }
                // If the VLESS link cannot be parsed, the caught result is not a host string, and
                // the fixed "VLESS Sunucusu" label is used instead.
                serverHost = (String) (primary instanceof Result.Failure ? "VLESS Sunucusu" : primary);
            } else {
                try {
                    // A URI without a host, a blank host or a URI that fails to parse keeps the
                    // "Ev Sunucusu" label.
                    String uriHost = new URI(rawUrl).getHost();
                    if (uriHost != null) {
                        if (StringsKt.isBlank(uriHost)) {
                            uriHost = null;
                        }
                        if (uriHost != null) {
                            serverHost = uriHost;
                        }
                    }
                } catch (Exception e) {
                    // Unparsable URL: keep the default label
                }
            }
            json.put("serverHost", serverHost);
            json.put("speedHistory", history);
            json.put("recentFlows", recentFlows);
            return json;
        } catch (JSONException e) {
            // JSONException is checked, and it is rethrown unwrapped here rather than declared.
            throw sneakyThrow(e);
        }
    }

    public final JSONObject getConfigJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray packages = new JSONArray();

            SharedPreferences settings = this.getSharedPreferences("ev_vpn_prefs", 0);
            // A missing "excluded_packages" set yields an empty array rather than an error.
            Set empty = SetsKt.emptySet();
            Set<String> excluded = settings.getStringSet("excluded_packages", empty);
            Iterator iter = (excluded != null ? CollectionsKt.toList(excluded) : empty).iterator();
            while (iter.hasNext()) {
                String p = (String) iter.next();
                packages.put(p);
            }
            json.put("serverUrl", this.getServerUrl());
            json.put("token", this.getToken());
            SharedPreferences bypassPrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
            boolean bypassYoutube = bypassPrefs.getBoolean("bypass_youtube", true);
            json.put("bypassYoutube", bypassYoutube);
            boolean allowInsecureTlsVal = this.allowInsecureTls();
            json.put("allowInsecureTls", allowInsecureTlsVal);
            SharedPreferences shieldPrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
            boolean shieldVal = shieldPrefs.getBoolean("shield_enabled", true);
            json.put("shieldEnabled", shieldVal);
            SharedPreferences muxPrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
            int muxVal = RangesKt.coerceIn(muxPrefs.getInt("mux_lanes", 4), 1, 4);
            json.put("muxLanes", muxVal);
            SharedPreferences gamePrefs = this.getSharedPreferences("ev_vpn_prefs", 0);
            boolean gameModeVal = gamePrefs.getBoolean("game_mode", false);
            json.put("gameMode", gameModeVal);
            json.put("excludedPackages", packages);
            {
                JSONObject quotaObj = new JSONObject();
                quotaObj.put("enabled", QuotaTracker.isQuotaEnabled());
                quotaObj.put("limitGb", QuotaTracker.getQuotaLimitGb());
                SharedPreferences quotaPrefs = QuotaTracker.getPrefs();
                String quotaAction = "cut";
                if (quotaPrefs != null) {
                    String stored = quotaPrefs.getString("quota_action", "cut");
                    if (stored != null) {
                        quotaAction = stored;
                    }
                }
                quotaObj.put("action", quotaAction);
                json.put("quota", quotaObj);
            }

            KeepAliveConfig config = KeepAlive.loadConfig(this);
            JSONObject keepAliveObj = new JSONObject();
            keepAliveObj.put("enabled", config.enabled);
            keepAliveObj.put("autoLogin", config.autoLogin);
            keepAliveObj.put("username", config.username);
            keepAliveObj.put("password", config.password);
            keepAliveObj.put("portalUrl", config.portalUrl);
            json.put("keepAlive", keepAliveObj);

            boolean show = homeUnlocked;
            String activeId = NetworkUtils.getActiveProfileId(this);

            JSONArray profilesArr = new JSONArray();
            for (Object item : NetworkUtils.getProfiles(this)) {
                ServerProfile p = (ServerProfile) item;
                // Locked profiles hide their address and token unless shown or active
                boolean expose = !p.locked || show || Intrinsics.areEqual(p.id, activeId);
                JSONObject obj = new JSONObject();
                obj.put("id", p.id);
                obj.put("name", p.name);
                obj.put("serverUrl", expose ? p.serverUrl : "");
                obj.put("token", expose ? p.token : "");
                obj.put("locked", p.locked);
                profilesArr.put(obj);
            }
            json.put("profiles", profilesArr);

            Context appCtx = this.getApplicationContext();
            String activeIdVal = appCtx.getSharedPreferences("ev_vpn_prefs", 0)
                .getString("active_profile_id", "");
            if (activeIdVal == null) activeIdVal = "";
            json.put("activeProfileId", activeIdVal);
            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
