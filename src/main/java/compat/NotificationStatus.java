/*
 * Fetches the NotificationManager from the given context once, in the constructor, and keeps it in
 * a public field for callers to query.
 */
package compat;

import android.app.NotificationManager;
import android.content.Context;

/** Holds the NotificationManager whose state NotificationStatusHelper reads. */
public class NotificationStatus {
    public final NotificationManager manager;

    public NotificationStatus(Context c) {
        manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
