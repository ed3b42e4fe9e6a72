package app.compat;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

/** A notification action (title and intent) as HomeTunnelVpnService builds it; see NotificationCompat.Action. */
public class NotificationAction extends NotificationCompat.Action {

    public NotificationAction(CharSequence title, PendingIntent actionIntent) {
        super(title, actionIntent);
    }
}
