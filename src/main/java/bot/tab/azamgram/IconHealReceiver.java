/*
 * Whatever broadcast arrives, passes the application context to IconManager.heal to reconcile the
 * launcher icon components.
 */
package bot.tab.azamgram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reconciles the launcher icon state through IconManager.heal().
 */
public class IconHealReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IconManager.heal(context.getApplicationContext());
    }
}
