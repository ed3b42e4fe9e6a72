/*
 * Downloads an app update package and hands it to the installer, reporting each stage to the web
 * layer through JsBridge. invoke makes a fresh copy through create, stores the coroutine scope on
 * it, and runs invokeSuspend. invokeSuspend makes blocking calls on its own OkHttp client. It
 * first reads a manifest, then streams the package into a cache file while a SHA-256 digest builds
 * up. Progress events go through sendUpdateProgress, and each handled outcome ends with a
 * sendUpdateResult call keyed by callbackId.
 */
package app.tunnel2;

import android.os.SystemClock;

import com.briberio.client.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import app.function.JoinToStringTransform;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class ApkUpdateDownloader extends CoroutineTask implements Function2<Object, Object, Object> {
    /**
     * Set only by create on the new copy, then read and cast to CoroutineScope at the start of
     * invokeSuspend.
     */
    public Object scope;

    public final MainActivity activity;

    public final JsBridge bridge;

    /**
     * Passed to every sendUpdateResult call so the web layer can match the outcome to its request.
     */
    public final String callbackId;

    public ApkUpdateDownloader(Continuation continuation, MainActivity mainActivity, String reqId, JsBridge jsBridge) {
        super(continuation);
        this.activity = mainActivity;
        this.bridge = jsBridge;
        this.callbackId = reqId;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        // create returns a new instance instead of reusing this one, so scope and per-run state
        // belong to that copy.
        ApkUpdateDownloader downloader = (ApkUpdateDownloader) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // Runs the whole download synchronously on the calling thread, and invoke returns Unit
        // whatever the outcome.
        downloader.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        ApkUpdateDownloader downloader = new ApkUpdateDownloader(continuation, this.activity, this.callbackId, this.bridge);
        downloader.scope = scope;
        return downloader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            MainActivity activity = this.activity;
            JsBridge bridge = this.bridge;
            String callbackId = this.callbackId;
            Unit unit = Unit.INSTANCE;
            // Rethrows at once if the resume value is a failure result, before any network work
            // starts.
            ResultKt.throwOnFailure(obj);
            CoroutineScope coroutineScope = (CoroutineScope) this.scope;
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit seconds = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(12L, seconds);
            // In OkHttp the read timeout limits a stall between reads, not the total length of the
            // download.
            clientBuilder.readTimeout(300L, seconds);
            clientBuilder.writeTimeout(60L, seconds);
            TlsConfig.configure(clientBuilder, true);
            OkHttpClient okClient = new OkHttpClient(clientBuilder);
            // The client is built fresh for each run, so its pool and dispatcher are kept here for
            // the outer finally to release.
            ConnectionPool connectionPool = okClient.connectionPool();
            Dispatcher dispatcher = okClient.dispatcher();
            String manifestUrl = AccessGate.resolveBaseUrl(AccessGate.INSTANCE, activity).concat("/manifest.json");
            File updateDir = new File(activity.getCacheDir(), "updates");
            // The mkdirs result is ignored; if the directory is missing, opening the output stream
            // throws and the Exception handler reports it.
            updateDir.mkdirs();
            // The file name is fixed, so each run overwrites the package left by the previous run.
            File file = new File(updateDir, "bpdies-update.apk");
            try {
                Request.Builder manifestBuilder = new Request.Builder();
                manifestBuilder.url(manifestUrl);
                manifestBuilder.get();
                Request request = manifestBuilder.build();
                Response response = okClient.newCall(request).execute();
                String sha256;
                String downloadUrl;
                Throwable manifestFailure = null;
                try {
                    if (!response.isSuccessful()) {
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", false).put("error", "Manifest okunamad\u0131 (HTTP " + response.code() + ")"));
                        return unit;
                    }
                    ResponseBody body = response.body();
                    String value = body != null ? body.string() : null;
                    // A null body becomes "", which makes the JSONObject constructor throw; the
                    // outer Exception handler then sends that message as the error.
                    JSONObject androidRelease = new JSONObject(value == null ? "" : value).optJSONObject("android");
                    if (androidRelease == null) {
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", false).put("error", "Sunucuda Android s\u00fcr\u00fcm\u00fc bulunamad\u0131."));
                        return unit;
                    }
                    // optString returns the "" default when the key is missing, so a missing
                    // checksum ends up blank after trimming.
                    String rawSha256 = androidRelease.optString("sha256", "");
                    sha256 = StringsKt.trim((CharSequence) rawSha256).toString();
                    String rawDownloadUrl = androidRelease.optString("downloadUrl", "");
                    downloadUrl = StringsKt.trim((CharSequence) rawDownloadUrl).toString();
                } catch (Throwable th) {
                    manifestFailure = th;
                    throw th;
                } finally {
                    // Closes the manifest response on every exit from the block, including the
                    // early returns. If closing fails after an earlier failure, the close error is
                    // attached to that earlier one.
                    CloseableKt.closeFinally(response, manifestFailure);
                }
                Request.Builder builder = new Request.Builder();
                builder.get();
                // A manifest download URL is used as given with no Authorization header. Only the
                // fallback path below adds a bearer token.
                if (downloadUrl.length() > 0) {
                    builder.url(downloadUrl);
                } else {
                    // The pair's first value serves as the base address and its second as the
                    // bearer token for the fallback download route.
                    Pair<String, String> addressPair = bridge.findActiveProfile();
                    if (addressPair == null) {
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", false).put("error", "APK indirme ba\u011flant\u0131s\u0131 bulunamad\u0131."));
                        return unit;
                    }
                    builder.url(addressPair.getFirst() + "/updates/download/android");
                    builder.header("Authorization", "Bearer " + addressPair.getSecond());
                }
                Request downloadRequest = builder.build();
                // Sends a zeroed progress event before the request so the UI can show the
                // downloading stage before any bytes arrive.
                JsBridge.sendUpdateProgress(bridge, new JSONObject().put("stage", "downloading").put("downloadedBytes", 0L).put("totalBytes", 0L).put("percent", 0));
                Response downloadResponse = okClient.newCall(downloadRequest).execute();
                Throwable downloadFailure = null;
                try {
                    if (!downloadResponse.isSuccessful()) {
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", false).put("error", "APK indirilemedi (HTTP " + downloadResponse.code() + ")"));
                        return unit;
                    }
                    ResponseBody responseBody = downloadResponse.body();
                    if (responseBody == null) {
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", false).put("error", "Bo\u015f indirme yan\u0131t\u0131."));
                        return unit;
                    }
                    // contentLength is -1 when the size is unknown; clamping it to 0 makes the
                    // percent calculation below report 0 instead of dividing by a negative.
                    long totalBytes = RangesKt.coerceAtLeast(responseBody.contentLength(), 0L);
                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[16384];
                    InputStream fileStream = responseBody.source().inputStream();
                    long downloaded = 0L;
                    Throwable streamFailure = null;
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        Throwable fileFailure = null;
                        try {
                            long lastProgressAt = 0L;
                            while (true) {
                                int read = fileStream.read(buffer);
                                // InputStream.read returns -1 at end of stream, which ends the
                                // copy loop.
                                if (read <= 0) {
                                    break;
                                }
                                fos.write(buffer, 0, read);
                                // The digest is fed exactly the bytes written to the file, so the
                                // final hash describes the saved file without reading it back.
                                instance.update(buffer, 0, read);
                                downloaded += (long) read;
                                long now = SystemClock.elapsedRealtime();
                                // Report progress at most every 120 ms.
                                if (now - lastProgressAt >= 120L) {
                                    // For example, 5,000 of 10,000 bytes gives 50. A complete
                                    // 10,000 gives 100, which is capped at 99, so 100 is sent only
                                    // after verification.
                                    JsBridge.sendUpdateProgress(bridge, new JSONObject().put("stage", "downloading").put("downloadedBytes", downloaded).put("totalBytes", totalBytes).put("percent", totalBytes > 0L ? RangesKt.coerceIn((int) ((100L * downloaded) / totalBytes), 0, 99) : 0));
                                    lastProgressAt = now;
                                }
                            }
                        } catch (Throwable th) {
                            fileFailure = th;
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(fos, fileFailure);
                        }
                    } catch (Throwable th) {
                        streamFailure = th;
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(fileStream, streamFailure);
                    }
                    // When the size was unknown, totalBytes is 0, so the byte count downloaded is
                    // reported as the total.
                    JsBridge.sendUpdateProgress(bridge, new JSONObject().put("stage", "verifying").put("downloadedBytes", downloaded).put("totalBytes", Math.max(totalBytes, downloaded)).put("percent", 99));
                    byte[] digest = instance.digest();
                    // Each digest byte is turned into text by JoinToStringTransform(3) and joined
                    // with empty separator, prefix and postfix. A limit of -1 means the result is
                    // never truncated.
                    String actualSha256 = ArraysKt.joinToString(digest, "", "", "", -1, "...", new JoinToStringTransform(3));
                    // A blank checksum in the manifest skips verification.
                    if (StringsKt.isBlank(sha256) || actualSha256.equalsIgnoreCase(sha256)) {
                        // When the app cannot request package installs, the stage becomes
                        // "permission" and needsPermission is true, but InstallApkTask is posted
                        // to the UI thread either way.
                        boolean canRequestInstalls = activity.getPackageManager().canRequestPackageInstalls();
                        JsBridge.sendUpdateProgress(bridge, new JSONObject().put("stage", !canRequestInstalls ? "permission" : "installing").put("downloadedBytes", downloaded).put("totalBytes", Math.max(totalBytes, downloaded)).put("percent", 100));
                        activity.runOnUiThread(new InstallApkTask(activity, file, 1));
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", true).put("needsPermission", !canRequestInstalls));
                    } else {
                        // A checksum mismatch deletes the downloaded file before the failure is
                        // reported.
                        file.delete();
                        JsBridge.sendUpdateResult(bridge, callbackId, new JSONObject().put("ok", false).put("error", "APK SHA-256 do\u011frulamas\u0131 ba\u015far\u0131s\u0131z."));
                    }
                    // Returning here still runs closeFinally on the download response and the
                    // outer finally that releases the client.
                    return unit;
                } catch (Throwable th) {
                    downloadFailure = th;
                    throw th;
                } finally {
                    CloseableKt.closeFinally(downloadResponse, downloadFailure);
                }
            } catch (Exception ex) {
                // Catches any Exception from the network, JSON or file steps, deletes the partial
                // file, and falls back to a fixed message when the exception has none. Throwables
                // that are not Exceptions skip this handler.
                file.delete();
                JSONObject failure = new JSONObject().put("ok", false);
                String message = ex.getMessage();
                JsBridge.sendUpdateResult(bridge, callbackId, failure.put("error", message == null ? "APK indirilemedi." : message));
            } finally {
                // Runs on every path, early returns included, shutting down the per-run client's
                // executor and dropping its pooled connections.
                dispatcher.executorService().shutdown();
                connectionPool.evictAll();
            }
            return unit;
        } catch (Throwable undeclared) {
            // Passes anything not handled above to the caller unchanged, even though invokeSuspend
            // declares no checked exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
