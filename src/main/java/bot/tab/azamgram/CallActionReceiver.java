/*
 * Declines a ringing call from its notification, but only for the id stored under "lastCall". It
 * cancels that notification at once, then does the network work on a new thread while goAsync
 * keeps the broadcast open.
 */
package bot.tab.azamgram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the Decline action of a call notification. */
public class CallActionReceiver extends BroadcastReceiver {
    public static void endCallAsync(Context ctx, int callId, BroadcastReceiver.PendingResult pendingResult) {
        endCall(ctx, callId, pendingResult);
    }

    @Override public void onReceive(Context ctx, Intent i) {
        String action = i.getAction();
        if (!"decline".equals(action)) return;
        int id = i.getIntExtra("id", 0);
        // A missing id (0) or an id other than the stored lastCall means a stale notification, so
        // nothing is cancelled or sent.
        if (id == 0 || Push.prefs(ctx).getInt("lastCall", -1) != id) return;
        Push.cancelCall(ctx, id);
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        new Thread(new ActionTask(ctx, id, pendingResult, 0)).start();
    }

    private static void endCall(Context ctx, int id, BroadcastReceiver.PendingResult pendingResult) {
        try {
            Push.api(ctx, "POST", "/calls/" + id + "/end", "{}");
        } finally {
            // Runs in finally so the async broadcast is released even if the end request throws.
            pendingResult.finish();
        }
    }
}
