package bot.tab.azamgram;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service whose only job is to get a signal when the user swipes
 * the app away from Recents: onTaskRemoved() then clears caches when
 * "clear cache on exit" is on.
 */
public class ExitWatchService extends Service {

    /** Start the watcher. No-op if it can't start. */
    public static void start(Context c) {
        try { c.startService(new Intent(c, ExitWatchService.class)); } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the watcher is not recreated after the system kills it, so start() must be
        // called again.
        return START_NOT_STICKY;
    }

    // The user swiped the task away: honor "Clear cache on exit" here.
    @Override public void onTaskRemoved(Intent rootIntent) {
        try {
            // Passes no WebView, so clear() falls back to the last live one; captures are not
            // kept.
            if (CacheCleaner.enabled(this)) CacheCleaner.clear(this, null, false);
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
