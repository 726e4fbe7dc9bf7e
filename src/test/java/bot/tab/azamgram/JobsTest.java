/*
 * End-to-end tests of the app's user-facing jobs under Robolectric. Each test drives WebActivity,
 * SetupActivity, the messaging service or CallService the way a launch, link, page request, push
 * message or tap would. It then checks what follows: WebView loads, started intents, permission
 * requests, notifications and backend state. The Api rule gives each test a local backend with
 * call 42 active. The helpers fake a browser with Custom Tabs, fail a main-frame load and allow
 * full-screen intents, so those paths can run.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import encoding.FieldDescriptor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** One test a job of the app, as its users start it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Call 42 starts out active on the backend; the push, answer and call tests use that id.
     */
    @Rule public final Api api = new Api("42=active");

    /** Installs pkg as the browser that opens web links, with a Custom Tabs service. */
    static void installCustomTabs(String pkg) {
        // Makes pkg resolvable in three ways: as an installed package, as a service for the Custom
        // Tabs bind action, and as an activity for http VIEW links. The app then treats it as the
        // browser to open OAuth tabs in.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName svc = new ComponentName(pkg, pkg + ".CustomTabsService");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(svc);
        // This action is the one that Custom Tabs clients query to find a browser that supports
        // them.
        shadowOf(app().getPackageManager()).addIntentFilterForService(svc,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    @Test
    public void launch() {
        // The intent names MainActivity while WebActivity is what gets built, so the activity is
        // checked under the intent a home screen would send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "bot.tab.azamgram.MainActivity");
        // Built directly rather than through start(), so the setup flag is unset, as on a first
        // launch.
        WebActivity a = Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
        ShadowWebView w = shadowOf(web(a));
        // With no link, the web app's root is loaded.
        assertEquals("https://webapp.example/", w.getLastLoadedUrl());
        Object bridge = w.getJavascriptInterface("ReelzyApp");
        assertTrue(bridge instanceof WebActivity.AppBridge);
        // One bridge object is exposed under all three JavaScript names.
        assertSame(bridge, w.getJavascriptInterface("ReelzyNative"));
        assertSame(bridge, w.getJavascriptInterface("ConnextaNative"));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Launching creates all three notification channels.
        for (String ch : new String[]{"calls2", "messages", "active_call"}) assertNotNull(nm.getNotificationChannel(ch));
        // The first launch opens SetupActivity and starts ExitWatchService.
        assertEquals(SetupActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(ExitWatchService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Robolectric.buildActivity(WebActivity.class, launcher).setup();
        // The second launch opens no setup screen, so the first launch recorded that it was shown.
        assertNull("setup opens once", next());
    }

    @Test
    public void links() {
        ActivityController<WebActivity> c = start(new Intent(Intent.ACTION_VIEW, Uri.parse("connexta://auth?gauth=" + HEX40)));
        assertEquals("https://webapp.example/?gauth=" + HEX40 + "#/", url(c.get()));
        // A later link on the app's own host, delivered through onNewIntent, is loaded as it is.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/#/chat/7")));
        assertEquals("https://webapp.example/#/chat/7", url(c.get()));
        // A link to another host loads the root instead of that host.
        assertEquals("https://webapp.example/", url(open("https://other.example/#/chat/7")));
    }

    @Test
    public void navigate() {
        WebActivity a = open(null);
        WebView web = web(a);
        // false means not overridden, so links on the app's host stay in the WebView.
        assertFalse(client(a).shouldOverrideUrlLoading(web, "https://webapp.example/feed"));
        installCustomTabs("com.android.chrome");
        String oauth = "https://accounts.google.com/o/oauth2/v2/auth?client_id=1";
        // OAuth pages open as a Custom Tab in the installed browser package. The intent carries
        // the page URL and a session extra.
        assertTrue(client(a).shouldOverrideUrlLoading(web, oauth));
        Intent tab = next();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(oauth, tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // The auth scheme is caught and becomes a root load, with the error carried in the query.
        assertTrue(client(a).shouldOverrideUrlLoading(web, "connexta://auth?gauth_err=denied"));
        assertEquals("https://webapp.example/?gauth_err=denied#/", url(a));
        // Other hosts are handed to an outside ACTION_VIEW intent and are not loaded in the
        // WebView.
        assertTrue(client(a).shouldOverrideUrlLoading(web, "https://other.example/x"));
        assertEquals("https://other.example/x", next().getDataString());
    }

    @Test
    public void files() throws Exception {
        WebActivity a = open(null);
        // A camera app is faked, so the chooser offers a capture intent next to the picker.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Uri[][] got = {null};
        // Returning true means the app shows the chooser itself. The callback stores the chosen
        // uris in got.
        assertTrue(chrome(a).onShowFileChooser(web(a), v -> got[0] = v,
                params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        // The camera intent is the first initial intent. Its output is a content uri from the
        // app's FileProvider authority.
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("bot.tab.azamgram.fileprovider", photo.getAuthority());
        // Writes 3 bytes to the photo, as a camera would.
        try (java.io.OutputStream os = a.getContentResolver().openOutputStream(photo)) {
            os.write(new byte[3]);
        }
        // With a null data intent, the page gets the capture uri as its single result.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, got[0]);
    }

    @Test
    public void media() {
        WebActivity a = open(null);
        Request req = new Request("https://webapp.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The page's audio request turns into a RECORD_AUDIO runtime request.
        chrome(a).onPermissionRequest(req);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        respond(a, true);
        // Once the user allows it, the page is granted exactly the audio resource it asked for.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, req.granted);
    }

    @Test
    public void geo() {
        WebActivity a = open(null);
        List<Object> answers = new ArrayList<>();
        // The geolocation prompt asks for fine location, and the callback records the allow value
        // it is given.
        chrome(a).onGeolocationPermissionsShowPrompt("https://webapp.example", (o, allow, retain) -> answers.add(allow));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // With location switched off in settings, allowing still answers the page with true and
        // also opens the location settings screen.
        shadowOf(a.getSystemService(LocationManager.class)).setLocationEnabled(false);
        respond(a, true);
        assertEquals(List.of(true), answers);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void back() {
        WebActivity a = open(null);
        View video = new View(a);
        boolean[] hidden = {false};
        // Showing a custom view, such as full-screen video, adds it to the layout and hides the
        // WebView.
        chrome(a).onShowCustomView(video, () -> hidden[0] = true);
        assertNotNull(video.getParent());
        assertEquals(View.GONE, web(a).getVisibility());
        // Back first closes the custom view and calls its hide callback, which brings the WebView
        // back.
        new BackInvokeCallback(a).onBackInvoked();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web(a).getVisibility());
        shadowOf(web(a)).setCanGoBack(true);
        // Next, back goes back in the WebView's history while it can.
        new BackInvokeCallback(a).onBackInvoked();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);
        // With no history left, back moves the task behind others and does not finish the
        // activity.
        new BackInvokeCallback(a).onBackInvoked();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // onBackPressed, unlike the back callback, finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** The main frame's load fails. */
    static void error(WebActivity a) {
        // Reports a failure for the last loaded URL as a main-frame GET; the error argument is
        // null.
        client(a).onReceivedError(web(a), new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url(a)); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
    }

    @Test
    public void offline() {
        ActivityController<WebActivity> c = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/#/feed")));
        WebActivity a = c.get();
        error(a);
        // A main-frame error replaces the page with offline HTML.
        assertTrue(shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("No internet"));
        // Pausing and resuming retries by loading the root, not the #/feed route that failed.
        c.pause().resume();
        assertEquals("https://webapp.example/", url(a));
    }

    @Test
    public void tap() {
        WebActivity a = open(null);
        WebView web = web(a);
        List<MotionEvent> touches = new ArrayList<>();
        web.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        idle(1000);
        // The host's WebView has no size of its own: give it a phone's.
        ReflectionHelpers.setField(web, "mRight", 1080);
        ReflectionHelpers.setField(web, "mBottom", 1920);
        assertTrue(bridge(a).tapAt(10, 20));
        // A second tap within 700 ms is refused.
        assertFalse("one tap per 700 ms", bridge(a).tapAt(10, 20));
        idle(100);
        float scale = a.getResources().getDisplayMetrics().density;
        // The accepted tap gives a DOWN and an UP event, each at the CSS position times the
        // display density. At density 2, (10, 20) lands at (20, 40).
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(10 * scale, touches.get(1).getX(), 0.01);
        assertEquals(20 * scale, touches.get(1).getY(), 0.01);
        // 800 ms have passed since the first tap (100 + 700), so taps are accepted again.
        idle(700);
        assertTrue(bridge(a).tapAt(10, 20));
    }

    @Test
    public void status() throws Exception {
        WebActivity a = open(null);
        WebActivity.AppBridge b = bridge(a);
        // Without POST_NOTIFICATIONS, both notifications and allOk are false in the status JSON.
        JSONObject s = new JSONObject(b.setupStatus());
        assertFalse(s.getBoolean("notifications"));
        assertFalse(s.getBoolean("allOk"));
        assertFalse(b.notifOk());
        // askNotif requests POST_NOTIFICATIONS. notifOk reads the permission again on each call,
        // so it turns true as soon as the permission is granted.
        b.askNotif();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(b.notifOk());
        b.openBattery();
        Intent battery = next();
        // openBattery asks for this package to be exempted from battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:bot.tab.azamgram", battery.getDataString());
        // openSetup reopens SetupActivity, even though the setup flag is set.
        b.openSetup();
        assertEquals(SetupActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("bot.tab.azamgram", true);
        assertTrue(b.batteryOk());
        // onResume sends the page a resume event that carries the current status, here with
        // battery true.
        a.onResume();
        assertTrue(js(a).contains("reelzynative:resume") && js(a).contains("\"battery\":true"));
    }

    /** Full-screen intents allowed, as a user grants them on API 34+. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        /**
         * Makes canUseFullScreenIntent report true, so the setup flow counts the full-screen step
         * as done.
         */
        @Implementation
        protected boolean canUseFullScreenIntent() {
            return true;
        }
    }

    @Test
    @Config(shadows = FullScreenAllowed.class)
    public void setup() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        // Pressing yes starts a chain of steps: notifications, then microphone and camera
        // together, then the battery screen. The test idles 350 ms after each answer before it
        // checks the next step.
        SetupActivity s = c.get();
        ((View) ReflectionHelpers.getField(s, "yes")).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        respond(s, true);
        idle(350);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                List.of(shadowOf(s).getLastRequestedPermission().requestedPermissions));
        respond(s, true);
        idle(350);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
        shadowOf(s.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("bot.tab.azamgram", true);
        // Resuming with everything granted closes the screen after a delay: it is still open after
        // 350 ms and finished after 1250 ms.
        c.pause().resume();
        idle(350);
        assertFalse(s.isFinishing());
        idle(900);
        assertTrue("closes when all are on", s.isFinishing());
    }

    @Test
    public void cache() throws Exception {
        WebActivity a = open(null);
        WebActivity.AppBridge b = bridge(a);
        // Turns on clearing the cache on exit, through the bridge.
        b.setClearCacheOnExit(true);
        assertTrue(b.getClearCacheOnExit());
        File junk = new File(a.getCacheDir(), "junk.bin");
        Files.write(junk.toPath(), new byte[10]);
        // An open file chooser puts the captures directory off limits to a clear.
        chrome(a).onShowFileChooser(web(a), v -> { }, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        File photo = new File(new File(a.getCacheDir(), "captures"), "photo_1.jpg");
        Files.write(photo.toPath(), new byte[5]);
        // Clearing now removes the 10-byte junk file and keeps the photo. The page is told through
        // a cachecleared event with bytes:10.
        assertTrue(b.clearCacheNow());
        assertFalse(junk.exists());
        assertTrue("captures kept while a chooser is open", photo.exists());
        assertTrue(js(a).contains("connextanative:cachecleared") && js(a).contains("bytes:10"));
    }

    @Test
    public void icon() throws Exception {
        ActivityController<WebActivity> c = start(null);
        WebActivity.AppBridge b = bridge(c.get());
        assertEquals("classic", new JSONObject(b.iconList()).getString("current"));
        // Logo 3 is gold. The change is only queued, so alias 0 stays enabled until the activity
        // stops.
        assertTrue(b.setIconLogo(3));
        assertEquals("gold", b.getIcon());
        assertEquals(List.of(0), IconManager.enabledList(app()));
        c.pause().stop();
        // Stopping the activity applies the change: only alias 2, IconGold, is enabled.
        assertEquals(List.of(2), IconManager.enabledList(app()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), "bot.tab.azamgram.IconGold")));
        // resetIcon goes back to the classic icon.
        assertTrue(b.resetIcon());
        assertEquals("classic", b.getIcon());
    }

    @Test
    public void session() throws Exception {
        WebActivity.AppBridge b = bridge(open(null));
        // Stores s1 as the session that the push token is sent for.
        b.setSession("s1");
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok1");
        // A new token arrives. The app sends it to the backend under session s1, then sets
        // pushSent.
        Robolectric.buildService(RzMessagingService.class, token).create().startCommand(0, 1);
        await(5000, () -> "tok1".equals(api.backend.tokens.get("s1")));
        await(5000, () -> Push.prefs(app()).getBoolean("pushSent", false));
        assertEquals("tok1", b.getPushToken());
        // After the main looper idles, getPushToken returns a different, non-empty token.
        idle(0);
        String fresh = b.getPushToken();
        assertFalse(fresh.isEmpty() || fresh.equals("tok1"));
        assertEquals("2.2", b.version());
        assertEquals("Connexta", b.appName());
        b.setBackgroundMode(true);
        // Background mode stays off even when the page asks for it.
        assertFalse(b.getBackgroundMode());
    }

    @Test
    public void push() {
        // A call push posts notification 1042 for call 42 on calls2. It uses the call template
        // with answer and decline intents, a full-screen intent and a 45 s timeout.
        deliver("type", "call", "call_id", "42", "sender", "Alice", "video", "0");
        Notification call = posted(1042);
        assertEquals("calls2", call.getChannelId());
        assertEquals("Alice", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.CallStyle.class.getName(), call.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertNotNull(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertNotNull(call.fullScreenIntent);
        assertEquals(45000, call.getTimeoutAfter());
        // A cancel push for the same call id removes the ringing notification.
        deliver("type", "cancel", "call_id", "42", "sender", "Alice");
        assertNull("ringing one cancelled", posted(1042));
        deliver("type", "dm", "title", "Bob", "body", "Reelzy rocks", "url", "#/chat/7");
        // A message's notification id comes from its url: the hash code of #/chat/7 ANDed with
        // 0x7ffffff, which keeps the low 27 bits and so is never negative.
        Notification dm = posted("#/chat/7".hashCode() & 0x7ffffff);
        assertEquals("messages", dm.getChannelId());
        // The body is rewritten before it is shown, since the expected big text differs from the
        // body that was sent.
        assertEquals("Connexta rocks", dm.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Opening the notification's content intent loads the message's route in the web app.
        WebActivity opened = Robolectric.buildActivity(WebActivity.class,
                shadowOf(dm.contentIntent).getSavedIntent()).setup().get();
        assertEquals("https://webapp.example/#/chat/7", url(opened));
    }

    @Test
    public void answer() throws Exception {
        deliver("type", "call", "call_id", "42", "sender", "Alice");
        Notification call = posted(1042);
        // Declining cancels the notification once the main looper runs, and marks call 42 ended on
        // the backend from another thread.
        call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        idle(0);
        assertNull(posted(1042));
        await(5000, () -> "ended".equals(api.backend.calls.get(42)));

        grant(Manifest.permission.RECORD_AUDIO);
        Intent answer = shadowOf(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getSavedIntent();
        // With RECORD_AUDIO granted, the answer intent opens WebActivity over the lock screen with
        // the screen turned on, at the call route with a=1. It starts CallService and opens no
        // setup screen.
        WebActivity a = Robolectric.buildActivity(WebActivity.class, answer).setup().get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        assertEquals("https://webapp.example/#/call/42?a=1", url(a));
        List<String> services = new ArrayList<>();
        for (Intent i : shadowOf(app()).getAllStartedServices()) services.add(i.getComponent().getClassName());
        assertTrue(services.contains(CallService.class.getName()));
        assertNull("no setup screen for a call", next());
    }

    @Test
    public void call() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        WebActivity.AppBridge b = bridge(open(null));
        // callStarted asks for CallService; the test then runs the service from the intent that
        // was started.
        b.callStarted(42, false);
        Intent start = null;
        for (Intent i : shadowOf(app()).getAllStartedServices())
            if (i.getComponent().getClassName().equals(CallService.class.getName())) start = i;
        ServiceController<CallService> sc = Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        // The service runs in the foreground as notification 9 on the active_call channel. It has
        // no sound and alerts only for a group summary.
        assertEquals(9, shadowOf(sc.get()).getLastForegroundNotificationId());
        assertEquals("active_call", n.getChannelId());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
        assertNull(n.sound);
        assertTrue(CallService.running);
        // Once the backend reports ended, the poll stops the service within 15 s.
        api.backend.calls.put(42, "ended");
        await(15000, () -> shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        // callEnded from the page stops the service as well.
        b.callEnded();
        assertTrue(stopped().contains(CallService.class.getName()));
    }

    @Test
    public void fields() {
        // Equality and hash code depend on both the name and the property map. Changing the name
        // breaks equality, and so does named(id), even with the same name.
        FieldDescriptor a = new FieldDescriptor("id", Map.of("tag", 1));
        assertEquals(a, new FieldDescriptor("id", Map.of("tag", 1)));
        assertEquals(a.hashCode(), new FieldDescriptor("id", Map.of("tag", 1)).hashCode());
        assertNotEquals(a, FieldDescriptor.named("id"));
        assertNotEquals(a, new FieldDescriptor("key", Map.of("tag", 1)));
    }
}
