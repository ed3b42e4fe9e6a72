package app.tunnel2;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.webkit.ValueCallback;

import com.briberio.client.MainActivity;

import app.iter.XrayUtils;

/**
 * Handles activity results by mode: 0 for the file chooser, 1 and 2 for VPN permission (tunnel,
 * LAN), and any other mode continues a tunnel start.
 */
public final class ActivityResultHandler implements c.b_2 {

    public final int mode;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void a(Object object) {
        switch (this.mode) {
            case 0: {
                Uri uri = (Uri)object;
                MainActivity activity = this.activity;
                ValueCallback callback = activity.fileChooserCallback;
                // The stored callback is cleared before it is delivered, so it fires only once. A
                // null uri reports a cancel by passing null.
                activity.fileChooserCallback = null;
                if (uri != null) {
                    if (callback == null) return;
                    callback.onReceiveValue(new Uri[]{uri});
                    return;
                }
                if (callback == null) return;
                callback.onReceiveValue(null);
                return;
            }
            case 1: {
                c.a_2 result = (c.a_2)object;
                // -1 is Activity.RESULT_OK. Any other code reports DISCONNECTED.
                if (result.a == -1) {
                    MainActivity activity = this.activity;
                    String string = activity.pendingHost;
                    String string2 = activity.pendingKey;
                    if (string2 == null) {
                        string2 = "";
                    }
                    if (string != null && string.length() != 0) {
                        // A start needs a non-blank host plus either a VLESS link or a non-empty
                        // key. Otherwise nothing happens.
                        if (XrayUtils.isVlessLink(string) || string2.length() > 0) {
                            activity.startTunnel(string, string2);
                        }
                    }
                    return;
                }
                VpnStats.setStatus(ConnectionStatus.DISCONNECTED, "VPN izni onaylanmad\u0131.", null);
                return;
            }
            case 2: {
                c.a_2 result = (c.a_2)object;
                if (result.a == -1) {
                    MainActivity activity = this.activity;
                    String string = activity.pendingLanHost;
                    if (string == null) {
                        string = "";
                    }
                    String string3 = activity.pendingLanKey;
                    if (string3 == null) {
                        string3 = "";
                    }
                    String string4 = activity.pendingLanName;
                    if (string4 == null) {
                        string4 = "";
                    }
                    String string5 = activity.pendingLanGame;
                    if (string5 == null) {
                        string5 = "";
                    }
                    // A blank game falls back to "custom". A blank host starts nothing.
                    if (h1.k_2.Z(string5)) {
                        string5 = "custom";
                    }
                    if (h1.k_2.Z(string)) return;
                    activity.startLan(string, string3, string4, string5);
                    return;
                }
                // Atomically replace the LAN state with an error state
                k1.d stateFlow;
                Object expected;
                LanState state;
                // Compare-and-set loop. If another thread changed the state between the read and
                // the write, b fails and the copy is rebuilt from the fresh state.
                do {
                    stateFlow = LanStateStore.stateFlow;
                    expected = stateFlow.d();
                    state = (LanState) expected;
                } while (!stateFlow.b(expected,
                        LanState.copyWithDefaults(state, "error", "Sanal LAN i\u00e7in VPN izni onaylanmad\u0131.", null, null, null,
                                null, null, null, 0, null, 0L, 0L, 0L, 0L, null, 32764)));
                return;
            }
        }
        Boolean granted = (Boolean)object;
        MainActivity activity = this.activity;
        Intent intent;
        // A non-null intent means VPN permission is still needed, so the system prompt is launched
        // and the start stops here.
        if ((intent = VpnService.prepare(activity)) != null) {
            activity.vpnPermissionLauncher.b0(intent);
            return;
        }
        String string = activity.pendingHost;
        // Both pending values must be set, or nothing starts.
        if (string == null) return;
        String string6 = activity.pendingKey;
        if (string6 == null) return;
        activity.startTunnel(string, string6);
    }
}
