/*
 * Stand-in for a minified androidx helper: starts a service in the foreground (API 26+).
 */
package A;

import android.content.Context;
import android.content.Intent;

public final class d_2 {
    private d_2() {}

    public static void p(Context c, Intent i) {
        c.startForegroundService(i);
    }
}
