/*
 * Uploads one file that the page has already base64-encoded. The sender, file name, MIME type and
 * data go as JSON to ListDrops.postJson, which posts it to /api/drop/file on the active profile's
 * server. The server's JSON, or an error, returns to the page under callbackId. Without an active
 * profile the page gets reportError's default message and nothing is sent.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/** Drops a file the page read as base64 on the active profile's server (POST /api/drop/file). */
public final class FileDropUpload extends CoroutineTask {
    public final JsBridge bridge;
    public final String callbackId;
    public final String dataBase64;
    public final String mimeType;
    public final MainActivity activity;
    public final String sender;
    public final String fileName;

    public FileDropUpload(JsBridge bridge, String callbackId, String dataBase64, String mimeType, MainActivity activity, String sender, String fileName, Continuation continuation) {
        super(continuation);
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.dataBase64 = dataBase64;
        this.mimeType = mimeType;
        this.activity = activity;
        this.sender = sender;
        this.fileName = fileName;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new FileDropUpload(this.bridge, this.callbackId, this.dataBase64, this.mimeType, this.activity, this.sender, this.fileName, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Only postJson uses the pair, taking the base URL for the request and the client to send
        // it.
        Pair<String, OkHttpClient> target = JsBridge.buildProfileTarget(this.bridge);
        if (target == null) {
            ListDrops.reportError(this.bridge, this.callbackId, null);
            return Unit.INSTANCE;
        }
        try {
            // JSONObject.put removes a key whose value is null, so a null field is left out of the
            // body rather than sent as null.
            String json = new JSONObject().put("sender", this.sender).put("fileName", this.fileName)
                .put("mimeType", this.mimeType).put("dataBase64", this.dataBase64).toString();
            ListDrops.postJson(this.bridge, this.callbackId, target, "/api/drop/file", json);
        } catch (Exception failure) {
            // The request itself reports its own failures inside ListDrops.send; this catch covers
            // only building the JSON.
            ListDrops.reportError(this.bridge, this.callbackId, failure.getMessage());
        }
        return Unit.INSTANCE;
    }
}
