package compat;

import android.app.NotificationManager;
import android.content.Context;

/** Holds the NotificationManager whose state NotificationStatusHelper reads. */
public class NotificationStatus {
    public final NotificationManager a;

    public NotificationStatus(Context c) {
        a = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
