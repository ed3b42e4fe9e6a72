/*
 * Runs a keep-alive test with an optional config parsed from JSON and reports the outcome to the
 * web page under the caller's request id. The config string is parsed into a KeepAliveConfig, and
 * KeepAlive.runKeepAlive runs with it. Any exception from the run is turned into an error result
 * instead of escaping. The result's ok, status and message go into a JSON object, which
 * JsResultTask, tagged 3, delivers on the WebView together with the quoted request id.
 */
package app.tunnel2;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import app.ui.MainBinding;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class TestConfigTask extends CoroutineTask implements Function2<Object, Object, Object> {

    public Object scope;
    /**
     * Sent back with the result so the page can match the reply to its request.
     */
    public final String requestId;
    public final MainActivity activity;
    public final String configJson;

    public TestConfigTask(String requestId, MainActivity mainActivity, String configJson, Continuation continuation) {
        super(continuation);
        this.requestId = requestId;
        this.activity = mainActivity;
        this.configJson = configJson;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each run gets its own task carrying the scope, with the id, activity and config text
        // shared.
        TestConfigTask testConfigTask = new TestConfigTask(this.requestId, this.activity, this.configJson, completion);
        testConfigTask.scope = value;
        return testConfigTask;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        CoroutineScope value = (CoroutineScope) object;
        TestConfigTask task = (TestConfigTask) create(value, (Continuation) object2);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            MainActivity activity = this.activity;
            ResultKt.throwOnFailure(result);
            CoroutineScope scope = (CoroutineScope) this.scope;
            String configJson = this.configJson;
            Object parsed;
            try {
                // When isBlank(configJson) is true, config is null. Malformed JSON also yields
                // null, so the test still runs and the parse error is never reported.
                if (!StringsKt.isBlank(configJson)) {
                    parsed = KeepAlive.configFromJson(new JSONObject(configJson));
                } else {
                    parsed = null;
                }
            } catch (Throwable error) {
                parsed = ResultKt.createFailure(error);
            }
            KeepAliveConfig config = (KeepAliveConfig) (parsed instanceof Result.Failure ? null : parsed);
            Object outcome;
            try {
                // The config, null or parsed, is passed to runKeepAlive unchanged, and anything it
                // throws is captured as a failure.
                outcome = KeepAlive.runKeepAlive(activity, config);
            } catch (Throwable error) {
                outcome = ResultKt.createFailure(error);
            }
            Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            String message;
            // A failed run becomes a KeepAliveResult built from "error", the exception's message
            // (or a fixed fallback text when that message is null), and false.
            KeepAliveResult res = (KeepAliveResult) (failure != null
                    ? new KeepAliveResult("error", (message = failure.getMessage()) == null ? "Test hatas\u0131" : message, false) : outcome);
            // quote adds surrounding quotes and escapes, so the id arrives as a ready string
            // literal.
            String quotedId = JSONObject.quote(requestId);
            JSONObject out = new JSONObject();
            out.put("ok", res.ok);
            out.put("status", res.status);
            out.put("message", res.message);
            String json = out.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            MainBinding binding = activity.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            JsResultTask event = new JsResultTask(3, activity, quotedId, json);
            ((WebView) binding.webView).post(event);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any throwable, including a JSONException from put, leaves the method unchanged as
            // the same object.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
