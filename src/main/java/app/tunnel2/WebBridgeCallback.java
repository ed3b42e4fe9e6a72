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

            String ev2=(String)value;MainActivity c=this.activity;MainBinding d=c.binding;if(d==null){Intrinsics.throwUninitializedPropertyAccessException("binding");throw null;}WebView wv2=(WebView)d.webView;wv2.post(new JsDispatchTask(c,ev2,9));break;
            case 1:

            String ev;ev=LanStateStore.toJson((LanUiState) value).toString();MainActivity a=this.activity;MainBinding b=a.binding;if(b==null){Intrinsics.throwUninitializedPropertyAccessException("binding");throw null;}WebView wv=(WebView)b.webView;wv.post(new JsDispatchTask(a,ev,10));break;
            default:
            TunnelUiState s=(TunnelUiState)value;MainActivity.pushState(this.activity,s);break;
        }
        return Unit.INSTANCE;
    }
}
