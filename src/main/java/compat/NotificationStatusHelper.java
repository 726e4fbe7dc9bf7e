package compat;

import android.app.NotificationManager;
import android.os.Build;

/** Whether the app's notifications are enabled. */
public final class NotificationStatusHelper {
    private NotificationStatusHelper() {}

    public static boolean areNotificationsEnabled(NotificationManager nm) {
        // The switch can only be read from API 24; before that notifications count as enabled.
        return Build.VERSION.SDK_INT < 24 || nm.areNotificationsEnabled();
    }
}
