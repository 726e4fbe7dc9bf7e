/*
 * Checks the static Setup helpers: which makers need an autostart step and which screens they get.
 * It covers how openAutostart picks a screen that resolves and records that it ran. It also covers
 * the JSON status of each permission and setting.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Reliability checks, maker lists and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void makersGetTheirAutostartScreens() {
        // Each row pairs a manufacturer string, in mixed case as listed, with the package of the
        // first autostart intent expected for it.
        String[][] firsts = {
            {"vivo", "com.vivo.permissionmanager"}, {"Redmi", "com.miui.securitycenter"},
            {"OnePlus", "com.coloros.safecenter"}, {"HONOR", "com.huawei.systemmanager"},
            {"asus", "com.asus.mobilemanager"}, {"letv", "com.letv.android.letvsafe"}};
        for (String[] f : firsts) {
            ShadowBuild.setManufacturer(f[0]);
            assertTrue(f[0], Setup.autostartNeeded());
            assertEquals(f[0], f[1], Setup.autostartIntents()[0].getComponent().getPackageName());
        }
        ShadowBuild.setManufacturer("Meizu");
        assertTrue(Setup.autostartNeeded());
        // A maker can need autostart yet have no screen to offer; it then stays not done.
        assertEquals(0, Setup.autostartIntents().length);
        assertFalse(Setup.autostartDone(app()));
        ShadowBuild.setManufacturer("Google");
        assertFalse(Setup.autostartNeeded());
        // A maker that needs no autostart step counts as done from the start.
        assertTrue(Setup.autostartDone(app()));
    }

    @Test
    public void openAutostartStartsTheFirstScreenThatExistsElseAppDetails() {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so only the registered component can open.
        shadowOf(app()).checkActivities(true);
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"));
        Setup.openAutostart(app());
        assertEquals("com.miui.powercenter.PowerSettings", next().getComponent().getClassName());
        // Opening the screen is enough to mark autostart done.
        assertTrue(Setup.autostartDone(app()));
        ShadowBuild.setManufacturer("Meizu");
        // A maker with no screens falls back to the app-details page, which is registered here so
        // that it resolves.
        install(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(android.net.Uri.parse("package:bot.tab.azamgram")));
        Setup.openAutostart(app());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
    }

    @Test
    @Config(shadows = JobsTest.FullScreenAllowed.class)
    public void statusJsonReportsEachCheck() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        JSONObject s = new JSONObject(Setup.statusJson(app()));
        // Notifications, mic and full screen are on; the camera is not granted, so micCamera and
        // allOk are false, and battery is off.
        assertTrue(s.getBoolean("notifications") && s.getBoolean("mic") && s.getBoolean("fullScreen"));
        assertFalse(s.getBoolean("camera") || s.getBoolean("micCamera") || s.getBoolean("battery") || s.getBoolean("allOk"));
        assertEquals("2.2", s.getString("version"));
        grant(Manifest.permission.CAMERA);
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("bot.tab.azamgram", true);
        assertTrue(new JSONObject(Setup.statusJson(app())).getBoolean("allOk"));
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Notifications switched off in the manager fail the check even though the permission is
        // granted.
        assertFalse("switched off by the user", Setup.notifOk(app()));
        assertFalse(new JSONObject(Setup.statusJson(app())).getBoolean("allOk"));
    }
}
