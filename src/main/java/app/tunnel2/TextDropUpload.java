/*
 * Uploads a text drop. A blank text is refused before any network work; otherwise sender and text
 * go as JSON through ListDrops.postJson to /api/drop/text on the active profile's server. The
 * server's reply, or an error, reaches the page under callbackId, and every failure path answers
 * through ListDrops.reportError.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/** Drops a text on the active profile's server (POST /api/drop/text); an empty text is refused. */
public final class TextDropUpload extends CoroutineTask {
    public final JsBridge bridge;
    public final String callbackId;
    public final String sender;
    public final String text;
    public final MainActivity activity;

    public TextDropUpload(JsBridge bridge, String callbackId, String sender, String text, MainActivity activity, Continuation continuation) {
        super(continuation);
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.sender = sender;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TextDropUpload(this.bridge, this.callbackId, this.sender, this.text, this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The blank check runs before buildProfileTarget, so an empty text is reported even when
        // no profile exists. isBlank also counts whitespace-only text such as "  " as empty.
        if (StringsKt.isBlank(this.text)) {
            ListDrops.reportError(this.bridge, this.callbackId, "Gönderilecek metin boş olamaz.");
            return Unit.INSTANCE;
        }
        Pair<String, OkHttpClient> target = JsBridge.buildProfileTarget(this.bridge);
        if (target == null) {
            ListDrops.reportError(this.bridge, this.callbackId, null);
            return Unit.INSTANCE;
        }
        try {
            String json = new JSONObject().put("sender", this.sender).put("text", this.text).toString();
            // postJson handles request and HTTP failures itself; the catch below covers building
            // the JSON.
            ListDrops.postJson(this.bridge, this.callbackId, target, "/api/drop/text", json);
        } catch (Exception failure) {
            ListDrops.reportError(this.bridge, this.callbackId, failure.getMessage());
        }
        return Unit.INSTANCE;
    }
}
