package bot.tab.azamgram;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Optional "clear cache on exit" feature.
 *
 * When ON, clear() drops the live WebView's cache and wipes the Android app
 * cache dirs (cacheDir / externalCacheDir).
 */
final class CacheCleaner {

    static final String PREF_ON = "clearCacheOnExit";
    static final String PREF_PENDING = "cacheClearPending";

    // cacheDir entry that clear() spares when asked to keep it.
    private static final String KEEP_SUBDIR = "captures";

    private CacheCleaner() {}

    public static boolean enabled(Context c) {
        // Defaults to on when the preference was never written.
        return prefs(c).getBoolean(PREF_ON, true);
    }

    public static void setEnabled(Context c, boolean on) {
        // Committed synchronously so the new state holds even if the process dies right after.
        SharedPreferences.Editor ed = prefs(c).edit().putBoolean(PREF_ON, on);
        // Turning it off cancels any cleanup still owed.
        if (!on) ed.putBoolean(PREF_PENDING, false);
        ed.commit();
    }

    public static SharedPreferences prefs(Context c) {
        return Push.prefs(c);
    }

    /** Remember that a cleanup is owed. */
    public static void markPending(Context c) {
        // Nothing is recorded while the feature is off, so pending() cannot report work that
        // setEnabled(false) cancelled.
        if (enabled(c)) prefs(c).edit().putBoolean(PREF_PENDING, true).apply();
    }

    public static boolean pending(Context c) {
        return enabled(c) && prefs(c).getBoolean(PREF_PENDING, false);
    }

    // Last live WebView, held weakly so it is never leaked.
    static WeakReference<WebView> liveWeb = new WeakReference<>(null);

    /**
     * Wipe Android-side cache dirs and the WebView cache. Returns the number
     * of bytes removed.
     *
     * @param wv    optional live WebView whose cache to clear, else the last live one
     * @param keep  if true, do NOT delete cacheDir entries whose name is "captures"
     */
    public static long clear(Context ctx, WebView wv, boolean keep) {
        // The application context outlives any activity passed in, so the work below does not
        // depend on it.
        Context app = ctx.getApplicationContext();
        long removed = 0;

        // 0) WebView cache of the passed-in instance, else the last live one.
        try {
            // liveWeb is weak, so the fallback may already be gone; a null WebView just skips this
            // step.
            WebView ww = wv != null ? wv : liveWeb.get();
            if (ww != null) {
                ww.clearCache(true);
            }
        } catch (Throwable ignored) {}

        // 1) context.getCacheDir()
        try {
            File cdir = app.getCacheDir();
            // Only here does keep apply; the external cache dir is always wiped in full.
            removed += wipeChildren(cdir, keep);
        } catch (Throwable ignored) {}

        // 2) context.getExternalCacheDir() (may be null)
        try {
            File ext = app.getExternalCacheDir();
            if (ext != null) {
                removed += wipeChildren(ext, false);
            }
        } catch (Throwable ignored) {}

        // Clears the pending flag even when a step above failed, since each step swallows its
        // errors.
        prefs(app).edit()
                .putBoolean(PREF_PENDING, false)
                .putLong("cacheClearedAt", System.currentTimeMillis())
                .commit();
        return removed;
    }

    /**
     * Depth first: children go before their directory, because a non-empty directory cannot be
     * deleted. Bytes are counted from file sizes before deletion, so a failed delete is still
     * counted.
     */
    private static long wipe(File f) {
        long n = 0;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) n += wipe(k);
            }
        } else {
            n += f.length();
        }
        f.delete();
        return n;
    }

    private static long wipeChildren(File dir, boolean keep) {
        long n = 0;
        if (dir == null) return 0;
        // listFiles returns null when the path is not a readable directory, which counts as
        // nothing removed.
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (File k : kids) {
            // Matches a top-level entry name only; a "captures" entry deeper down is still wiped.
            if (keep && KEEP_SUBDIR.equals(k.getName())) continue;
            n += wipe(k);
        }
        return n;
    }
}
