package app.compat;

import android.app.Notification;
import android.app.Service;

import app.misc.CompatUtils;

/** Notification helpers LanVpnService calls; they hand on to the framework. */
public final class ServerUrls {

    private ServerUrls() {
    }

    /** Service.startForeground with a foreground-service type (0 below API 34). */
    public static void startForeground(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    /** A notification text cut to 5120 characters. */
    public static CharSequence limitLength(CharSequence text) {
        return CompatUtils.limitLength(text);
    }
}
