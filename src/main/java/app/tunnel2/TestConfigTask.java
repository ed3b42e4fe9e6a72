package app.tunnel2;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import databinding.MainBinding;

import org.json.JSONObject;

/**
 * Runs a keep-alive test using a config parsed from JSON. It posts ok, status and message back to
 * the web view, tagged with the request id.
 */
public final class TestConfigTask extends U0.g_2 implements a1.p_2 {

    public Object scope;
    public final String requestId;
    public final MainActivity activity;
    public final String configJson;

    public TestConfigTask(String requestId, MainActivity mainActivity, String configJson, S0.d continuation) {
        super(continuation);
        this.requestId = requestId;
        this.activity = mainActivity;
        this.configJson = configJson;
    }

    @Override
    public final S0.d j(S0.d completion, Object value) {
        TestConfigTask testConfigTask = new TestConfigTask(this.requestId, this.activity, this.configJson, completion);
        testConfigTask.scope = value;
        return testConfigTask;
    }

    @Override
    public final Object e(Object object, Object object2) {
        i1.s_2 value = (i1.s_2) object;
        TestConfigTask task = (TestConfigTask) j((S0.d) object2, value);
        P0.i unit = P0.i.a;
        task.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object result) {
        try {
            MainActivity activity = this.activity;
            y1.d.m0(result);
            i1.s_2 scope = (i1.s_2) this.scope;
            String configJson = this.configJson;
            Object parsed;
            try {
                // When h1.k_2.Z(configJson) is true, config is null. Malformed JSON also yields
                // null, so the test still runs and the parse error is never reported.
                if (!h1.k_2.Z(configJson)) {
                    parsed = KeepAlive.configFromJson(new JSONObject(configJson));
                } else {
                    parsed = null;
                }
            } catch (Throwable error) {
                parsed = y1.d.o(error);
            }
            KeepAliveConfig config = (KeepAliveConfig) (parsed instanceof P0.d ? null : parsed);
            Object outcome;
            try {
                outcome = KeepAlive.runKeepAlive(activity, config);
            } catch (Throwable error) {
                outcome = y1.d.o(error);
            }
            // A failure from runKeepAlive becomes an "error" result with ok false. It carries the
            // exception message, or the fixed fallback text when that message is null.
            Throwable failure = P0.e_2.a(outcome);
            String message;
            KeepAliveResult res = (KeepAliveResult) (failure != null
                    ? new KeepAliveResult("error", (message = failure.getMessage()) == null ? "Test hatas\u0131" : message, false) : outcome);
            // Quoting escapes the id and wraps it in double quotes, so it can be used as a JS
            // string literal.
            String quotedId = JSONObject.quote(requestId);
            JSONObject out = new JSONObject();
            out.put("ok", res.ok);
            out.put("status", res.status);
            out.put("message", res.message);
            String json = out.toString();
            b1.h_2.d(json, "toString(...)");
            MainBinding binding = activity.binding;
            if (binding == null) {
                b1.h_2.h("binding");
                throw null;
            }
            JsResultTask event = new JsResultTask(3, activity, quotedId, json);
            ((WebView) binding.webView).post(event);
            return P0.i.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
