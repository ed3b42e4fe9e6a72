/*
 * Runnable that pushes one native event into the activity's WebView, or, for mode 4, copies the
 * payload to the system clipboard. Each WebView branch evaluates a guarded call to a window-level
 * JavaScript handler chosen by mode, and passes no result callback. The payload is concatenated
 * unescaped into the script, so it must already be a valid JavaScript expression such as a JSON
 * object or a quoted string. Each WebView branch reads the activity's binding at run time and
 * throws if it is not set yet. Android requires WebView calls on the UI thread, so the task should
 * be posted there.
 */
package app.tunnel2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.briberio.client.MainActivity;

import app.ui.MainBinding;

import kotlin.jvm.internal.Intrinsics;

public final class JsDispatchTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final String payload;

    public JsDispatchTask(MainActivity activity, String payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Modes 0 to 9 each map to one handler: 0 VPN state, 1 VPN config, 2 verify result, 3
        // update progress, 4 clipboard, 5 broadcast, 6 installed apps, 7 game pings, 8 access sync
        // and 9 chat state. Any other value, including a negative one, falls through to the LAN
        // state handler at the end.
        switch (this.mode) {
            case 0: {
                MainBinding binding = this.activity.binding;
                // A null binding means the activity's view binding has not been assigned yet;
                // throwUninitializedPropertyAccessException always throws, so the throw null after
                // it is never reached.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The window.__onNativeVpnState && check makes the script do nothing when the page
                // has not defined the handler, instead of failing on a call to undefined.
                String script = "window.__onNativeVpnState && window.__onNativeVpnState(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 1: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onNativeVpnConfig && window.__onNativeVpnConfig(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 2: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onVerifyResult && window.__onVerifyResult(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 3: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onUpdateProgress && window.__onUpdateProgress(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 4: {
                // The activity itself serves as the Context for the clipboard lookup.
                Context context = this.activity;
                String text = this.payload;
                try {
                    Object systemService = context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipboardManager manager;
                    // The instanceof test also gives null when getSystemService returns null, so a
                    // missing clipboard service is skipped without an error.
                    if (systemService instanceof ClipboardManager) {
                        manager = (ClipboardManager) systemService;
                    } else {
                        manager = null;
                    }
                    if (manager != null) {
                        // The payload becomes the primary clip under a fixed label, replacing
                        // whatever clip was there before.
                        manager.setPrimaryClip(ClipData.newPlainText("examplevpn", text));
                    }
                } catch (Exception exception) {
                    // clipboard unavailable; ignore
                }
                return;
            }
            case 5: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onNativeBroadcast && window.__onNativeBroadcast(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 6: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onInstalledApps && window.__onInstalledApps(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 7: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onGamePingsResult && window.__onGamePingsResult(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 8: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onNativeAccessSync && window.__onNativeAccessSync(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
            case 9: {
                MainBinding binding = this.activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                String script = "window.__onNativeChatState && window.__onNativeChatState(" + this.payload + ");";
                binding.webView.evaluateJavascript(script, null);
                return;
            }
        }
        // Fallback for any mode outside 0 to 9: the payload goes to the LAN state handler.
        MainBinding binding = this.activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        String script = "window.__onNativeLanState && window.__onNativeLanState(" + this.payload + ");";
        binding.webView.evaluateJavascript(script, null);
    }
}
