package app.tunnel2;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.briberio.client.MainActivity;
import java.io.InputStream;
import java.util.LinkedHashMap;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            Uri url = request.getUrl();
            if (b1.h_2.a(url != null ? url.getHost() : null, "localhost")) {
                view.loadUrl("https://appassets.app.example/index.html");
            }

        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url == null) return null;
        if (b1.h_2.a(url.getScheme(), "https") && b1.h_2.a(url.getHost(), "appassets.app.example")) {
            String path = url.getPath();
            String lastPart = "index.html";
            if (path != null) {
                String afterSlash = h1.k_2.r0(path, '/');
                if (afterSlash != null && afterSlash.length() != 0) {
                    lastPart = afterSlash;
                }
            }

            String inputStreamName = "www/".concat(lastPart);
            try {
                MainActivity activity = this.activity;
                InputStream inputStream = activity.getAssets().open(inputStreamName);
                String mimeType = MainActivity.mimeTypeFor(activity, lastPart);
                P0.c_2[] headers = {new P0.c_2("Access-Control-Allow-Origin", "*"), new P0.c_2("Cache-Control", "no-cache")};
                int capacity = Q0.v_2.r0(headers.length);

                LinkedHashMap map = new LinkedHashMap(capacity);
                for (int i = 0; i < headers.length; ++i) {

                    P0.c_2 pair = headers[i];
                    Object key = pair.a;
                    Object value = pair.b;
                    map.put(key, value);
                }

                return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", map, inputStream);
            } catch (Exception e) {
                // an asset that cannot be opened gets no response
            }
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
