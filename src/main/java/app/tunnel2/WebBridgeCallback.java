package app.tunnel2;

import android.webkit.WebView;
import com.briberio.client.MainActivity;
import databinding.MainBinding;

public final class WebBridgeCallback implements k1.a_2 {
    public final int kind;
    public final MainActivity activity;

    public WebBridgeCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void c(Object value) {
        switch (this.kind)
        {
            case 0:

            String ev2=(String)value;MainActivity c=this.activity;MainBinding d=c.binding;if(d==null){b1.h_2.h("binding");throw null;}WebView wv2=(WebView)d.webView;wv2.post(new WebViewPostRunnable(c,ev2,9));break;
            case 1:

            String ev;ev=LanStateStore.toJson((LanUiState) value).toString();MainActivity a=this.activity;MainBinding b=a.binding;if(b==null){b1.h_2.h("binding");throw null;}WebView wv=(WebView)b.webView;wv.post(new WebViewPostRunnable(a,ev,10));break;
            default:
            TunnelUiState s=(TunnelUiState)value;MainActivity.renderTunnelState(this.activity,s);break;
        }
    }
}
