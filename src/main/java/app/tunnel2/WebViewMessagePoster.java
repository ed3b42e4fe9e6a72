/*
 * Coroutine step that fetches the broadcast JSON from AccessGate and posts a JsDispatchTask with
 * kind 5 to the WebView. The page call therefore runs on the view's thread rather than inside the
 * coroutine.
 */
package app.tunnel2;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Fetches the access server's broadcast and posts it to the page's __onNativeBroadcast. */
public final class WebViewMessagePoster extends CoroutineTask {
    public final MainActivity activity;

    public WebViewMessagePoster(MainActivity activity, Continuation continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new WebViewMessagePoster(this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // An exception from fetchBroadcast is not caught here and ends the coroutine.
        String json = AccessGate.INSTANCE.fetchBroadcast().toString();
        MainActivity activity = this.activity;
        ((WebView) activity.binding.webView).post(new JsDispatchTask(activity, json, 5));
        return Unit.INSTANCE;
    }
}
