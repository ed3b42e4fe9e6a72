package app.icons;

import android.graphics.drawable.Icon;
import android.net.Uri;

/** Icon helper HomeTunnelVpnService calls; it hands on to android.graphics.drawable.Icon. */
public final class IconUtils {

    private IconUtils() {
    }

    /** An adaptive-bitmap icon read from a content uri (API 30+). */
    public static Icon createFromUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
