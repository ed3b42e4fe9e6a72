/*
 * Bridges a WebView's file-chooser request to the activity's file launcher, parking the WebView's
 * callback on the activity for the launcher's result. A callback still waiting from an earlier
 * request is answered with null before it is replaced, so one callback is live at a time.
 */
package app.tunnel2;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.briberio.client.MainActivity;

public final class FileChooserClient extends WebChromeClient {

    public final MainActivity activity;

    public FileChooserClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        // An earlier request that was never answered is completed with null here rather than being
        // dropped silently.
        ValueCallback<Uri[]> pending = (ValueCallback<Uri[]>) mainActivity.fileChooserCallback;
        if (pending != null) {
            pending.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        try {
            // Returning true tells WebView the callback will be invoked; if the launch throws, the
            // stored callback is cleared and false hands the request back to WebView.
            mainActivity.fileLauncher.launch("*/*");
            return true;
        } catch (Exception ex) {
            mainActivity.fileChooserCallback = null;
            return false;
        }
    }
}
