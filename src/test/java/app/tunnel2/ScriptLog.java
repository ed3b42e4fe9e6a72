package app.tunnel2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the WebView runs (Robolectric's shadow keeps only the last), so no later push hides a result. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    private final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Runs the main looper until a script holding prefix arrives; returns what follows it up to the last ");". */
    public static String await(WebView webView, String prefix) throws InterruptedException {
        ScriptLog log = Shadow.extract(webView);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String js : log.scripts) {
                if (js.contains(prefix)) {
                    String rest = js.substring(js.indexOf(prefix) + prefix.length());
                    return rest.substring(0, rest.lastIndexOf(");"));
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix);
    }
}
