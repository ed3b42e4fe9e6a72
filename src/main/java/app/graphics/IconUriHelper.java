package app.graphics;

import android.graphics.drawable.Icon;
import android.net.Uri;

/** Icon helper LanVpnService calls; it hands on to android.graphics.drawable.Icon. */
public final class IconUriHelper {

    private IconUriHelper() {
    }

    /** An adaptive-bitmap icon read from a content uri (API 30+). */
    public static Icon fromAdaptiveBitmapUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
