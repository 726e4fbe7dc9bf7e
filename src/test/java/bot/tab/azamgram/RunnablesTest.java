/*
 * Runs BridgeRunnable and CallbackRunnable directly with each kind number, against a real
 * WebActivity bridge, chrome client or messaging service. For each kind it checks the single side
 * effect that kind produces.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The named runnables run the action that their kind selects. */
@RunWith(RobolectricTestRunner.class)
public class RunnablesTest {

    @Rule public final Api api = new Api();

    @Test
    public void bridgeRunnableKinds() {
        WebActivity a = open(null);
        WebActivity.AppBridge b = bridge(a);
        // Kind 0 stops the call service; kinds 1 to 4 each start one screen: the setup activity
        // and then three settings actions.
        new BridgeRunnable(b, 0).run();
        assertTrue(stopped().contains(CallService.class.getName()));
        new BridgeRunnable(b, 1).run();
        assertEquals(SetupActivity.class.getName(), next().getComponent().getClassName());
        new BridgeRunnable(b, 2).run();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
        new BridgeRunnable(b, 3).run();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
        new BridgeRunnable(b, 4).run();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, next().getAction());
        new BridgeRunnable(b, 5).run();
        // Kind 5 asks for the notification permission, and kind 6 tells the page that the cache
        // was cleared.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        new BridgeRunnable(b, 6).run();
        assertTrue(js(a).contains("connextanative:cachecleared"));
    }

    @Test
    public void callbackRunnableKinds() {
        WebActivity a = open(null);
        Request r = new Request("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // On the chrome client, kind 0 refuses the request from the foreign origin.
        new CallbackRunnable(chrome(a), r, 0).run();
        assertTrue(r.denied);
        Push.prefs(app()).edit().putString("session", "s1").commit();
        // Kind 1 registers the token with the backend under the stored session s1, so the session
        // has to be saved first.
        new CallbackRunnable(Robolectric.buildService(RzMessagingService.class).create().get(), "tok", 1).run();
        assertEquals("tok", api.backend.tokens.get("s1"));
        Uri oauth = Uri.parse("https://accounts.google.com/o/oauth2/auth");
        // Kind 2 opens the OAuth address outside the WebView.
        new CallbackRunnable(bridge(a), oauth, 2).run();
        assertEquals(oauth, next().getData());
    }
}
