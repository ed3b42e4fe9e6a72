package app.ui;

import android.webkit.WebView;
import android.widget.FrameLayout;

/** The views of activity_main: the root FrameLayout and the WebView inside it. */
public final class MainBinding {
    public final FrameLayout root;
    public final WebView webView;

    public MainBinding(FrameLayout root, WebView webView) {
        this.root = root;
        this.webView = webView;
    }
}
