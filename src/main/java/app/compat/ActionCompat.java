package app.compat;

import android.app.Notification;
import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

/** A notification action (title and intent) as the services build it; see NotificationCompat.Action. */
public class ActionCompat extends NotificationCompat.Action {

    public ActionCompat(CharSequence title, PendingIntent actionIntent) {
        super(title, actionIntent);
    }

    /** The API 31 step of building a platform action: no authentication required. */
    public static void apply(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
