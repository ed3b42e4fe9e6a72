package app.compat;

import android.app.Notification;

/** The API 31 step of building a notification action; it hands on to Notification.Action.Builder. */
public final class Api31Helper {

    private Api31Helper() {
    }

    public static void configure(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
