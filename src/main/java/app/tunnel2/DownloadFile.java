/*
 * Downloads one drop by id from the active profile's server into the app's download folder. The
 * response body is streamed to disk, and the page is answered through JsBridge.sendDropResult with
 * the id, name, absolute path and byte count. A missing profile, an unsuccessful response or any
 * exception is reported instead through ListDrops.reportError as ok false. The OkHttpClient comes
 * with the target from JsBridge.buildProfileTarget, and its dispatcher and connection pool are
 * shut down after this one request.
 */
package app.tunnel2;

import android.os.Environment;

import com.briberio.client.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Downloads one dropped file from the active profile's server (GET /api/drop/download/{id}) into
 * the app's Download folder and tells the page where it is.
 */
public final class DownloadFile extends CoroutineTask {
    public final JsBridge bridge;
    public final String callbackId;
    public final String fileName;
    public final String id;
    public final MainActivity activity;

    public DownloadFile(JsBridge bridge, String callbackId, String fileName, String id, MainActivity activity, Continuation continuation) {
        super(continuation);
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.fileName = fileName;
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DownloadFile(this.bridge, this.callbackId, this.fileName, this.id, this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The pair is (base URL, client). Null means there is no active server profile, and
        // reportError turns that into its default message.
        Pair<String, OkHttpClient> target = JsBridge.buildProfileTarget(this.bridge);
        if (target == null) {
            ListDrops.reportError(this.bridge, this.callbackId, null);
            return Unit.INSTANCE;
        }
        OkHttpClient client = target.getSecond();
        try {
            Request request = new Request.Builder()
                .url(target.getFirst() + "/api/drop/download/" + URLEncoder.encode(this.id, "UTF-8")).get().build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    String error = "";
                    try {
                        // On failure the body is parsed as JSON for its error field. A non-JSON
                        // body or a missing body leaves error empty, and a blank error becomes,
                        // for example, "HTTP 404".
                        error = new JSONObject(body != null ? body.string() : "").optString("error");
                    } catch (Exception parseFailure) {
                        // not a JSON error
                    }
                    ListDrops.reportError(this.bridge, this.callbackId, StringsKt.isBlank(error) ? "HTTP " + response.code() : error);
                    return Unit.INSTANCE;
                }
                // Only the last path part of the name is used, so the file stays in the folder.
                String name = new File(this.fileName).getName();
                if (StringsKt.isBlank(name)) {
                    // A blank last path part, as with fileName "" or "/", falls back to the id as
                    // the stored file name.
                    name = this.id;
                }
                File dir = this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) {
                    // getExternalFilesDir returns null when shared storage is unavailable; the
                    // file then goes to a downloads folder in internal app storage.
                    dir = new File(this.activity.getFilesDir(), "downloads");
                }
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws and the outer catch reports the message.
                dir.mkdirs();
                File file = new File(dir, name);
                long size = 0L;
                // FileOutputStream replaces any existing file of the same name in that folder.
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    // size adds up only the bytes actually written, so sizeBytes equals the stored
                    // length.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        size += read;
                    }
                }
                JsBridge.sendDropResult(this.bridge, this.callbackId, new JSONObject().put("ok", true)
                    .put("id", this.id).put("fileName", name).put("path", file.getAbsolutePath()).put("sizeBytes", size));
            }
        } catch (Exception failure) {
            String message = failure.getMessage();
            ListDrops.reportError(this.bridge, this.callbackId, message == null ? "Dosya indirilemedi." : message);
        } finally {
            // This runs on every path, including the error returns inside the try, because finally
            // also follows those returns.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
        return Unit.INSTANCE;
    }
}
