package app.tunnel2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.webkit.ValueCallback;

import com.briberio.client.MainActivity;

import app.iter.XrayUtils;

import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Handles activity results by mode: 0 for the file chooser, 1 and 2 for VPN permission (tunnel,
 * LAN), and any other mode continues a tunnel start.
 * The mode is also the request code.
 */
public final class ActivityResultHandler {

    public final int mode;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Starts the request this handler answers: mode 0 picks content of the given MIME type, modes
     * 1 and 2 start the given consent intent, and any other mode asks for the given permission.
     */
    public final void launch(Object input) {
        switch (this.mode) {
            case 0: {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType((String) input);
                this.activity.startActivityForResult(pick, 0);
                return;
            }
            case 1:
            case 2:
                this.activity.startActivityForResult((Intent) input, this.mode);
                return;
        }
        this.activity.requestPermissions(new String[]{(String) input}, this.mode);
    }

    /** object is the picked Uri (mode 0), the Integer result code (1, 2) or the Boolean grant. */
    public final void onActivityResult(Object object) {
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
                Integer result = (Integer)object;
                // -1 is Activity.RESULT_OK. Any other code reports DISCONNECTED.
                if (result == Activity.RESULT_OK) {
                    MainActivity activity = this.activity;
                    String tunnelHost = activity.pendingHost;
                    String tunnelKey = activity.pendingKey;
                    if (tunnelKey == null) {
                        tunnelKey = "";
                    }
                    if (tunnelHost != null && tunnelHost.length() != 0) {
                        // A start needs a non-blank host plus either a VLESS link or a non-empty
                        // key. Otherwise nothing happens.
                        if (XrayUtils.isVlessLink(tunnelHost) || tunnelKey.length() > 0) {
                            activity.startTunnel(tunnelHost, tunnelKey);
                        }
                    }
                    return;
                }
                VpnStats.setConnectionState(ConnectionStatus.DISCONNECTED, "VPN izni onaylanmad\u0131.", null);
                return;
            }
            case 2: {
                Integer result = (Integer)object;
                if (result == Activity.RESULT_OK) {
                    MainActivity activity = this.activity;
                    String lanRoom = activity.pendingRoom;
                    if (lanRoom == null) {
                        lanRoom = "";
                    }
                    String lanDevice = activity.pendingDevice;
                    if (lanDevice == null) {
                        lanDevice = "";
                    }
                    String lanPassword = activity.pendingPassword;
                    if (lanPassword == null) {
                        lanPassword = "";
                    }
                    String lanGame = activity.pendingGame;
                    if (lanGame == null) {
                        lanGame = "";
                    }
                    // A blank game falls back to "custom". A blank room starts nothing.
                    if (StringsKt.isBlank(lanGame)) {
                        lanGame = "custom";
                    }
                    if (StringsKt.isBlank(lanRoom)) return;
                    activity.startLanVpn(lanRoom, lanDevice, lanPassword, lanGame);
                    return;
                }
                // Atomically replace the LAN state with an error state
                MutableStateFlow stateFlow;
                Object expected;
                LanUiState state;
                // Compare-and-set loop. If another thread changed the state between the read and
                // the write, compareAndSet fails and the copy is rebuilt from the fresh state.
                do {
                    stateFlow = LanStateStore.state;
                    expected = stateFlow.getValue();
                    state = (LanUiState) expected;
                } while (!stateFlow.compareAndSet(expected,
                        LanUiState.copy(state, "error", "Sanal LAN i\u00e7in VPN izni onaylanmad\u0131.", null, null, null,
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
            activity.settingsLauncher.launch(intent);
            return;
        }
        String tunnelHost = activity.pendingHost;
        // Both pending values must be set, or nothing starts.
        if (tunnelHost == null) return;
        String tunnelKey = activity.pendingKey;
        if (tunnelKey == null) return;
        activity.startTunnel(tunnelHost, tunnelKey);
    }
}
