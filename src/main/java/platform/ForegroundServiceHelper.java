/*
 * Builds the app's notification channels in steps. Each new* method creates a channel with its id,
 * name and importance. The init, configure and finish methods then set its description, lockscreen
 * visibility, sound, vibration and badge. Nothing here registers a channel, so a caller has to
 * apply these settings before passing the channel to
 * NotificationManager.createNotificationChannel. deleteLegacyChannel removes the channel with id
 * background.
 */
package platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The notification channels (API 26+): "calls2" for incoming calls, "messages", and
 * "active_call" for the ongoing-call notification; the old "background" channel is removed.
 */
public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {}

    public static NotificationChannel newCallChannel() {
        // High importance lets an incoming call make sound and appear on screen over other apps.
        return new NotificationChannel("calls2", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void initCallChannel(NotificationChannel ch) {
        ch.setDescription("Incoming voice and video calls");
    }

    public static void configureCallChannel(NotificationChannel ch) {
        // Public visibility shows the whole call notification on a locked screen, not a redacted
        // one.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void finishCallChannel(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    public static NotificationChannel newMessageChannel() {
        return new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Unlike the call channel, which uses separate init, configure and finish steps, the message
     * channel gets its description and vibration in this one step.
     */
    public static void configureMessageChannel(NotificationChannel ch) {
        ch.setDescription("New messages and reminders");
        ch.enableVibration(true);
    }

    public static NotificationChannel newActiveChannel() {
        // Low importance keeps the ongoing-call notification from sounding or popping up.
        // configureActiveChannel also clears its sound and finishActiveChannel turns off vibration
        // and badges.
        return new NotificationChannel("active_call", "Ongoing call", NotificationManager.IMPORTANCE_LOW);
    }

    public static void initActiveChannel(NotificationChannel ch) {
        ch.setDescription("Shown while a call is going on");
    }

    public static void configureActiveChannel(NotificationChannel ch) {
        // A null sound and null attributes leave the channel with no sound at all.
        ch.setSound(null, null);
    }

    public static void finishActiveChannel(NotificationChannel ch) {
        ch.enableVibration(false);
        ch.setShowBadge(false);
    }

    public static void deleteLegacyChannel(NotificationManager nm) {
        // Removes the channel by id alone. It needs the manager rather than a channel object,
        // since it deletes a channel instead of building one.
        nm.deleteNotificationChannel("background");
    }
}
