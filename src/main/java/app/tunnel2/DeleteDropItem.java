/*
 * Runs as a coroutine task that removes one drop item by its id. It resolves the active profile's
 * server and client through JsBridge.buildProfileTarget, posts the id as JSON to the delete
 * endpoint with ListDrops.postJson, and answers the JS callback through ListDrops.reportError if
 * there is no target or the post throws.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/** Deletes one drop item on the active profile's server (POST /api/drop/delete). */
public final class DeleteDropItem extends CoroutineTask {
    public final JsBridge bridge;
    public final String callbackId;
    public final String id;
    public final MainActivity activity;

    public DeleteDropItem(JsBridge bridge, String callbackId, String id, MainActivity activity, Continuation continuation) {
        super(continuation);
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.id = id;
        this.activity = activity;
    }

    /**
     * Returns a new task with the same fields; CoroutineTask.invoke runs that copy, not this
     * instance.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DeleteDropItem(this.bridge, this.callbackId, this.id, this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A resume value that carries a failure is rethrown before any request is made.
        ResultKt.throwOnFailure(obj);
        Pair<String, OkHttpClient> target = JsBridge.buildProfileTarget(this.bridge);
        // A null target ends the task at once, reporting an error with a null message to the
        // callback.
        if (target == null) {
            ListDrops.reportError(this.bridge, this.callbackId, null);
            return Unit.INSTANCE;
        }
        try {
            String json = new JSONObject().put("id", this.id).toString();
            ListDrops.postJson(this.bridge, this.callbackId, target, "/api/drop/delete", json);
        } catch (Exception failure) {
            ListDrops.reportError(this.bridge, this.callbackId, failure.getMessage());
        }
        return Unit.INSTANCE;
    }
}
