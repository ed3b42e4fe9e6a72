package app.ui;

import android.webkit.WebView;
import android.widget.FrameLayout;

/** The views of activity_main: the root FrameLayout and the WebView inside it. */
public final class MainBinding {
    public final FrameLayout root;
    public final WebView webView;
    /** The binding's kind as the caller passes it (16: activity_main); this class has that kind only. */
    public final int kind;

    public MainBinding(FrameLayout root, int kind, WebView webView) {
        this.root = root;
        this.kind = kind;
        this.webView = webView;
    }
}
