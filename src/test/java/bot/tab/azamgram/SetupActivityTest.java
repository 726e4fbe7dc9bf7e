/*
 * Opens SetupActivity under Robolectric and clicks its yes, no and list-row buttons, which it
 * reads from private fields by name. It checks which permission requests and settings screens
 * start, in what order, and whether the activity finishes. Steps advance on permission answers and
 * on resume, and a step that has run is not started again.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The guided setup flow. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * Reads a private Button field by its name, such as yes or no.
     */
    static Button button(SetupActivity s, String name) {
        return ReflectionHelpers.getField(s, name);
    }

    @Test
    @Config(shadows = JobsTest.FullScreenAllowed.class)
    public void yesClosesAtOnceWhenAllIsOnAndNoAlwaysCloses() {
        // With every permission granted, the battery exemption on and full-screen intents allowed
        // through the shadow, the no button is hidden and yes finishes without starting anything.
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("bot.tab.azamgram", true);
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(View.GONE, button(s, "no").getVisibility());
        button(s, "yes").performClick();
        assertTrue(s.isFinishing());
        assertNull("nothing asked", next());
        SetupActivity other = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // No finishes the activity even though checks are still off.
        button(other, "no").performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void eachStepRunsOnceAndTheScreenStaysWhileOneIsOff() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity s = c.get();
        button(s, "yes").performClick();
        // The first request is refused; after the 350 ms wait the microphone request follows.
        respond(s, false);
        idle(350);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        respond(s, false);
        idle(350);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, next().getAction());
        // The settings screens advance on return: the full-screen one first, then the battery one
        // after the next resume.
        c.pause().resume();
        idle(350);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
        shadowOf(app()).clearNextStartedActivities();
        c.pause().resume();
        idle(1000);
        // A later resume starts nothing again, though steps remain off, and the screen stays open.
        assertNull("no step twice", next());
        assertFalse(s.isFinishing());
        assertEquals("Yes, set up", button(s, "yes").getText().toString());
    }

    @Test
    public void allowRunsOnlyThatStep() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity s = c.get();
        LinearLayout list = ReflectionHelpers.getField(s, "list");
        // The row at BATTERY's index in items() runs only that step, and resuming afterward does
        // not move on to other steps.
        list.getChildAt(s.items().indexOf(SetupActivity.BATTERY)).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
        c.pause().resume();
        idle(1000);
        assertNull(next());
    }

    @Test
    public void makersThatNeedItGetAnAutostartStep() {
        ShadowBuild.setManufacturer("Xiaomi");
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The autostart step is appended last, and it counts as done once launch has opened the
        // maker's screen.
        assertEquals(SetupActivity.AUTO, s.items().get(s.items().size() - 1));
        assertFalse(s.ok(SetupActivity.AUTO));
        s.launch(SetupActivity.AUTO);
        assertEquals("com.miui.securitycenter", next().getComponent().getPackageName());
        assertTrue(s.ok(SetupActivity.AUTO));
    }
}
