/*
 * Serves the app's bundled web UI to the WebView from APK assets under a fixed https host, so
 * pages load from local files without a network server. shouldInterceptRequest maps each request
 * for that host onto a file under "www/", asks the activity for its MIME type, and adds permissive
 * CORS and no-cache headers. Requests for any other host get the default handling. onReceivedError
 * sends a failed top-level load from localhost to the asset host's index page.
 */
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

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only top-level navigations are redirected; failed subresources such as images or scripts
        // are left alone.
        if (request.isForMainFrame()) {
            Uri url = request.getUrl();
            // The null host is passed through to areEqual, so a URL without a host never matches
            // and never triggers a reload.
            if (Intrinsics.areEqual(url != null ? url.getHost() : null, "localhost")) {
                view.loadUrl("https://appassets.app.example/index.html");
            }

        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // A request without a URL gets no custom response.
        if (url == null) return null;
        if (Intrinsics.areEqual(url.getScheme(), "https") && Intrinsics.areEqual(url.getHost(), "appassets.app.example")) {
            String path = url.getPath();
            String assetName = "index.html";
            if (path != null) {
                // Leading slashes are stripped, so "/css/a.css" becomes "www/css/a.css", while an
                // empty path or a bare "/" falls back to index.html.
                String trimmedPath = StringsKt.trimStart(path, '/');
                if (trimmedPath != null && trimmedPath.length() != 0) {
                    assetName = trimmedPath;
                }
            }

            String assetPath = "www/".concat(assetName);
            try {
                MainActivity activity = this.activity;
                // open throws when no such asset exists, which lands in the catch below and yields
                // null.
                InputStream inputStream = activity.getAssets().open(assetPath);
                String mimeType = MainActivity.mimeTypeFor(activity, assetName);
                Pair[] headers = {new Pair("Access-Control-Allow-Origin", "*"), new Pair("Cache-Control", "no-cache")};
                // The header pairs are copied into a LinkedHashMap sized with mapCapacity, so the
                // headers keep their declared order.
                int capacity = MapsKt.mapCapacity(headers.length);

                LinkedHashMap map = new LinkedHashMap(capacity);
                for (int i = 0; i < headers.length; ++i) {

                    Pair pair = headers[i];
                    Object key = pair.getFirst();
                    Object value = pair.getSecond();
                    map.put(key, value);
                }

                // The open asset stream is handed to the WebView as the response body, with a
                // fixed 200 status.
                return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", map, inputStream);
            } catch (Exception e) {
                // an asset that cannot be opened gets no response
            }
            // A request for the asset host whose file cannot be opened returns null, which lets
            // the WebView load it normally.
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
