/*
 * Stand-in for androidx.core.app.NotificationCompat (androidx is not served here): only the
 * Action holder the services' inlined notification code builds and reads.
 */
package androidx.core.app;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public class NotificationCompat {

    /** A notification action: title and intent, no icon, as androidx defaults it. */
    public static class Action {
        public IconCompat icon;
        public CharSequence title;
        public PendingIntent actionIntent;
        public Bundle extras = new Bundle();
        public boolean allowGeneratedReplies = true;
        public boolean showsUserInterface = true;

        public Action(CharSequence title, PendingIntent actionIntent) {
            this.title = title;
            this.actionIntent = actionIntent;
        }
    }
}
