/*
 * Static wrappers that call setTurnScreenOn(true) and setShowWhenLocked(true) on a WebActivity,
 * platform methods that exist from API 27.
 */
package bot.tab.azamgram;

/** Static wrappers that let WebActivity show over the lock screen. */
public abstract class LockScreenHelper {

    /** Screen turns on immediately when activity is shown over lock. */
    public static void turnScreenOn(WebActivity a) {
        a.setTurnScreenOn(true);
    }

    /** Activity is shown even when device is locked. */
    public static void showWhenLocked(WebActivity a) {
        a.setShowWhenLocked(true);
    }
}
