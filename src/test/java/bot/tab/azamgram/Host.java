/*
 * Shared helpers that drive the app under Robolectric. They start the app's activities and
 * services, reach WebActivity's WebView through its shadow and by reflection, grant and answer
 * runtime permissions, and run the main looper or wait on other threads. They also read posted
 * notifications and build the page requests and chooser parameters that WebChromeClient callbacks
 * expect. The Api rule gives each test a fresh backend and points the connexta.api system property
 * at it for that test.
 */
package bot.tab.azamgram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the app as Robolectric hosts it. */
final class Host {
    /**
     * A fixed 40-character hex value that tests put into auth links and then expect back in the
     * loaded URL.
     */
    static final String HEX40 = "0123456789abcdef0123456789abcdef01234567";

    /** The backend stand-in, with connexta.api pointing at it during each test, which starts with the app in the background. */
    static final class Api extends org.junit.rules.ExternalResource {
        /**
         * Initial call states handed to the backend, written as id=state such as 42=active.
         */
        final String[] calls;
        backend.Backend backend;

        Api(String... calls) {
            this.calls = calls;
        }

        @Override protected void before() throws Exception {
            backend = new backend.Backend(0, calls);
            // Set before the test body runs, so app code that reads the property reaches this
            // backend and not a real one.
            System.setProperty("connexta.api", backend.url());
            Push.foreground = false;
        }

        @Override protected void after() {
            // Stops the backend and removes the property, so a later test never reaches a stopped
            // server.
            backend.stop();
            System.clearProperty("connexta.api");
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts WebActivity past its first-launch setup screen. */
    static ActivityController<WebActivity> start(Intent i) {
        // Each test has a cache dir of its own, which the FileProvider's cached paths don't know.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // commit() rather than apply(), so the flag is written before the activity reads it and
        // the setup screen is skipped.
        Push.prefs(app()).edit().putBoolean("setupShown15", true).commit();
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(WebActivity.class, i).setup();
    }

    static WebActivity open(String uri) {
        // A null uri starts the activity with no intent; any other uri is opened as an ACTION_VIEW
        // link.
        return start(uri == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get();
    }

    static WebView web(WebActivity a) {
        // Reads the activity's private field web by reflection.
        return ReflectionHelpers.getField(a, "web");
    }

    static String url(WebActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static String js(WebActivity a) {
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    static WebActivity.AppBridge bridge(WebActivity a) {
        // Looks the bridge up under the JavaScript name ConnextaNative and casts it to the
        // activity's bridge type.
        return (WebActivity.AppBridge) shadowOf(web(a)).getJavascriptInterface("ConnextaNative");
    }

    static WebChromeClient chrome(WebActivity a) {
        return shadowOf(web(a)).getWebChromeClient();
    }

    static WebViewClient client(WebActivity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    static Intent next() {
        // Pops the next started activity, so repeated calls return later starts and null once none
        // is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The services stopped so far. */
    static java.util.List<String> stopped() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Drains the queue of stopped services, so a second call returns only services stopped
        // since the first.
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) out.add(i.getComponent().getClassName());
        return out;
    }

    /** The user answers the permissions that the activity asked for last, as the system sends it. */
    static void respond(android.app.Activity a, boolean allow) {
        // Takes the permission request that the activity started for a result, and reads the
        // permission names from its extra.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] perms = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Grants the permissions before the result is delivered, so the activity's own permission
        // check already sees them.
        if (allow) grant(perms);
        int[] results = new int[perms.length];
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, with one entry
        // per requested permission.
        java.util.Arrays.fill(results, allow ? 0 : -1);
        shadowOf(a).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Installs an app with an activity for the intent. */
    static void install(Intent i) {
        android.content.pm.ResolveInfo r = new android.content.pm.ResolveInfo();
        r.activityInfo = new android.content.pm.ActivityInfo();
        r.activityInfo.packageName = "com.other";
        r.activityInfo.name = "com.other.Screen";
        // Only resolution is faked: the intent now resolves to com.other.Screen, so code that
        // checks for a handler finds one.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(i, r);
    }

    static void grant(String... perms) {
        shadowOf(app()).grantPermissions(perms);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to ms for work on other threads. */
    static void await(long ms, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms until done holds or the deadline passes; 5000 ms allows about 100
        // rounds. Each round also idles the main looper, so work that another thread posts to it
        // gets run.
        long end = System.nanoTime() + ms * 1_000_000;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    static Notification posted(int id) {
        // Returns null when no notification with that id is showing, which is how tests see that a
        // notification was cancelled.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static void deliver(String... kv) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        // kv holds keys and values in turn: type, call becomes the extra type=call.
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        // Delivers the extras to the messaging service as its MESSAGING_EVENT intent, with one
        // start command.
        Robolectric.buildService(RzMessagingService.class, i).create().startCommand(0, 1);
    }

    /** A page's media request that records the answer. */
    static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        /**
         * Records the granted resources so tests can compare them; deny only sets a flag.
         */
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /** File chooser parameters of a page's input. */
    static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        // Only mode and accept types come from the arguments; capture is off and the other values
        // are null.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
