/*
 * A deferred Runnable that dispatches on kind: kind 0 ends a call through
 * CallActionReceiver.endCallAsync with a Context and a PendingResult, and any other kind passes id
 * and extra to a TaskHolder's callback.
 */
package bot.tab.azamgram;

import android.content.BroadcastReceiver;
import android.content.Context;

import eventbridge.TaskHolder;

/** Deferred task; the kind selects which action runs. */
public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int id;
    public final Object extra;

    public ActionTask(Object target, int id, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // target and extra are cast for each kind, so a kind built with the wrong argument types
        // throws ClassCastException when run.
        switch (kind) {
            case 0:
                CallActionReceiver.endCallAsync((Context) target, id, (BroadcastReceiver.PendingResult) extra);
                break;
            default:
                ((TaskHolder) target).callback.onResult(id, extra);
                break;
        }
    }
}
