/*
 * Checks that CacheCleaner wipes the internal and external cache directories, keeps or drops the
 * top-level captures directory, and tracks a pending clear that is owed only while the feature is
 * on. The cleaner is driven by direct calls and through the lifecycles of WebActivity and
 * ExitWatchService. The file helper writes zero-filled files of a known size, so the byte count
 * that clear returns can be checked exactly.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Cache clearing: what is wiped, what is kept, and when a clear is owed. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {

    /**
     * Creates any missing parent directories, then writes bytes zero bytes, so each file adds
     * exactly that many bytes to a clear's total.
     */
    static File file(File dir, String path, int bytes) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    @Test
    public void clearWipesBothCacheDirsAndKeepsOnlyTopLevelCaptures() throws Exception {
        Context c = app();
        File deep = file(c.getCacheDir(), "a/b/c.bin", 7);
        File nestedCaptures = file(c.getCacheDir(), "a/captures/x.jpg", 2);
        File capture = file(c.getCacheDir(), "captures/p.jpg", 5);
        File ext = file(c.getExternalCacheDir(), "e.bin", 3);
        // With keep-captures true, 7 + 2 + 3 = 12 bytes are removed. The 5-byte captures/p.jpg
        // survives because captures sits directly under the cache dir; a/captures does not count.
        assertEquals(12, CacheCleaner.clear(c, null, true));
        assertFalse(deep.exists() || nestedCaptures.exists() || ext.exists());
        // Emptied subdirectories are deleted as well, not just their files.
        assertFalse(new File(c.getCacheDir(), "a").exists());
        assertTrue(capture.exists());
        // With false, the captures are removed too, and their 5 bytes are the whole result.
        assertEquals(5, CacheCleaner.clear(c, null, false));
        assertFalse(capture.exists());
    }

    @Test
    public void aClearIsOwedOnlyWhileTheFeatureIsOn() {
        Context c = app();
        assertTrue("on by default", CacheCleaner.enabled(c));
        CacheCleaner.markPending(c);
        assertTrue(CacheCleaner.pending(c));
        CacheCleaner.setEnabled(c, false);
        // Turning the feature off also drops a clear that is already owed.
        assertFalse(CacheCleaner.pending(c));
        CacheCleaner.markPending(c);
        CacheCleaner.setEnabled(c, true);
        // markPending while off recorded nothing, so turning the feature back on owes nothing.
        assertFalse("nothing was owed while off", CacheCleaner.pending(c));
        CacheCleaner.markPending(c);
        CacheCleaner.clear(c, null, false);
        // A clear that has actually run pays the debt.
        assertFalse(CacheCleaner.pending(c));
    }

    @Test
    public void finishingClearsOnlyWhenOn() throws Exception {
        ActivityController<WebActivity> on = start(null);
        File junk = file(app().getCacheDir(), "j.bin", 4);
        // Finishing and then destroying the activity clears the cache while the feature is at its
        // default of on. The same steps with the feature off leave the file in place.
        on.get().finish();
        on.pause().stop().destroy();
        assertFalse(junk.exists());
        CacheCleaner.setEnabled(app(), false);
        ActivityController<WebActivity> off = start(null);
        junk = file(app().getCacheDir(), "j.bin", 4);
        off.get().finish();
        off.pause().stop().destroy();
        assertTrue(junk.exists());
    }

    @Test
    public void swipingAwayClears() throws Exception {
        File junk = file(app().getCacheDir(), "j.bin", 4);
        // Removing the task from recents clears the cache through ExitWatchService, with no
        // activity involved.
        Robolectric.buildService(ExitWatchService.class).create().get().onTaskRemoved(new Intent());
        assertFalse(junk.exists());
    }

    @Test
    public void aColdStartPaysAClearOwedFromTheLastRunAndAWarmReturnCancelsIt() throws Exception {
        // Resets WebActivity's static coldChecked so that the next start counts as a cold start.
        ReflectionHelpers.setStaticField(WebActivity.class, "coldChecked", false);
        ActivityController<WebActivity> c = start(null);
        // Stopping the activity marks a clear as owed.
        c.pause().stop();
        assertTrue(CacheCleaner.pending(app()));
        // Coming back to the same activity cancels that debt.
        c.restart();
        assertFalse("back in the app: nothing owed", CacheCleaner.pending(app()));
        c.resume().pause().stop();
        File junk = file(app().getCacheDir(), "j.bin", 4);
        ReflectionHelpers.setStaticField(WebActivity.class, "coldChecked", false);
        // A cold start, with a debt owed from the stop above, pays it and deletes the junk file.
        start(null);
        assertFalse(junk.exists());
    }
}
