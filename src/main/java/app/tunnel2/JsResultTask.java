/*
 * Runnable that returns the outcome of an asynchronous request to the WebView page. It calls a
 * window-level JavaScript handler with two arguments, idLiteral then resultJson. The mode chooses
 * the handler: 0 update, 1 admin, 2 drop, and any other value keep-alive. Like the other WebView
 * tasks, it throws if the activity's binding is not yet set.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import app.ui.MainBinding;

import kotlin.jvm.internal.Intrinsics;

public final class JsResultTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final String idLiteral;
    public final String resultJson;

    /**
     * The constructor takes mode first, unlike the field order. Both strings are kept as given and
     * are only read when run builds the script.
     */
    public JsResultTask(int mode, MainActivity activity, String idLiteral, String resultJson) {
        this.mode = mode;
        this.activity = activity;
        this.idLiteral = idLiteral;
        this.resultJson = resultJson;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // idLiteral and resultJson are spliced in as raw JS expressions, so callers must pass
                // literals such as true or a quoted string. The && guard skips the call if the
                // page has no handler.
                String script = "window.__onUpdateResult && window.__onUpdateResult(" + this.idLiteral + ", " + this.resultJson + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 1: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onAdminResult && window.__onAdminResult(" + this.idLiteral + ", " + this.resultJson + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 2: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onDropResult && window.__onDropResult(" + this.idLiteral + ", " + this.resultJson + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
        }
        // Any mode other than 0, 1 or 2 lands in this keep-alive branch, so an unexpected mode
        // still calls a handler rather than doing nothing.
        MainBinding binding = this.activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String script = "window.__onKeepAliveResult && window.__onKeepAliveResult(" + this.idLiteral + ", " + this.resultJson + ");";
        binding.webView.evaluateJavascript(script, null);
    }
}
