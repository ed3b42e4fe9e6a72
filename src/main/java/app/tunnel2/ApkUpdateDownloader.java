package app.tunnel2;

import android.os.SystemClock;

import com.briberio.client.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ApkUpdateDownloader extends U0.g_2 implements a1.p_2 {
    public Object scope;

    public final MainActivity activity;

    public final JsBridge bridge;

    public final String callbackId;

    public ApkUpdateDownloader(S0.d continuation, MainActivity mainActivity, String str, JsBridge jsBridge) {
        super(continuation);
        this.activity = mainActivity;
        this.bridge = jsBridge;
        this.callbackId = str;
    }

    @Override
    public final Object e(Object obj, Object continuation) {
        i1.s_2 coroutineScope = (i1.s_2) obj;
        ApkUpdateDownloader downloader = (ApkUpdateDownloader) j((S0.d) continuation, coroutineScope);
        P0.i unit = P0.i.a;
        downloader.m(unit);
        return unit;
    }

    @Override
    public final S0.d j(S0.d continuation, Object obj) {
        ApkUpdateDownloader downloader = new ApkUpdateDownloader(continuation, this.activity, this.callbackId, this.bridge);
        downloader.scope = obj;
        return downloader;
    }

    @Override
    public final Object m(Object obj) {
        try {
            MainActivity activity = this.activity;
            JsBridge bridge = this.bridge;
            String callbackId = this.callbackId;
            P0.i unit = P0.i.a;
            y1.d.m0(obj);
            i1.s_2 coroutineScope = (i1.s_2) this.scope;
            ClientDefaults clientDefaults = ClientSettings.INSTANCE;
            q1.q_2 clientBuilder = new q1.q_2();
            TimeUnit seconds = TimeUnit.SECONDS;
            clientBuilder.a(12L, seconds);
            clientBuilder.c(300L, seconds);
            clientBuilder.d(60L, seconds);
            ClientSettings.configure(clientBuilder, true);
            q1.r_2 okClient = new q1.r_2(clientBuilder);
            app.tunnel2.Y0_2 connectionPool = okClient.b;
            A.j_2 dispatcher = okClient.a;
            String manifestUrl = AccessGate.resolveBaseUrl(AccessGate.INSTANCE, activity).concat("/manifest.json");
            File updateDir = new File(activity.getCacheDir(), "updates");
            updateDir.mkdirs();
            File file = new File(updateDir, "bpdies-update.apk");
            try {
                f0.b_2 manifestBuilder = new f0.b_2();
                manifestBuilder.o(manifestUrl);
                manifestBuilder.g();
                m.u_2 request = manifestBuilder.a();
                q1.v_2 response = new u1.j_2(okClient, request, false).e();
                String sha256;
                String downloadUrl;
                Throwable manifestFailure = null;
                try {
                    if (!response.c()) {
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", false).put("error", "Manifest okunamad\u0131 (HTTP " + response.d + ")"));
                        return unit;
                    }
                    q1.w_2 body = response.g;
                    String value = body != null ? body.h() : null;
                    JSONObject androidRelease = new JSONObject(value == null ? "" : value).optJSONObject("android");
                    if (androidRelease == null) {
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", false).put("error", "Sunucuda Android s\u00fcr\u00fcm\u00fc bulunamad\u0131."));
                        return unit;
                    }
                    String rawSha256 = androidRelease.optString("sha256", "");
                    sha256 = h1.k_2.o0(rawSha256).toString();
                    String rawDownloadUrl = androidRelease.optString("downloadUrl", "");
                    downloadUrl = h1.k_2.o0(rawDownloadUrl).toString();
                } catch (Throwable th) {
                    manifestFailure = th;
                    throw th;
                } finally {
                    y1.d.j(response, manifestFailure);
                }
                f0.b_2 builder = new f0.b_2();
                builder.g();
                if (downloadUrl.length() > 0) {
                    builder.o(downloadUrl);
                } else {
                    P0.c_2 addressPair = bridge.findActiveProfile();
                    if (addressPair == null) {
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", false).put("error", "APK indirme ba\u011flant\u0131s\u0131 bulunamad\u0131."));
                        return unit;
                    }
                    builder.o(addressPair.a + "/updates/download/android");
                    builder.i("Authorization", "Bearer " + addressPair.b);
                }
                m.u_2 request2 = builder.a();
                JsBridge.dispatchJsObject(bridge, new JSONObject().put("stage", "downloading").put("downloadedBytes", 0L).put("totalBytes", 0L).put("percent", 0));
                q1.v_2 response2 = new u1.j_2(okClient, request2, false).e();
                Throwable downloadFailure = null;
                try {
                    if (!response2.c()) {
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", false).put("error", "APK indirilemedi (HTTP " + response2.d + ")"));
                        return unit;
                    }
                    q1.w_2 responseBody = response2.g;
                    if (responseBody == null) {
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", false).put("error", "Bo\u015f indirme yan\u0131t\u0131."));
                        return unit;
                    }
                    long totalBytes = y1.l_2.o(responseBody.c(), 0L);
                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[16384];
                    InputStream fileStream = responseBody.g().n();
                    long downloaded = 0L;
                    Throwable streamFailure = null;
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        Throwable fileFailure = null;
                        try {
                            long lastProgressAt = 0L;
                            while (true) {
                                int read = fileStream.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                fos.write(buffer, 0, read);
                                instance.update(buffer, 0, read);
                                downloaded += (long) read;
                                long now = SystemClock.elapsedRealtime();
                                // Report progress at most every 120 ms.
                                if (now - lastProgressAt >= 120L) {
                                    JsBridge.dispatchJsObject(bridge, new JSONObject().put("stage", "downloading").put("downloadedBytes", downloaded).put("totalBytes", totalBytes).put("percent", totalBytes > 0L ? y1.l_2.p((int) ((100L * downloaded) / totalBytes), 0, 99) : 0));
                                    lastProgressAt = now;
                                }
                            }
                        } catch (Throwable th) {
                            fileFailure = th;
                            throw th;
                        } finally {
                            y1.d.j(fos, fileFailure);
                        }
                    } catch (Throwable th) {
                        streamFailure = th;
                        throw th;
                    } finally {
                        y1.d.j(fileStream, streamFailure);
                    }
                    JsBridge.dispatchJsObject(bridge, new JSONObject().put("stage", "verifying").put("downloadedBytes", downloaded).put("totalBytes", Math.max(totalBytes, downloaded)).put("percent", 99));
                    byte[] digest = instance.digest();
                    String actualSha256 = Q0.i.A0(digest, "", new i1.o_2(2));
                    // A blank checksum in the manifest skips verification.
                    if (h1.k_2.Z(sha256) || actualSha256.equalsIgnoreCase(sha256)) {
                        boolean canRequestInstalls = activity.getPackageManager().canRequestPackageInstalls();
                        JsBridge.dispatchJsObject(bridge, new JSONObject().put("stage", !canRequestInstalls ? "permission" : "installing").put("downloadedBytes", downloaded).put("totalBytes", Math.max(totalBytes, downloaded)).put("percent", 100));
                        activity.runOnUiThread(new ApkInstallRunnable(activity, file, 1));
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", true).put("needsPermission", !canRequestInstalls));
                    } else {
                        file.delete();
                        JsBridge.dispatchJsCallZero(bridge, callbackId, new JSONObject().put("ok", false).put("error", "APK SHA-256 do\u011frulamas\u0131 ba\u015far\u0131s\u0131z."));
                    }
                    return unit;
                } catch (Throwable th) {
                    downloadFailure = th;
                    throw th;
                } finally {
                    y1.d.j(response2, downloadFailure);
                }
            } catch (Exception ex) {
                file.delete();
                JSONObject failure = new JSONObject().put("ok", false);
                String message = ex.getMessage();
                JsBridge.dispatchJsCallZero(bridge, callbackId, failure.put("error", message == null ? "APK indirilemedi." : message));
            } finally {
                ((ThreadPoolExecutor) dispatcher.c()).shutdown();
                connectionPool.e();
            }
            return unit;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
