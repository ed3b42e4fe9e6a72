/*
 * Collects values from state flows and forwards each to the page in the activity's WebView. Chat
 * and LAN values become JSON strings that are posted to the WebView as JsDispatchTask with codes 9
 * and 10. Tunnel values go through MainActivity.pushState.
 */
package app.tunnel2;

import android.webkit.WebView;
import com.briberio.client.MainActivity;
import app.ui.MainBinding;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;

/** Pushes each collected value to the page: kind 0 the chat state, 1 the LAN state, any other the tunnel state. */
public final class WebBridgeCallback implements FlowCollector<Object> {
    public final int kind;
    public final MainActivity activity;

    public WebBridgeCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object emit(Object value, Continuation<? super Unit> completion) {
        switch (this.kind)
        {
            case 0:

            // The binding must be initialized before collection starts, or Kotlin's uninitialized
            // property exception is thrown. View.post runs the dispatch on the UI thread.
            String chatJson=(String)value;MainActivity chatActivity=this.activity;MainBinding chatBinding=chatActivity.binding;if(chatBinding==null){Intrinsics.throwUninitializedPropertyAccessException("binding");throw null;}WebView chatView=(WebView)chatBinding.webView;chatView.post(new JsDispatchTask(chatActivity,chatJson,9));break;
            case 1:

            // LanUiState is turned into JSON through LanStateStore.toJson before it is posted.
            String lanJson;lanJson=LanStateStore.toJson((LanUiState) value).toString();MainActivity lanActivity=this.activity;MainBinding lanBinding=lanActivity.binding;if(lanBinding==null){Intrinsics.throwUninitializedPropertyAccessException("binding");throw null;}WebView lanView=(WebView)lanBinding.webView;lanView.post(new JsDispatchTask(lanActivity,lanJson,10));break;
            default:
            // pushState is called directly on the collecting thread; nothing is posted here.
            TunnelUiState tunnelState=(TunnelUiState)value;MainActivity.pushState(this.activity,tunnelState);break;
        }
        // Never suspends and always returns Unit.
        return Unit.INSTANCE;
    }
}
