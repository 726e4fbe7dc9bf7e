/*
 * Stand-in for a minified androidx helper: puts a service in the foreground with notification
 * id 9 and the given service type (API 29+).
 */
package G;

import android.app.Notification;
import android.app.Service;

public final class a_2 {
    private a_2() {}

    public static void d(Service s, Notification n, int type) {
        s.startForeground(9, n, type);
    }
}
