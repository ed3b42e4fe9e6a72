/*
 * Exposes native operations to the JavaScript page in the activity's WebView, and pushes JSON
 * results back to it. Each annotated method is callable from the page; the static send* helpers
 * and postVerifyResult reply by posting small tasks onto the WebView's thread. Quick reads of
 * preferences or shared stores return a JSON string directly. Network jobs are launched as
 * coroutines in the activity's lifecycle scope and report back later, and UI or VPN actions are
 * handed to runOnUiThread. A few calls, such as requestDeviceAccess, switchProfile,
 * pingAllProfiles and readClipboard, block the calling bridge thread until they finish or time
 * out, and settings shared between methods live in the "ev_vpn_prefs" and "bpdies_access_prefs"
 * preference files and in activity fields such as homeUnlocked.
 */
package app.tunnel2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.briberio.client.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.internal.connection.RealCall;

import tasks.ClipboardTask;
import app.net.NetworkUtils;
import app.iter.XrayUtils;

/** Methods exposed to the JavaScript UI running in the main WebView. */
public final class JsBridge {
   /**
    * The one activity every method goes through: its preferences, its WebView binding, its
    * lifecycle scope and its UI thread. Nothing here replaces it after construction.
    */
   public final MainActivity activity;

   public JsBridge(MainActivity activity) {
      this.activity = activity;
   }

   /**
    * Builds a client for the profile that findActiveProfile picks and returns it with that
    * profile's normalized URL; the token half of the chosen pair is dropped. Returns null when no
    * usable profile exists, so callers must check before using either half.
    */
   public static final Pair<String, OkHttpClient> buildProfileTarget(JsBridge jsBridge) {
      Pair<String, String> activeProfile = jsBridge.findActiveProfile();
      if (activeProfile == null) {
         return null;
      } else {
         OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
         final TimeUnit SECONDS = TimeUnit.SECONDS;
         okHttpBuilder.connectTimeout(10L, SECONDS);
         // Read and write allow 60 seconds against a 10 second connect timeout, which leaves room
         // for long transfers on an already open connection.
         okHttpBuilder.readTimeout(60L, SECONDS);
         okHttpBuilder.writeTimeout(60L, SECONDS);
         // Whether certificate checks are relaxed follows the activity's current allowInsecureTls
         // setting at the moment the client is built, not the value in a later saved config.
         TlsConfig.configure(okHttpBuilder, jsBridge.activity.allowInsecureTls());
         return new Pair<>(
            activeProfile.getFirst(),
            new OkHttpClient(okHttpBuilder)
         );
      }
   }

   /**
    * JSONObject.quote turns the request id into a quoted, escaped JS string literal so it can be
    * embedded in script text as is. Posting to the WebView moves the dispatch onto the view's
    * thread, since this helper is called from background coroutines; JsResultTask kind 1 is the
    * admin reply.
    */
   public static final void sendAdminResult(JsBridge jsBridge, String reqId, JSONObject payload) {
      String quotedId = JSONObject.quote(reqId);
      String json = payload.toString();
      MainActivity activity = jsBridge.activity;
      WebView webView = activity.binding.webView;
      Runnable task = new JsResultTask(1, activity, quotedId, json);
      webView.post(task);
   }

   /**
    * Same shape as sendAdminResult, but JsResultTask kind 2 marks it as a drop reply.
    */
   public static final void sendDropResult(JsBridge jsBridge, String reqId, JSONObject payload) {
      String quotedId = JSONObject.quote(reqId);
      String json = payload.toString();
      MainActivity activity = jsBridge.activity;
      WebView webView = activity.binding.webView;
      Runnable task = new JsResultTask(2, activity, quotedId, json);
      webView.post(task);
   }

   /**
    * Progress events carry no request id, so JsDispatchTask is used instead of JsResultTask; kind
    * 3 here, while postVerifyResult uses kind 2 and writeClipboard kind 4.
    */
   public static final void sendUpdateProgress(JsBridge jsBridge, JSONObject payload) {
      String json = payload.toString();
      MainActivity activity = jsBridge.activity;
      WebView webView = activity.binding.webView;
      Runnable task = new JsDispatchTask(activity, json, 3);
      webView.post(task);
   }

   /**
    * The update check and download reply path, using JsResultTask kind 0.
    */
   public static final void sendUpdateResult(JsBridge jsBridge, String reqId, JSONObject payload) {
      String quotedId = JSONObject.quote(reqId);
      String json = payload.toString();
      MainActivity activity = jsBridge.activity;
      WebView webView = activity.binding.webView;
      Runnable task = new JsResultTask(0, activity, quotedId, json);
      webView.post(task);
   }

   /**
    * Returns at once; the request runs on the IO dispatcher in the activity's lifecycle scope, so
    * it is cancelled with that scope, and the request id is handed to the task with the other
    * arguments.
    */
   @JavascriptInterface
   public final void adminRequest(String reqId, String method, String url, String adminKey, String bodyJson) {
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new AdminApiRequest(url, adminKey, method, bodyJson, this, reqId, null));
   }

   /**
    * Bridge methods are invoked on a WebView background thread, so the announcement is moved onto
    * the UI thread before it touches the activity.
    */
   @JavascriptInterface
   public final void announceLanHost(String game, int port, String note) {
      MainActivity activity = this.activity;
      Runnable task = new LanAnnounceTask(port, activity, game, note);
      activity.runOnUiThread(task);
   }

   /**
    * Joins a chat room over a WebSocket. Any current room is left first, the room code and display
    * name are cleaned, ChatState is reset to a connecting state and published, and only then is
    * the socket opened. The result arrives through the socket listener and ChatState, not through
    * a return value.
    */
   @JavascriptInterface
   public final void chatJoin(String room, String userName, String password) throws IOException {
      MainActivity activity = this.activity;
      String wsBase = activity.resolveWsBaseUrl();
      // Leaving first makes sure an older socket cannot keep delivering into the state that is
      // reset below.
      ChatState.leaveRoom(true);
      // The room code is trimmed and upper-cased with Locale.ROOT, then only letters, digits, '-'
      // and '_' are kept. For example " ab c-1! " becomes "ABC-1". Character.isLetterOrDigit also
      // accepts non-ASCII letters.
      String upperRoom = StringsKt.trim((CharSequence) room).toString().toUpperCase(Locale.ROOT);
      StringBuilder roomBuilder = new StringBuilder();
      int length = upperRoom.length();
      for (int i = 0; i < length; i++) {
         char c = upperRoom.charAt(i);
         if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
            roomBuilder.append(c);
         }
      }

      // The code is cut to 24 characters. Fewer than 2 remaining characters, for example from
      // input "!" or "a", yields an error state and no connection attempt.
      String roomCode = StringsKt.take(roomBuilder.toString(), 24);
      if (roomCode.length() < 2) {
         synchronized (ChatState.lock) {
            ChatState.status = "error";
            ChatState.statusMessage = "Oda kodu en az 2 karakter olmalı.";
            ChatState.publishState();
         }
      } else {
         // A blank user name falls back to the device model, and a blank model falls back to
         // "Android"; whichever name wins is then cut to 24 characters.
         String displayName = StringsKt.trim((CharSequence) userName).toString();
         if (StringsKt.isBlank(displayName)) {
            displayName = Build.MODEL;
            if (StringsKt.isBlank(displayName)) {
               displayName = "Android";
            }
         }

         String selfName = StringsKt.take(displayName, 24);
         // The whole chat state is reset in one locked block, so a reader never sees the new room
         // with the old peers or messages. selfId is left empty here, to be filled once the server
         // answers.
         synchronized (ChatState.lock) {
            ChatState.status = "connecting";
            ChatState.statusMessage = roomCode + " sohbet odasına bağlanılıyor...";
            ChatState.roomCode = roomCode;
            ChatState.selfId = "";
            ChatState.selfName = selfName;
            // Only whether a trimmed password exists is stored in the state; the password itself
            // goes only into the URL.
            ChatState.hasPassword = StringsKt.trim((CharSequence) password).toString().length() > 0;
            ChatState.peers = new JSONArray();
            ChatState.messages.clear();
            ChatState.typingUsers.clear();
            ChatState.publishState();
         }

         Charset charset = StandardCharsets.UTF_8;
         // Each query value is URL-encoded as UTF-8, so a name "My Phone" is sent as "My+Phone".
         // The pass parameter is added only for a non-blank password, and it is the trimmed
         // password that gets sent.
         String encodedRoom = URLEncoder.encode(roomCode, charset.name());
         String encodedName = URLEncoder.encode(selfName, charset.name());
         String passParam = StringsKt.trim((CharSequence) password).toString().length() > 0
            ? "&pass=" + URLEncoder.encode(StringsKt.trim((CharSequence) password).toString(), charset.name())
            : "";

         // Trailing slashes are trimmed from the base so a base ending in "/" does not produce
         // "//chat".
         String chatUrl = StringsKt.trimEnd(wsBase, '/') + "/chat?room=" + encodedRoom + "&name=" + encodedName + passParam;
         OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
         final TimeUnit SECONDS = TimeUnit.SECONDS;
         okHttpBuilder.connectTimeout(10L, SECONDS);
         // A read timeout of zero disables it for this long-lived socket; the 20 second pings keep
         // the link active and let a dead peer be noticed instead.
         okHttpBuilder.readTimeout(0L, TimeUnit.MILLISECONDS);
         okHttpBuilder.pingInterval(20L, SECONDS);
         TlsConfig.configure(okHttpBuilder, activity.allowInsecureTls());
         OkHttpClient client = new OkHttpClient(okHttpBuilder);
         Request.Builder requestBuilder = new Request.Builder();
         requestBuilder.url(chatUrl);
         Request request = requestBuilder.build();
         WebSocket socket = client.newWebSocket(request, new ChatSocketListener(roomCode, 0, selfName));
         // The client and socket are stored only after the socket is created. Until this block
         // runs, chatSend sees the older value, which is null after a leave and returns false.
         synchronized (ChatState.lock) {
            ChatState.client = client;
            ChatState.socket = socket;
         }
      }
   }

   @JavascriptInterface
   public final void chatLeave() {
      ChatState.leaveRoom(false);
   }

   /**
    * Sends raw JSON text on the current socket. Returns false when no socket is stored, otherwise
    * OkHttp's send result, which is false when the socket is closing or its outgoing queue is
    * full.
    */
   @JavascriptInterface
   public final boolean chatSend(String payloadJson) {
      WebSocket socket;
      synchronized (ChatState.lock) {
         socket = ChatState.socket;
      }

      return socket == null ? false : socket.send(payloadJson);
   }

   /**
    * Starts the update check on the IO dispatcher; the request id goes to the task so its answer
    * can be sent as an update result.
    */
   @JavascriptInterface
   public final void checkUpdate(String reqId) {
      MainActivity activity = this.activity;
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new UpdateCheck(null, activity, reqId, this));
   }

   /**
    * The download and install flow runs in the background; installDownloadedUpdate installs from
    * an APK file in the app's cache.
    */
   @JavascriptInterface
   public final void downloadAndInstallUpdate(String reqId) {
      MainActivity activity = this.activity;
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new ApkUpdateDownloader(null, activity, reqId, this));
   }

   /**
    * Deletion runs on the IO dispatcher with the request id, so the page gets its answer later
    * rather than from this call.
    */
   @JavascriptInterface
   public final void dropDeleteItem(String reqId, String id) {
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new DeleteDropItem(this, reqId, id, this.activity, null));
   }

   /**
    * Both the item id and the name to save it under are passed to the background download task.
    */
   @JavascriptInterface
   public final void dropDownloadFile(String reqId, String id, String fileName) {
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new DownloadFile(this, reqId, fileName, id, this.activity, null));
   }

   /**
    * Lists the drop items in the background and reports back using the given request id.
    */
   @JavascriptInterface
   public final void dropList(String reqId) {
      MainActivity activity = this.activity;
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new ListDrops(null, activity, reqId, this));
   }

   /**
    * The whole file crosses the bridge as one base64 string, so its full size is held in memory as
    * text before the upload task decodes it.
    */
   @JavascriptInterface
   public final void dropSendFile(String reqId, String sender, String fileName, String mimeType, String dataBase64) {
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new FileDropUpload(this, reqId, dataBase64, mimeType, this.activity, sender, fileName, null));
   }

   /**
    * Text uploads follow the same background path as file uploads, tagged with the sender name.
    */
   @JavascriptInterface
   public final void dropSendText(String reqId, String sender, String text) {
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new TextDropUpload(this, reqId, sender, text, this.activity, null));
   }

   /** Returns the normalized tunnel address and token of the first usable non-VLESS profile. */
   public final Pair<String, String> findActiveProfile() {
      // The address and token of the activity's current server are tried first. Only if that pair
      // is unusable are the saved profiles scanned in list order.
      MainActivity activity = this.activity;
      String activeUrl = activity.getServerUrl();
      // VLESS links are skipped in both passes; a candidate counts only when its URL normalizes
      // and its trimmed token is not empty.
      if (!XrayUtils.isVlessLink(activeUrl)) {
         String normalizedUrl = NetworkUtils.parseUrlOrNull(activeUrl);
         String activeToken = StringsKt.trim((CharSequence) activity.getToken()).toString();
         if (normalizedUrl != null && activeToken.length() > 0) {
            return new Pair<>(normalizedUrl, activeToken);
         }
      }

      // The first profile that passes wins. If none does, for example every profile is a VLESS
      // link or has a blank token, the method returns null.
      List<ServerProfile> profiles = NetworkUtils.getProfiles(activity);
      for (ServerProfile profile : profiles) {
         if (!XrayUtils.isVlessLink(profile.serverUrl)) {
            String normalizedUrl = NetworkUtils.parseUrlOrNull(profile.serverUrl);
            String token = StringsKt.trim((CharSequence) profile.token).toString();
            if (normalizedUrl != null && token.length() > 0) {
               return new Pair<>(normalizedUrl, token);
            }
         }
      }

      return null;
   }

   /**
    * Fetches the broadcast in the background; the result is posted to the WebView later instead of
    * being returned.
    */
   @JavascriptInterface
   public final void fetchBroadcastAsync() {
      MainActivity activity = this.activity;
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new WebViewMessagePoster(activity, null));
   }

   /**
    * Builds the verification reply and posts it to the page with JsDispatchTask kind 2. A missing
    * status code is written as JSON null, so the page can tell "no HTTP answer" apart from a real
    * code.
    */
   public final void postVerifyResult(boolean ok, Integer statusCode, long latencyMs, String message, String normalizedUrl) {
      try {
         JSONObject result = new JSONObject();
         result.put("ok", ok);
         if (statusCode != null) {
            result.put("statusCode", statusCode.intValue());
         } else {
            result.put("statusCode", JSONObject.NULL);
         }

         result.put("latencyMs", latencyMs);
         result.put("message", message);
         result.put("normalizedUrl", normalizedUrl);
         String json = result.toString();
         MainActivity activity = this.activity;
         Runnable task = new JsDispatchTask(activity, json, 2);
         activity.binding.webView.post(task);
      } catch (Throwable thrown) {
         // rethrow lets a JSONException leave this method without a throws clause. The throw
         // keyword is only there so the compiler sees that the method ends.
         throw rethrow(thrown);
      }
   }

   /**
    * Reads the stored access state without network I/O. A null or blank stored status is reported
    * as "none", and only the first 8 characters of the device id are returned.
    */
   @JavascriptInterface
   public final String getAccessStatus() throws IOException, NoSuchAlgorithmException, JSONException {
      Context context = this.activity;
      SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("bpdies_access_prefs", 0);
      String status = prefs.getString("access_status", "none");
      if (status == null) {
         status = "";
      }

      if (StringsKt.isBlank(status)) {
         status = "none";
      }

      String userName = prefs.getString("user_name", "");
      if (userName == null) {
         userName = "";
      }

      String deviceIdShort = StringsKt.take(AccessGate.getDeviceId(context), 8);
      // profileCount is the size of the list currently held in AccessGate.profiles, which
      // requestDeviceAccess clears or replaces.
      JSONObject result = (new JSONObject()).put("status", status).put("userName", userName)
         .put("deviceIdShort", deviceIdShort)
         .put("profileCount", ((List) AccessGate.profiles.get()).size());
      return result.toString();
   }

   /**
    * Version name and code are fixed constants in the source, not read from the installed package.
    */
   @JavascriptInterface
   public final String getAppVersion() throws JSONException {
      String version = (new JSONObject())
         .put("versionName", "3.4.6")
         .put("versionCode", 62)
         .toString();
      return version;
   }

   @JavascriptInterface
   public final String getBroadcast() {
      // The broadcast is returned as whatever AccessGate.fetchBroadcast produces, serialized to a
      // string on the calling thread.
      return AccessGate.INSTANCE.fetchBroadcast().toString();
   }

   @JavascriptInterface
   public final String getChatState() {
      // Returns the last published chat snapshot string; it is read without ChatState.lock because
      // publishState keeps it current.
      return (String) ChatState.snapshot.getValue();
   }

   @JavascriptInterface
   public final String getInitialData() throws JSONException {
      JSONObject data = new JSONObject();
      MainActivity activity = this.activity;
      data.put("config", activity.getConfigJson());
      // The config JSON and the current tunnel state snapshot are bundled so the page can render
      // once at start.
      data.put("snapshot", activity.buildStateJson((TunnelUiState) VpnStats.state.getValue()));
      return data.toString();
   }

   @JavascriptInterface
   public final String getLanState() {
      // Serializes the current value of the LAN store; later changes reach the page through other
      // paths.
      return LanStateStore.toJson((LanUiState) LanStateStore.state.getValue()).toString();
   }

   /**
    * Looks for the APK at a fixed path in the cache directory. Returns "missing" when it is
    * absent; otherwise it queues the install on the UI thread and returns "ok" before the install
    * has started.
    */
   @JavascriptInterface
   public final String installDownloadedUpdate() {
      MainActivity activity = this.activity;
      File apkFile = new File(activity.getCacheDir(), "updates/bpdies-update.apk");
      if (!apkFile.exists()) {
         return "missing";
      } else {
         Runnable task = new InstallApkTask(activity, apkFile, 0);
         activity.runOnUiThread(task);
         return "ok";
      }
   }

   @JavascriptInterface
   public final void joinLan(String room, String deviceName, String password, String game) {
      MainActivity activity = this.activity;
      // TunnelTask kind 1 performs the join on the UI thread with all four page values.
      activity.runOnUiThread(new TunnelTask(activity, room, deviceName, password, game, 1));
   }

   @JavascriptInterface
   public final void leaveLan() {
      MainActivity activity = this.activity;
      // VpnCommandTask kind 0 is used for leaving; stopLanHost uses 2, toggleVpn 3 and
      // switchProfile 1.
      Runnable task = new VpnCommandTask(activity, 0);
      activity.runOnUiThread(task);
   }

   @JavascriptInterface
   public final void loadInstalledApps() {
      MainActivity activity = this.activity;
      // EmptyCoroutineContext adds no dispatcher, so this coroutine runs on the lifecycle scope's
      // main-thread dispatcher; loadInstalledApps is a suspend function that picks its own threads
      // for any blocking work.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
         (scope, continuation) -> InstalledAppsKt.loadInstalledApps(activity, continuation));
   }

   @JavascriptInterface
   public final void measureGamePings() {
      MainActivity activity = this.activity;
      // The game ping measurement is started on the IO dispatcher and receives this bridge so it
      // can report back.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new PingAllServersTask(activity, this, null));
   }

   /**
    * Probes every saved profile at once and returns a JSON object mapping profile id to latency,
    * or null on timeout or failure. Profiles with a blank URL are left out of the result. If
    * anything outside the per-profile waits fails, the result is "{}".
    */
   @JavascriptInterface
   public final String pingAllProfiles() {
      String result = "{}";
      try {
         List<ServerProfile> profiles = NetworkUtils.getProfiles(this.activity);
         JSONObject out = new JSONObject();
         // The pool has one thread per profile, clamped to between 1 and 8. Three profiles give 3
         // threads, twenty give 8 and the rest queue, and an empty list still creates one thread.
         ExecutorService executor = Executors.newFixedThreadPool(RangesKt.coerceIn(profiles.size(), 1, 8));
         try {
            ArrayList<Pair<String, Future>> pending = new ArrayList<>();
            for (ServerProfile profile : profiles) {
               String url = StringsKt.trim((CharSequence) profile.serverUrl).toString();
               if (url.length() != 0) {
                  pending.add(new Pair<>(profile.id, executor.submit(new LatencyProbe(url, this))));
               }
            }

            for (Pair<String, Future> entry : pending) {
               String profileId = entry.getFirst();
               Long latency;
               try {
                  // Each get waits at most 2200 ms from the moment it is reached. Since the probes
                  // run in parallel, later waits are often shorter, but the whole call can take up
                  // to 2200 ms times the number of probed profiles.
                  latency = (Long) entry.getSecond().get(2200L, TimeUnit.MILLISECONDS);
               } catch (Throwable failure) {
                  latency = null;
               }

               if (latency != null) {
                  // Two profiles sharing an id write to the same key, so the later result
                  // overwrites the earlier one.
                  out.put(profileId, latency.longValue());
               } else {
                  out.put(profileId, JSONObject.NULL);
               }
            }
         } finally {
            // shutdownNow interrupts probes still running after their wait has been abandoned, so
            // no thread stays busy after the method returns.
            executor.shutdownNow();
         }

         result = out.toString();
      } catch (Exception ignored) {
         // Any failure leaves the empty result.
      }

      return result;
   }

   /**
    * The clipboard is read on the UI thread while this bridge thread waits on the latch for up to
    * one second. The shared ObjectRef starts as "", so a timeout returns "" or whatever the task
    * managed to write.
    */
   @JavascriptInterface
   public final String readClipboard() throws InterruptedException {
      Ref.ObjectRef<String> clipboardText = new Ref.ObjectRef<>();
      clipboardText.element = "";
      CountDownLatch latch = new CountDownLatch(1);
      MainActivity activity = this.activity;
      Runnable task = new ClipboardTask(activity, clipboardText, latch, 2);
      activity.runOnUiThread(task);
      latch.await(1L, TimeUnit.SECONDS);
      return clipboardText.element;
   }

   /**
    * Sends this device's access request synchronously on the bridge thread, stores the server's
    * verdict, and returns a JSON summary. Every path yields ok, status, userName and profileCount,
    * plus error on failure.
    */
   @JavascriptInterface
   public final String requestDeviceAccess(String name, String inviteCode) throws IOException, NoSuchAlgorithmException, JSONException {
      String code = inviteCode;
      // A blank invite code is turned into null and then back into "", so the request below always
      // carries a trimmed string.
      if (StringsKt.isBlank(inviteCode)) {
         code = null;
      }

      String status = "pending";
      AtomicReference profiles = AccessGate.profiles;
      MainActivity context = this.activity;
      String trimmedName = StringsKt.trim((CharSequence) name).toString();
      String trimmedCode;
      if (code != null) {
         trimmedCode = StringsKt.trim((CharSequence) code).toString();
      } else {
         trimmedCode = null;
      }

      if (trimmedCode == null) {
         trimmedCode = "";
      }

      String deviceId = AccessGate.getDeviceId(context);
      // A new client is made for this one call, and the finally block stops its dispatcher threads
      // and drops pooled connections so they are released when the call ends.
      OkHttpClient client = AccessGate.createClient();
      ConnectionPool connectionPool = client.connectionPool();
      Dispatcher dispatcher = client.dispatcher();

      JSONObject result;
      try {
         JSONObject requestJson = new JSONObject();
         requestJson.put("deviceId", deviceId);
         requestJson.put("name", trimmedName);
         requestJson.put("platform", "android");
         // Both branches write inviteCode, so the key is present in every request, as "" when no
         // code was given.
         if (trimmedCode.length() > 0) {
            requestJson.put("inviteCode", trimmedCode);
         } else {
            requestJson.put("inviteCode", "");
         }

         RequestBody requestBody = NetworkUtils.toRequestBody(requestJson.toString(),
            NetworkUtils.parseMediaTypeOrNull("application/json; charset=utf-8"));
         Request.Builder requestBuilder = new Request.Builder();
         requestBuilder.url(AccessGate.resolveBaseUrl(AccessGate.INSTANCE, context).concat("/api/access/request"));
         requestBuilder.method("POST", requestBody);
         Request request = requestBuilder.build();

         // try-with-resources closes the response on every path, including when parsing the body
         // fails.
         try (Response response = new RealCall(client, request, false).execute()) {
            ResponseBody responseBody = response.body();
            String responseText;
            if (responseBody != null) {
               responseText = responseBody.string();
            } else {
               responseText = null;
            }

            JSONObject responseJson;
            try {
               // A missing, empty or non-JSON body leaves responseJson null, which sends even an
               // HTTP 2xx response into the failure branch.
               responseJson = new JSONObject(responseText == null ? "" : responseText);
            } catch (Throwable parseFailure) {
               responseJson = null;
            }

            if (response.isSuccessful() && responseJson != null) {
               // A blank server status keeps the default "pending".
               String serverStatus = StringsKt.trim((CharSequence) responseJson.optString("status", "pending")).toString();
               if (serverStatus.length() != 0) {
                  status = serverStatus;
               }

               String deviceToken = StringsKt.trim((CharSequence) responseJson.optString("deviceToken", "")).toString();
               // An empty user name from the server falls back to the name that was sent.
               String userName = StringsKt.trim((CharSequence) responseJson.optString("userName", trimmedName)).toString();
               if (userName.length() == 0) {
                  userName = trimmedName;
               }

               // Status and name are always saved on success, but a device token is saved only
               // when non-empty, so an earlier token is kept otherwise.
               SharedPreferences.Editor editor = context.getApplicationContext()
                  .getSharedPreferences("bpdies_access_prefs", 0).edit()
                  .putString("access_status", status).putString("user_name", userName);
               if (deviceToken.length() > 0) {
                  editor.putString("device_token", deviceToken);
               }

               editor.apply();
               // Only an exact "approved" status triggers a full sync, whose result becomes this
               // call's answer. Any other status empties the cached profile list and reports
               // profileCount 0.
               if (status.equals("approved")) {
                  result = AccessGate.INSTANCE.syncAccess(context);
               } else {
                  profiles.set(Collections.emptyList());
                  result = (new JSONObject())
                     .put("ok", responseJson.optBoolean("ok", true))
                     .put("status", status)
                     .put("userName", userName)
                     .put("profileCount", 0);
               }
            } else {
               // A non-blank "error" from the server body is used as is. Otherwise the message
               // names the HTTP code, so a 500 with no body gives a message ending in "(HTTP
               // 500)".
               String error = null;
               if (responseJson != null) {
                  error = responseJson.optString("error");
                  if (error != null && StringsKt.isBlank(error)) {
                     error = null;
                  }
               }

               if (error == null) {
                  error = "Erişim isteği başarısız (HTTP " + response.code() + ")";
               }

               // On failure the stored status is reported unchanged, so a rejected request does
               // not overwrite an earlier approval.
               String savedStatus = context.getApplicationContext()
                  .getSharedPreferences("bpdies_access_prefs", 0)
                  .getString("access_status", "none");
               result = (new JSONObject()).put("ok", false)
                  .put("status", savedStatus == null ? "" : savedStatus)
                  .put("userName", trimmedName)
                  .put("profileCount", ((List) profiles.get()).size())
                  .put("error", error);
            }
         }
      } catch (Exception failure) {
         // Network and JSON exceptions end here with the same shape as the HTTP failure branch,
         // using the exception message or a fixed fallback.
         String savedStatus = context.getApplicationContext().getSharedPreferences("bpdies_access_prefs", 0)
            .getString("access_status", "none");
         String message = failure.getMessage();
         result = (new JSONObject()).put("ok", false)
            .put("status", savedStatus == null ? "" : savedStatus)
            .put("userName", trimmedName)
            .put("profileCount", ((List) profiles.get()).size())
            .put("error", message == null ? "Erişim sunucusuna ulaşılamadı." : message);
      } finally {
         dispatcher.executorService().shutdown();
         connectionPool.evictAll();
      }

      // The page is refreshed only when access is approved or profiles are cached. A pending
      // device with no profiles gets just the returned JSON.
      if ("approved".equals(result.optString("status")) || result.optInt("profileCount", 0) > 0) {
         MainActivity.postSettingsToWeb(context);
         MainActivity.pushState(context, (TunnelUiState) VpnStats.INSTANCE.readOnlyState.getValue());
      }

      return result.toString();
   }

   /**
    * Clears today's usage. The counter is zeroed first, then the warned-day marker is removed so a
    * warning can fire again today, then the usage is saved and the page refreshed. Each null check
    * skips its step quietly.
    */
   @JavascriptInterface
   public final void resetQuotaToday() {
      QuotaTracker.usedBytes.set(0L);
      SharedPreferences preferences = QuotaTracker.getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            SharedPreferences.Editor cleared = editor.remove("quota_warned_day");
            if (cleared != null) {
               cleared.apply();
            }
         }
      }

      QuotaTracker.saveUsage(true);
      MainActivity activity = this.activity;
      MainActivity.pushState(activity, (TunnelUiState) VpnStats.INSTANCE.readOnlyState.getValue());
   }

   /**
    * Validates and saves the page's settings. Any exception, including malformed JSON, becomes an
    * ok=false reply carrying the exception message.
    */
   @JavascriptInterface
   public final String saveConfig(String configJson) throws JSONException {
      try {
         JSONObject config = new JSONObject(configJson);
         String serverUrl = config.optString("serverUrl", "");
         String token = StringsKt.trim((CharSequence) config.optString("token", "")).toString();
         boolean bypassYoutube = config.optBoolean("bypassYoutube", true);
         boolean allowInsecureTls = config.optBoolean("allowInsecureTls", false);
         boolean shieldEnabled = config.optBoolean("shieldEnabled", true);
         // The lane count defaults to 4 and is clamped to 1..4, so 0 becomes 1 and 9 becomes 4.
         int muxLanes = RangesKt.coerceIn(config.optInt("muxLanes", 4), 1, 4);
         String normalizedUrl;
         // A plain tunnel URL must normalize and needs a non-empty token. A VLESS link must parse,
         // is stored trimmed, and may go with an empty token. These checks return before anything
         // is written.
         if (!XrayUtils.isVlessLink(serverUrl)) {
            normalizedUrl = NetworkUtils.parseUrlOrNull(serverUrl);
            if (normalizedUrl == null) {
               return (new JSONObject()).put("ok", false).put("error", "Geçersiz Cloudflare tünel adresi.").toString();
            }

            if (token.length() == 0) {
               return (new JSONObject()).put("ok", false).put("error", "Erişim anahtarı (TUNNEL_TOKEN) boş olamaz.").toString();
            }
         } else {
            try {
               XrayUtils.parseVlessLink(serverUrl);
               normalizedUrl = StringsKt.trim((CharSequence) serverUrl).toString();
            } catch (Exception invalidLink) {
               String message = invalidLink.getMessage();
               return (new JSONObject()).put("ok", false)
                  .put("error", message == null ? "Geçersiz VLESS bağlantısı." : message).toString();
            }
         }

         // Package names are trimmed and blanks dropped; the LinkedHashSet removes duplicates and
         // keeps the first-seen order.
         Set<String> excludedPackages = new LinkedHashSet<>();
         JSONArray excludedArray = config.optJSONArray("excludedPackages");
         if (excludedArray != null) {
            int length = excludedArray.length();
            for (int i = 0; i < length; i++) {
               String packageName = StringsKt.trim((CharSequence) excludedArray.optString(i, "")).toString();
               if (packageName.length() > 0) {
                  excludedPackages.add(packageName);
               }
            }
         }

         // The main settings are applied here, before the profiles are checked, so a bad profile
         // further down returns an error after these values are already saved.
         SharedPreferences.Editor editor = this.activity.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", normalizedUrl).putString("token", token)
            .putBoolean("allow_insecure_tls", allowInsecureTls).putBoolean("shield_enabled", shieldEnabled)
            .putInt("mux_lanes", muxLanes);
         // game_mode changes only when the key is present, so a config without it keeps the stored
         // mode.
         if (config.has("gameMode")) {
            editor.putBoolean("game_mode", config.optBoolean("gameMode", false));
         }

         editor.apply();
         JSONObject keepAlive = config.optJSONObject("keepAlive");
         if (keepAlive != null) {
            KeepAlive.saveConfig(this.activity, KeepAlive.configFromJson(keepAlive));
         }

         // A missing or empty profiles array leaves the saved profile list untouched.
         JSONArray profilesArray = config.optJSONArray("profiles");
         if (profilesArray != null && profilesArray.length() > 0) {
            NetworkUtils.findProfile(this.activity, "default");
            ArrayList<ServerProfile> profiles = new ArrayList<>();
            int length = profilesArray.length();
            for (int i = 0; i < length; i++) {
               JSONObject item = profilesArray.optJSONObject(i);
               if (item == null) {
                  continue;
               }

               String profileId = item.optString("id", "");
               if (StringsKt.isBlank(profileId)) {
                  // A blank id is replaced with "p", the current milliseconds, "_" and the index,
                  // which keeps ids from one save distinct.
                  profileId = "p" + System.currentTimeMillis() + "_" + i;
               }

               String profileName = StringsKt.trim((CharSequence) item.optString("name", "")).toString();
               if (StringsKt.isBlank(profileName)) {
                  // A blank name becomes "Sunucu " plus the 1-based position, so the first entry
                  // is "Sunucu 1".
                  profileName = "Sunucu " + (i + 1);
               }

               boolean isDefault = NetworkUtils.isDefaultProfile(profileId);
               // While the home profile is locked, a default profile that is already stored keeps
               // its stored address, token and password and is marked locked. If none is stored,
               // it goes through the normal checks below.
               if (isDefault && !this.activity.homeUnlocked) {
                  // A locked home profile keeps its stored address and token.
                  ServerProfile existing = NetworkUtils.findProfile(this.activity, profileId);
                  if (existing != null) {
                     profiles.add(new ServerProfile(existing.id, existing.name, existing.serverUrl, existing.token, true, existing.password));
                     continue;
                  }
               }

               String profileUrl = item.optString("serverUrl", "");
               String profileToken = StringsKt.trim((CharSequence) item.optString("token", "")).toString();
               String normalizedProfileUrl;
               // Each profile is checked like the main URL. The first invalid one aborts the save
               // with an error naming that profile, and no profile is saved.
               if (!XrayUtils.isVlessLink(profileUrl)) {
                  normalizedProfileUrl = NetworkUtils.parseUrlOrNull(profileUrl);
                  if (normalizedProfileUrl == null) {
                     return (new JSONObject()).put("ok", false)
                        .put("error", "\"" + profileName + "\" profilinde geçersiz tünel adresi var.").toString();
                  }

                  if (profileToken.length() == 0) {
                     return (new JSONObject()).put("ok", false)
                        .put("error", "\"" + profileName + "\" profilinde erişim anahtarı boş.").toString();
                  }
               } else {
                  try {
                     XrayUtils.parseVlessLink(profileUrl);
                     normalizedProfileUrl = StringsKt.trim((CharSequence) profileUrl).toString();
                  } catch (Exception invalidLink) {
                     return (new JSONObject()).put("ok", false)
                        .put("error", "\"" + profileName + "\" profilinde geçersiz VLESS bağlantısı var: " + invalidLink.getMessage())
                        .toString();
                  }
               }

               // A profile saved before keeps the password stored for it.
               ServerProfile existing = NetworkUtils.findProfile(this.activity, profileId);
               if (existing != null) {
                  profiles.add(new ServerProfile(profileId, profileName, normalizedProfileUrl, profileToken, isDefault, existing.password));
                  continue;
               }

               // A profile not seen before starts with an empty password.
               profiles.add(new ServerProfile(profileId, profileName, normalizedProfileUrl, profileToken, isDefault, ""));
            }

            if (!profiles.isEmpty()) {
               // The requested active id defaults to the current one. A request to activate a
               // default profile while home is locked and a different profile is active is
               // ignored, and the current id is kept.
               String currentId = NetworkUtils.getActiveProfileId(this.activity);
               String requestedId = config.optString("activeProfileId", currentId);
               String activeId = !NetworkUtils.isDefaultProfile(requestedId) || this.activity.homeUnlocked || currentId.equals(requestedId)
                  ? requestedId
                  : currentId;
               NetworkUtils.saveProfiles(this.activity, profiles, activeId);
            }
         }

         JSONObject quota = config.optJSONObject("quota");
         if (quota != null) {
            boolean quotaEnabled = quota.optBoolean("enabled", true);
            // The limit defaults to 10 GB and is clamped to 1..1000. Any action other than exactly
            // "warn" is saved as "cut", so "WARN" becomes "cut".
            int limitGb = quota.optInt("limitGb", 10);
            String action = quota.optString("action", "cut");
            int clampedLimit = RangesKt.coerceIn(limitGb, 1, 1000);
            String quotaAction = "warn";
            if (!action.equals("warn")) {
               quotaAction = "cut";
            }

            // If the quota preferences are unavailable, the quota block is skipped without an
            // error.
            SharedPreferences preferences = QuotaTracker.getPrefs();
            if (preferences != null) {
               SharedPreferences.Editor quotaEditor = preferences.edit();
               if (quotaEditor != null) {
                  SharedPreferences.Editor withEnabled = quotaEditor.putBoolean("quota_enabled", quotaEnabled);
                  if (withEnabled != null) {
                     SharedPreferences.Editor withLimit = withEnabled.putInt("quota_limit_gb", clampedLimit);
                     if (withLimit != null) {
                        SharedPreferences.Editor withAction = withLimit.putString("quota_action", quotaAction);
                        if (withAction != null) {
                           withAction.apply();
                        }
                     }
                  }
               }
            }
         }

         Context bypassContext = this.activity;
         // The bypass flag and exclusions are written in separate edits after everything else, so
         // they are saved only when no earlier step returned an error.
         bypassContext.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean("bypass_youtube", bypassYoutube).apply();
         Context excludedContext = this.activity;
         excludedContext.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).edit()
            .putStringSet("excluded_packages", new LinkedHashSet<>(excludedPackages)).apply();
         // The page state is refreshed, and the reply carries the config re-read from storage so
         // the page shows what was saved.
         MainActivity.pushState(this.activity, (TunnelUiState) VpnStats.INSTANCE.readOnlyState.getValue());
         return (new JSONObject()).put("ok", true).put("config", this.activity.getConfigJson()).toString();
      } catch (Exception failure) {
         JSONObject error = (new JSONObject()).put("ok", false);
         String message = failure.getMessage();
         return error.put("error", message == null ? "Ayarlar kaydedilemedi." : message).toString();
      }
   }

   /**
    * Stores the flag, posts the settings to the page, and also returns the new config directly.
    */
   @JavascriptInterface
   public final String setGameMode(boolean enabled) throws JSONException {
      MainActivity activity = this.activity;
      activity.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE).edit().putBoolean("game_mode", enabled).apply();
      MainActivity.postSettingsToWeb(activity);
      return (new JSONObject()).put("ok", true).put("gameMode", enabled).put("config", activity.getConfigJson()).toString();
   }

   @JavascriptInterface
   public final void stopLanHost() {
      MainActivity activity = this.activity;
      Runnable task = new VpnCommandTask(activity, 2);
      activity.runOnUiThread(task);
   }

   /**
    * Makes a profile active. Locked or default profiles need a password, checked either by a
    * remote unlock service or locally. Profiles that are neither switch without one. Any exception
    * becomes ok=false with its message.
    */
   @JavascriptInterface
   public final String switchProfile(String profileId, String password) throws JSONException {
      String result;
      try {
         ServerProfile profile = NetworkUtils.findProfile(this.activity, profileId);
         if (profile == null) {
            return (new JSONObject()).put("ok", false).put("error", "Profil bulunamadı.").toString();
         }

         String unlockedUrl;
         String unlockedToken;
         // A profile is gated when it is locked or one of the default profiles.
         if (profile.locked || NetworkUtils.isDefaultProfile(profileId)) {
            // The remote unlock is used when the profile has no stored address or its id starts
            // with "cust-" (case-sensitive). The service returns the real address and token.
            if (StringsKt.isBlank(profile.serverUrl) || StringsKt.startsWith(profileId, "cust-", false)) {
               OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
               final TimeUnit SECONDS = TimeUnit.SECONDS;
               okHttpBuilder.connectTimeout(10L, SECONDS);
               okHttpBuilder.readTimeout(10L, SECONDS);
               TlsConfig.configure(okHttpBuilder, this.activity.allowInsecureTls());
               OkHttpClient client = new OkHttpClient(okHttpBuilder);
               String unlockJson = (new JSONObject()).put("profileId", profileId).put("password", password).toString();
               RequestBody requestBody = NetworkUtils.toRequestBody(unlockJson,
                  NetworkUtils.parseMediaTypeOrNull("application/json; charset=utf-8"));
               // The configured API base is tried first, then the fallback endpoint.
               List<String> endpoints = Arrays.asList(
                  AccessGate.resolveApiBase(this.activity).concat("/profiles/unlock"),
                  "https://unlock-fallback.example/profiles/unlock");
               String lastError = "Sunucu doğrulama servisine ulaşılamadı.";
               boolean unlocked = false;
               String serverUrl = null;
               unlockedToken = null;
               // Endpoints are tried in order. A usable unlock stops the loop. A 401, 403 or 404
               // ends the method at once with a password error and skips the remaining endpoints.
               // Other HTTP codes and exceptions only update lastError and move on. For example, a
               // timeout on the first endpoint followed by a 403 on the second reports the
               // password error.
               for (String endpoint : endpoints) {
                  try {
                     Request.Builder requestBuilder = new Request.Builder();
                     requestBuilder.url(endpoint);
                     requestBuilder.method("POST", requestBody);
                     Request request = requestBuilder.build();
                     try (Response response = new RealCall(client, request, false).execute()) {
                        ResponseBody responseBody = response.body();
                        String responseText;
                        if (responseBody != null) {
                           responseText = responseBody.string();
                        } else {
                           responseText = null;
                        }

                        if (responseText == null) {
                           responseText = "";
                        }

                        JSONObject responseJson;
                        try {
                           responseJson = new JSONObject(responseText);
                        } catch (Throwable parseFailure) {
                           responseJson = null;
                        }

                        // Success needs a 2xx code, a JSON body and ok=true. Even then, a blank
                        // profile serverUrl leaves unlocked false, and the loop goes on with
                        // lastError unchanged.
                        if (response.isSuccessful() && responseJson != null && responseJson.optBoolean("ok")) {
                           JSONObject unlockedProfile = responseJson.optJSONObject("profile");
                           String profileUrl = unlockedProfile != null ? unlockedProfile.optString("serverUrl", "") : null;
                           serverUrl = profileUrl != null ? StringsKt.trim((CharSequence) profileUrl).toString() : null;
                           String profileToken = unlockedProfile != null ? unlockedProfile.optString("token", "") : null;
                           String trimmedToken = profileToken != null ? StringsKt.trim((CharSequence) profileToken).toString() : null;
                           unlockedToken = trimmedToken == null ? "" : trimmedToken;
                           unlocked = serverUrl != null && !StringsKt.isBlank(serverUrl);
                        } else {
                           int code = response.code();
                           String error = null;
                           if (responseJson != null) {
                              error = responseJson.optString("error");
                              if (error != null && StringsKt.isBlank(error)) {
                                 error = null;
                              }
                           }

                           if (code != 401 && code != 403 && code != 404) {
                              lastError = error != null ? error : "HTTP " + code;
                           } else {
                              return (new JSONObject()).put("ok", false)
                                 .put("error", error != null ? error : "Sunucu şifresi hatalı.").toString();
                           }
                        }
                     }

                     if (unlocked) {
                        break;
                     }
                  } catch (Exception failure) {
                     String message = failure.getMessage();
                     if (message == null) {
                        message = "Ağ hatası";
                     }

                     lastError = "Doğrulama hatası: " + message;
                  }
               }

               // When no endpoint unlocked, the error from the last attempt is returned. If every
               // endpoint failed quietly, it is the initial "cannot reach" message.
               if (!unlocked || serverUrl == null || StringsKt.isBlank(serverUrl)) {
                  return (new JSONObject()).put("ok", false).put("error", lastError).toString();
               }

               unlockedUrl = serverUrl;
            } else {
               // A stored per-profile password is compared trimmed against the trimmed input.
               // Without one, NetworkUtils.checkPassword decides.
               String savedPassword = StringsKt.trim((CharSequence) profile.password).toString();
               if (savedPassword.length() > 0
                  ? !StringsKt.trim((CharSequence) password).toString().equals(savedPassword)
                  : !NetworkUtils.checkPassword(password)) {
                  return (new JSONObject()).put("ok", false).put("error", "Sunucu şifresi hatalı.").toString();
               }

               // Only the id "default" unlocks home for the session, which changes how saveConfig
               // treats default profiles later.
               if (profileId.equals("default")) {
                  this.activity.homeUnlocked = true;
               }

               unlockedUrl = null;
               unlockedToken = null;
            }
         } else {
            unlockedUrl = null;
            unlockedToken = null;
         }

         MainActivity activity = this.activity;
         // The VPN command is queued on the UI thread before the profile change below is written.
         activity.runOnUiThread(new VpnCommandTask(activity, 1));
         boolean switched;
         // An unlocked address is stored into the profile along with its token ("" if none) and
         // made active. Otherwise the profile is just selected. A false result from either is
         // reported as profile not found.
         if (unlockedUrl != null && !StringsKt.isBlank(unlockedUrl)) {
            switched = NetworkUtils.updateProfile(this.activity, profileId, unlockedUrl, unlockedToken != null ? unlockedToken : "");
         } else {
            switched = NetworkUtils.selectProfile(this.activity, profileId);
         }

         if (!switched) {
            result = (new JSONObject()).put("ok", false).put("error", "Profil bulunamadı.").toString();
         } else {
            // pendingHost is cleared only after a successful switch.
            this.activity.pendingHost = null;
            MainActivity.pushState(this.activity, (TunnelUiState) VpnStats.INSTANCE.readOnlyState.getValue());
            result = (new JSONObject()).put("ok", true).put("config", this.activity.getConfigJson()).toString();
         }
      } catch (Exception failure) {
         JSONObject error = (new JSONObject()).put("ok", false);
         String message = failure.getMessage();
         result = error.put("error", message == null ? "Profil değiştirilemedi." : message).toString();
      }

      return result;
   }

   @JavascriptInterface
   public final String syncDeviceAccess() {
      // Runs the access sync on the calling bridge thread and returns its result, then posts the
      // settings and pushes the current tunnel state to the page.
      AccessGate accessGate = AccessGate.INSTANCE;
      MainActivity activity = this.activity;
      JSONObject result = accessGate.syncAccess(activity);
      MainActivity.postSettingsToWeb(activity);
      MainActivity.pushState(activity, (TunnelUiState) VpnStats.INSTANCE.readOnlyState.getValue());
      return result.toString();
   }

   @JavascriptInterface
   public final void syncDeviceAccessAsync() {
      MainActivity activity = this.activity;
      // The asynchronous sync variant runs on the IO dispatcher and returns nothing to the caller.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new ApplyConfigTask(activity, null));
   }

   @JavascriptInterface
   public final void testKeepAlive(String reqId, String configJson) {
      MainActivity activity = this.activity;
      // The keep-alive config under test comes in as raw JSON, and the request id is passed along
      // with it to the task.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT,
         new TestConfigTask(reqId, activity, configJson, null));
   }

   @JavascriptInterface
   public final void toggleVpn() {
      MainActivity activity = this.activity;
      // VpnCommandTask kind 3 toggles the tunnel on the UI thread.
      Runnable task = new VpnCommandTask(activity, 3);
      activity.runOnUiThread(task);
   }

   @JavascriptInterface
   public final String verifyHomePassword(String password) throws IOException, NoSuchAlgorithmException, JSONException {
      String result;
      // A correct password sets homeUnlocked for the rest of the activity's life, and nothing in
      // this class resets it.
      if (NetworkUtils.checkPassword(password)) {
         this.activity.homeUnlocked = true;
         result = (new JSONObject()).put("ok", true).put("config", this.activity.getConfigJson()).toString();
      } else {
         result = (new JSONObject()).put("ok", false).put("error", "Ev Sunucusu şifresi hatalı.").toString();
      }

      return result;
   }

   @JavascriptInterface
   public final void verifyServer(String serverUrl, String token, boolean allowInsecureTls) {
      // Checks a server entered on the page without saving it. Every outcome, including input
      // errors, reaches the page through postVerifyResult, never through a return value.
      MainActivity activity = this.activity;
      if (XrayUtils.isVlessLink(serverUrl)) {
         VlessConfig vlessConfig;
         try {
            // A VLESS link is parsed right away on the bridge thread; a parse error is reported
            // with latency 0 and no status code.
            vlessConfig = XrayUtils.parseVlessLink(serverUrl);
         } catch (Exception invalidLink) {
            String message = invalidLink.getMessage();
            this.postVerifyResult(false, null, 0L, message == null ? "Geçersiz VLESS bağlantısı." : message, serverUrl);
            return;
         }

         String trimmedUrl = StringsKt.trim((CharSequence) serverUrl).toString();
         // The latency check starts on the lifecycle scope's main dispatcher and receives the
         // trimmed link as the URL to report.
         BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
            (scope, continuation) -> VlessLatencyCheckKt.checkVlessLatency(this.activity, vlessConfig, this, trimmedUrl, continuation));
         return;
      }

      String trimmedToken = StringsKt.trim((CharSequence) token).toString();
      String normalizedUrl = NetworkUtils.parseUrlOrNull(serverUrl);
      // An unparseable address is reported with the raw input as normalizedUrl, while a missing
      // token is reported with the normalized one.
      if (normalizedUrl == null) {
         this.postVerifyResult(false, null, 0L, "Geçersiz tünel adresi.", serverUrl);
         return;
      }

      if (trimmedToken.length() == 0) {
         this.postVerifyResult(false, null, 0L, "Güvenlik anahtarı boş olamaz.", normalizedUrl);
         return;
      }

      // The connection check gets the allowInsecureTls value passed from the page, not the saved
      // setting.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
         (scope, continuation) -> ServerConnectCheckKt.checkServerConnection(this.activity, this, allowInsecureTls, normalizedUrl, trimmedToken, continuation));
   }

   @JavascriptInterface
   public final void writeClipboard(String text) {
      MainActivity activity = this.activity;
      // JsDispatchTask kind 4 writes the text on the UI thread and returns before the write
      // happens.
      Runnable task = new JsDispatchTask(activity, text, 4);
      activity.runOnUiThread(task);
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler sees only an unchecked
      // throw. Erasure makes the cast do nothing, so the original checked exception is what
      // propagates.
      throw (T) thrown;
   }
}
