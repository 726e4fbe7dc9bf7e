/*
 * Exercises WebActivity's static helpers, its WebView client, its chrome client and its bridge
 * under Robolectric. It covers how OAuth returns are parsed, which URLs leave the WebView and
 * through which app, and when scripts are injected. It also covers how file chooser results and
 * permission requests are answered, and how the offline page and call launches behave. Most tests
 * open the activity, call a callback by hand and check the intent started next or the answer
 * given.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules that WebActivity's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    static Uri auth(String query) {
        return WebActivity.authReturn(Uri.parse("connexta://auth?" + query));
    }

    @Test
    public void authReturnPassesOnlyAWellFormedCodeOrAnError() {
        // A 96-character lowercase code is accepted and rewritten into an app URL that carries it
        // as gauth, with the #/ fragment.
        assertEquals("https://webapp.example/?gauth=" + "a".repeat(96) + "#/", auth("gauth=" + "a".repeat(96)).toString());
        // Codes of 19 and 97 characters fall outside the accepted length.
        assertNull("too short", auth("gauth=" + "a".repeat(19)));
        assertNull("too long", auth("gauth=" + "a".repeat(97)));
        assertNull("upper case", auth("gauth=" + HEX40.toUpperCase()));
        // A malformed code is dropped while the error value is passed through on its own.
        assertEquals("https://webapp.example/?gauth_err=denied#/", auth("gauth=XYZ&gauth_err=denied").toString());
        // The error is kept but cut from 400 characters to 300.
        assertEquals("e".repeat(300), auth("gauth_err=" + "e".repeat(400)).getQueryParameter("gauth_err"));
        assertNull(WebActivity.authReturn(Uri.parse("connexta://login?gauth=" + HEX40)));
    }

    @Test
    public void isAuthUrlTakesExactHostsAndOAuthPaths() {
        // Only https, an exact host and an OAuth path count; the signin path, a longer look-alike
        // host and plain http are all refused.
        assertTrue(WebActivity.isAuthUrl(Uri.parse("https://accounts.google.com/o/oauth2/auth")));
        assertTrue(WebActivity.isAuthUrl(Uri.parse("https://m.facebook.com/v19.0/dialog/oauth?x=1")));
        assertFalse(WebActivity.isAuthUrl(Uri.parse("https://accounts.google.com/signin")));
        assertFalse(WebActivity.isAuthUrl(Uri.parse("https://accounts.google.com.evil/o/oauth2/auth")));
        assertFalse(WebActivity.isAuthUrl(Uri.parse("http://accounts.google.com/o/oauth2/auth")));
    }

    @Test
    public void authTabFallsBackToTheDefaultBrowsersCustomTabsThenToTheDefaultHandler() {
        WebActivity a = open(null);
        String oauth = "https://www.facebook.com/dialog/oauth?client_id=1";
        // With no Custom Tabs browser, the link leaves through a plain VIEW intent with no package
        // and no session extra.
        client(a).shouldOverrideUrlLoading(web(a), oauth);
        Intent plain = next();
        assertNull(plain.getPackage());
        assertFalse(plain.hasExtra("android.support.customtabs.extra.SESSION"));
        JobsTest.installCustomTabs("org.other.browser");
        // Once a browser with Custom Tabs is present, the intent is pinned to that package.
        client(a).shouldOverrideUrlLoading(web(a), oauth);
        assertEquals("org.other.browser", next().getPackage());
        // The page's own openAuth call opens an auth URL and returns true, and it refuses other
        // hosts.
        assertTrue(bridge(a).openAuth(oauth));
        assertEquals(oauth, next().getDataString());
        assertFalse(bridge(a).openAuth("https://evil.example/dialog/oauth"));
    }

    @Test
    public void onlyOneInstagramNavigationIsDroppedAfterATap() {
        WebActivity a = open(null);
        String ig = "https://www.instagram.com/p/1";
        // Instagram links go to an outside app, and the WebView does not load them.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), ig));
        assertEquals(ig, next().getDataString());
        idle(1000);
        // After a tap, the next Instagram navigation is dropped and the page is told; the one
        // after it goes out again, so one tap drops one navigation.
        bridge(a).tapAt(1, 1);
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), ig));
        assertNull("dropped", next());
        assertTrue(js(a).contains("connextanative:igblocked"));
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), ig));
        assertEquals(ig, next().getDataString());
    }

    @Test
    public void pageLoadInjectsScriptsExceptOnTheOfflinePage() {
        WebActivity a = open(null);
        // A finished load of the start URL injects the icon picker script.
        client(a).onPageFinished(web(a), WebActivity.START_URL);
        assertEquals(IconPickerJs.JS, js(a));
        JobsTest.error(a);
        // Once the error page is up, a finished load adds no script after the marker 0.
        web(a).evaluateJavascript("0", null);
        client(a).onPageFinished(web(a), WebActivity.START_URL);
        assertEquals("0", js(a));
    }

    /**
     * Opens a chooser with a callback that collects answers, answers the started intent with the
     * given result and data, and checks that exactly one answer came back.
     */
    Uri[] choose(Activity a, FileChooserParams p, int result, Intent data) {
        List<Uri[]> got = new ArrayList<>();
        chrome((WebActivity) a).onShowFileChooser(web((WebActivity) a), got::add, p);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, result, data);
        assertEquals("one answer", 1, got.size());
        return got.get(0);
    }

    @Test
    public void chooserResultsReachThePage() {
        WebActivity a = open(null);
        FileChooserParams many = params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*");
        Uri x = Uri.parse("content://media/1"), y = Uri.parse("content://media/2");
        Intent clips = new Intent();
        clips.setClipData(new ClipData("", new String[]{"image/*"}, new ClipData.Item(x)));
        clips.getClipData().addItem(new ClipData.Item(y));
        // Clip data with two items gives both URIs in order, a single data URI gives a one-element
        // array, and a cancel gives null even with data.
        assertArrayEquals(new Uri[]{x, y}, choose(a, many, Activity.RESULT_OK, clips));
        assertArrayEquals(new Uri[]{x}, choose(a, many, Activity.RESULT_OK, new Intent().setData(x)));
        assertNull("cancel", choose(a, many, Activity.RESULT_CANCELED, new Intent().setData(x)));
    }

    @Test
    public void anEmptyCaptureIsNoResult() {
        WebActivity a = open(null);
        // A registered camera app makes the chooser offer a capture intent among its initial
        // intents.
        install(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
        List<Uri[]> got = new ArrayList<>();
        chrome(a).onShowFileChooser(web(a), got::add, params(FileChooserParams.MODE_OPEN, "image/*"));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Intent back = new Intent();
        // The result carries back the EXTRA_OUTPUT URI the capture was given, but nothing was
        // written there, so the page gets null.
        back.setClipData(ClipData.newRawUri("", cam.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, back);
        assertEquals(1, got.size());
        assertNull(got.get(0));
    }

    @Test
    public void aNewChooserAnswersTheOldOneWithNull() {
        WebActivity a = open(null);
        List<Uri[]> first = new ArrayList<>();
        ValueCallback<Uri[]> cb = first::add;
        chrome(a).onShowFileChooser(web(a), cb, params(FileChooserParams.MODE_OPEN));
        // Opening a second chooser answers the first callback with null exactly once, so that page
        // is not left waiting.
        chrome(a).onShowFileChooser(web(a), v -> { }, params(FileChooserParams.MODE_OPEN));
        assertEquals(1, first.size());
        assertNull(first.get(0));
    }

    Intent chooserFor(WebActivity a, int mode, String... accept) {
        chrome(a).onShowFileChooser(web(a), v -> { }, params(mode, accept));
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void chooserOffersTheAcceptedTypes() {
        WebActivity a = open(null);
        Intent songs = chooserFor(a, FileChooserParams.MODE_OPEN, ".mp3");
        assertEquals("Choose a song", songs.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("audio/*", ((Intent) songs.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent media = chooserFor(a, FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, video/mp4");
        Intent pick = media.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent any = ((Intent) chooserFor(a, FileChooserParams.MODE_OPEN, "*/*").getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("*/*", any.getType());
        assertNull(any.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void mediaIsGrantedOnlyToTheAppsHttpsPagesAndOnlyWhatIsAllowed() {
        WebActivity a = open(null);
        // The app host over plain http and other https origins are both refused.
        for (String origin : new String[]{"http://webapp.example", "https://other.example"}) {
            Request r = new Request(origin, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            chrome(a).onPermissionRequest(r);
            assertTrue(origin, r.denied);
        }
        // Protected media IDs are refused even on the app's https origin.
        Request drm = new Request("https://webapp.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome(a).onPermissionRequest(drm);
        assertTrue(drm.denied);
        grant(Manifest.permission.RECORD_AUDIO);
        Request audio = new Request("https://webapp.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(a).onPermissionRequest(audio);
        // With the mic permission already held, audio is granted at once without a prompt.
        assertArrayEquals("held already: no prompt", new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);
        Request both = new Request("https://webapp.example",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(a).onPermissionRequest(both);
        // The permission result arrives with empty arrays, so the camera is not granted and only
        // the audio already held is kept.
        a.onRequestPermissionsResult(WebActivity.REQ_MEDIA, new String[0], new int[0]);
        assertArrayEquals("camera refused", new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
    }

    @Test
    public void geolocationIsRefusedToOtherOriginsAndAnsweredAtOnceWhenHeld() {
        WebActivity a = open(null);
        List<Boolean> answers = new ArrayList<>();
        // The foreign origin is refused, and the app origin is allowed at once because coarse
        // location is held.
        chrome(a).onGeolocationPermissionsShowPrompt("https://other.example", (o, allow, retain) -> answers.add(allow));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome(a).onGeolocationPermissionsShowPrompt("https://webapp.example", (o, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true), answers);
        assertNull("location on: no settings", next());
        // With location turned off, the prompt opens the location settings.
        shadowOf(a.getSystemService(LocationManager.class)).setLocationEnabled(false);
        chrome(a).onGeolocationPermissionsShowPrompt("https://webapp.example", (o, allow, retain) -> answers.add(allow));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void offlinePageStaysWhileOfflineAndLeavesOnItsOwnLink() {
        WebActivity a = open("https://webapp.example/#/feed");
        JobsTest.error(a);
        // With no network, resuming keeps the offline page, and the original deep link stays as
        // the URL.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.onResume();
        assertEquals("https://webapp.example/#/feed", url(a));
        shadowOf(web(a)).setCanGoBack(true);
        // Back from the offline page does not go back in history.
        a.onBackPressed();
        assertEquals("no history back from the offline page", 0, shadowOf(web(a)).getGoBackInvocations());
        // The offline page's own link to the start URL is not overridden, so the WebView loads it
        // and back works again.
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), WebActivity.START_URL));
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    }

    @Test
    public void aCallLaunchWithoutAnswerOnlyStopsTheRinging() {
        grant(Manifest.permission.RECORD_AUDIO);
        Push.showCall(app(), 5, "Ann", false);
        // A call launch that does not answer removes ringing notification 1005 but does not start
        // CallService.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/#/call/5")).putExtra("call", true));
        assertNull(posted(1005));
        assertFalse(shadowOf(app()).getAllStartedServices().toString().contains("CallService"));
    }
}
