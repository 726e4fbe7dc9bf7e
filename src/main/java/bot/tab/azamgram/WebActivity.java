/*
 * Hosts one full-screen WebView that runs the web app on HOST, and connects the page to native
 * features through one bridge object. onCreate sets up the WebView, its clients and the bridge,
 * then loads a launch link or the home page; handleUrl decides for every navigation whether it
 * stays in the WebView, opens in a Custom Tab or goes to another app. File picking runs
 * openChooser, then onActivityResult, then filePathCallback. Camera and microphone requests are
 * parked in pendingPerm until onRequestPermissionsResult, and location prompts are parked in
 * geoCallback until finishGeo. The showingError flag is shared by the page hooks, back handling
 * and onResume. Lifecycle callbacks pass foreground, cache, icon and call state to the Push,
 * CacheCleaner, IconManager and CallService helpers.
 */
package bot.tab.azamgram;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

// WebView shell for the remote web app, with a JavaScript bridge for native features.
public class WebActivity extends Activity {
    /**
     * Injected after each page load unless the offline page is showing. The id check means
     * repeated injection adds the style only once. The style turns off selection and the
     * long-press callout for the whole page, but turns them back on for inputs, textareas, selects
     * and contenteditable content, which matches the long-press and action-mode rules below.
     */
    static final String NO_SELECT_JS = "(function(){if(document.getElementById('rz-nosel'))return;var s=document.createElement('style');s.id='rz-nosel';s.textContent='html,body{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none}input,textarea,select,[contenteditable],[contenteditable] *{-webkit-user-select:text;user-select:text;-webkit-touch-callout:default}';(document.head||document.documentElement).appendChild(s);})()";

    /**
     * Only https pages on this host stay inside the WebView, and only this origin can be granted
     * camera, microphone or location; START_URL is its root.
     */
    static final String HOST      = "webapp.example";
    static final String START_URL = "https://" + HOST + "/";
    /**
     * Request codes keep results apart: REQ_FILE goes to onActivityResult, and REQ_MEDIA, REQ_GEO
     * (4204) and the notification request (4203) go to onRequestPermissionsResult. The values must
     * stay distinct.
     */
    static final int REQ_FILE = 4201;
    static final int REQ_MEDIA = 4202;

    /**
     * Parent of the WebView and, during fullscreen playback, of the custom view placed above it;
     * its insets listener pads both.
     */
    private FrameLayout root;
    private WebView web;
    /**
     * A non-null value means fullscreen is showing. Back handling, insets and onShowCustomView all
     * branch on it, and customViewCallback must be told when the view goes away.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Holds at most one pending chooser callback. It is answered once, with URIs or null, and then
     * cleared. cameraUri is the photo target of the current chooser, or null when no camera app
     * resolved.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private Uri cameraUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IconManager.heal(getApplicationContext());
        Push.channels(this);

        // Lock-screen/wake flags and call handling when launched for a call.
        callWindow(getIntent());

        Push.cleanupLegacy(this);
        // Show the setup screen once, unless the launch is for a call.
        if (savedInstanceState == null && !Push.prefs(this).getBoolean("setupShown15", false)
                && !getIntent().getBooleanExtra("call", false)) {
            // The flag is written before SetupActivity starts, so the screen is shown only once.
            // The savedInstanceState check skips recreations such as rotation.
            Push.prefs(this).edit().putBoolean("setupShown15", true).apply();
            Intent s = new Intent(this, SetupActivity.class);
            startActivity(s);
        }

        root = new FrameLayout(this);
        // The same dark color is used for the WebView and the offline page, so nothing flashes
        // before the first paint.
        root.setBackgroundColor(Color.parseColor("#0B0B0F"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0B0B0F"));
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Runs after setContentView so that root is attached and receives window insets.
        applyInsets();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        // Append the app tokens to the default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " ReelzyApp/2.2 AzamgramApp/2.2 ConnextaApp/2.2");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView; cookies are flushed after every page
        // load and in onPause.
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Persist cookies after every page load.
                CookieManager.getInstance().flush();
                // showOffline loads its own HTML page, which also fires onPageFinished, so the
                // page scripts are not injected into it.
                if (!showingError) {
                    view.evaluateJavascript(NO_SELECT_JS, null);
                    // Adds app-icon controls next to the page's logo picker (#icg)
                    // and follows logo changes made there (cx_logo in localStorage).
                    view.evaluateJavascript(IconPickerJs.JS, null);
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only a failure of the top-level document switches to the offline page; errors on
                // images or scripts are ignored.
                if (req.isForMainFrame()) showOffline();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return handleUrl(req.getUrl());
            }
            // Older WebViews call this overload, so both paths go through handleUrl. A false
            // result lets the WebView load the URL itself.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }
        });

        // One bridge instance is registered under three names, so every name reaches the same
        // methods and the same tap state (lastTapAt, autoTapUntil).
        AppBridge bridge = new AppBridge();
        web.addJavascriptInterface(bridge, "ReelzyApp");
        web.addJavascriptInterface(bridge, "ReelzyNative");
        web.addJavascriptInterface(bridge, "ConnextaNative");

        // Long-press is consumed everywhere except on editable text.
        web.setOnLongClickListener(v -> {
            // Returning true consumes the long press; a null hit result also counts as not
            // editable.
            WebView.HitTestResult r = web.getHitTestResult();
            return r == null || r.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
        });

        web.setWebChromeClient(new PermissionChromeClient() {
            // Fullscreen custom view (e.g. video).
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is refused at once through its
                // own callback.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view;
                customViewCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                // The WebView is hidden, not removed, so its page and scroll state stay intact
                // behind the custom view.
                web.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() { hideCustomView(); }

            // File picker for avatars, media, and attachments.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser that is still open gets null, so the page's earlier file
                // input is not left waiting forever.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                // A false result hands the request back to the WebView; openChooser has already
                // cleared filePathCallback in that case.
                return openChooser(p);
            }

            // Microphone/camera capture needs the Android runtime permission
            // before the page's request can be granted.
            @Override public void onPermissionRequest(PermissionRequest req) {
                // The request is moved to the UI thread, where pendingPerm and geoCallback are
                // also read in onRequestPermissionsResult.
                runOnUiThread(() -> handlePermissionRequest(req));
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                runOnUiThread(() -> onGeoPrompt(origin, cb));
            }
            @Override public void onGeolocationPermissionsHidePrompt() {}

            @Override void handlePermissionRequest(PermissionRequest req) {
                Uri origin = req.getOrigin();
                // The request is denied when the origin is missing, uses another host, or is not
                // https.
                if (origin == null || !HOST.equals(origin.getHost()) || !"https".equals(origin.getScheme())) {
                    req.deny(); return;
                }
                // granted lists the WebView resources to hand over, and runtime lists the Android
                // permissions still missing. Example: the page asks for audio and video while only
                // CAMERA is held, giving granted=[AUDIO, VIDEO] and runtime=[RECORD_AUDIO]. Other
                // resource types are skipped, so a request made only of them is denied.
                ArrayList<String> granted = new ArrayList<>();
                ArrayList<String> runtime = new ArrayList<>();
                for (String r : req.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        granted.add(r);
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                            runtime.add(Manifest.permission.RECORD_AUDIO);
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                        granted.add(r);
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            runtime.add(Manifest.permission.CAMERA);
                    }
                }
                if (granted.isEmpty()) { req.deny(); return; }
                if (!runtime.isEmpty()) {
                    // The request is kept until onRequestPermissionsResult(). A newer media
                    // request that arrives before then is denied, as the system asks one at a time.
                    if (pendingPerm != null) { req.deny(); return; }
                    // pendingGrant keeps the wanted WebView resources; after the dialog, the
                    // subset whose Android permission is now held gets granted.
                    pendingPerm = req;
                    pendingGrant = granted.toArray(new String[0]);
                    requestPermissions(runtime.toArray(new String[0]), REQ_MEDIA);
                } else {
                    req.grant(granted.toArray(new String[0]));
                }
            }
        });

        // Downloads are not saved inside the app; the URL is handed to another app through
        // openExternal.
        web.setDownloadListener((url, ua, cd, mime, len) -> openExternal(Uri.parse(url)));

        // On API 33+ back is routed through handleBack().
        if (Build.VERSION.SDK_INT >= 33)
            ComponentToggles.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokeCallback(this));

        // A weak reference lets CacheCleaner reach the current WebView without keeping a destroyed
        // activity alive.
        CacheCleaner.liveWeb = new WeakReference<>(web);
        // On a cold start, run a cache clear that was left pending.
        if (savedInstanceState == null && !coldChecked) {
            // coldChecked is static, so it survives activity recreation; only the first fresh
            // create in a process runs the pending-clear check.
            coldChecked = true;
            if (CacheCleaner.pending(this)) {
                CacheCleaner.clear(this, web, false);
            }
        }

        ExitWatchService.start(this);

        if (savedInstanceState != null) {
            // Restores the WebView's back/forward list saved in onSaveInstanceState.
            web.restoreState(savedInstanceState);
        } else {
            // Launch intent: an OAuth return or a link to the web app host;
            // anything else starts at the home page.
            Uri in = getIntent() != null ? getIntent().getData() : null;
            Uri listed = authReturn(in);
            web.loadUrl(listed != null ? listed.toString()
                : (in != null && HOST.equals(in.getHost())) ? in.toString() : START_URL);
        }
    }

    private boolean handleUrl(Uri u) {
        // The web app's own host stays in the WebView. Instagram navigations
        // shortly after a synthetic tap are dropped and reported to the page.
        // OAuth pages open in a Custom Tab, connexta:// returns are loaded in
        // the WebView, and everything else goes to an external handler.
        String scheme = u.getScheme();
        // A same-host https navigation clears showingError; the offline page's Retry link to
        // START_URL reaches the WebView this way.
        if ("https".equals(scheme) && HOST.equals(u.getHost())) { showingError = false; return false; }
        // tapAt sets autoTapUntil 2500 ms ahead. Example: a tap at 10000 gives 12500, so a
        // navigation to that host or a subdomain at 11000 is dropped. Resetting the value to 0
        // means only the first match in the window is blocked, and later ones fall through to the
        // checks below.
        if (SystemClock.uptimeMillis() < autoTapUntil
                && u.getHost() != null
                && (u.getHost().equals("instagram.com") || u.getHost().endsWith(".instagram.com"))) {
            autoTapUntil = 0L;
            if (web != null)
                web.evaluateJavascript(
                    "try{window.dispatchEvent(new CustomEvent('connextanative:igblocked'))}catch(e){}", null);
            return true;
        }
        // OAuth pages are checked before the scheme tests because they are https links on outside
        // hosts.
        if (isAuthUrl(u)) { openAuthTab(u); return true; }
        if ("connexta".equals(scheme)) {
            Uri l = authReturn(u);
            if (l != null) web.loadUrl(l.toString());
            return true;
        }
        // Everything else goes to another app, including http on HOST and schemes such as tel: or
        // mailto:.
        openExternal(u);
        return true;
    }

    private boolean openChooser(WebChromeClient.FileChooserParams p) {
        String[] accepts = p.getAcceptTypes();
        boolean wantImage = false, wantVideo = false, wantAudio = false, wantAny = false;
        if (accepts != null) for (String a : accepts) {
            if (a == null) continue;
            for (String t : a.split(",")) {
                t = t.trim().toLowerCase();
                if (t.isEmpty()) continue;
                if (t.startsWith("image")) wantImage = true;
                else if (t.startsWith("video")) wantVideo = true;
                else if (t.startsWith("audio") || t.equals(".mp3") || t.equals(".m4a")
                    || t.equals(".aac") || t.equals(".wav") || t.equals(".ogg")
                    || t.equals(".opus") || t.equals(".flac")) wantAudio = true;
                else if (t.equals("*/*") || t.equals("*")) wantAny = true;
            }
        }
        // Without a recognised media type, and for "any file", offer images and videos.
        if (!wantImage && !wantVideo && !wantAudio) { wantImage = true; wantVideo = true; }
        if (wantAny) { wantImage = true; wantVideo = true; }

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        ArrayList<String> mimes = new ArrayList<>();
        if (wantImage) mimes.add("image/*");
        if (wantVideo) mimes.add("video/*");
        if (wantAudio) mimes.add("audio/*");
        if (wantAny) {
            pick.setType("*/*");
        } else if (mimes.size() == 1) {
            pick.setType(mimes.get(0));
        } else {
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        }
        // Several files can be picked only when the page's input asked for multiple mode.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

        ArrayList<Intent> caps = new ArrayList<>();
        // Reset on each chooser so onActivityResult never matches the photo path of an earlier
        // chooser.
        cameraUri = null;
        try {
            File dir = new File(getCacheDir(), "captures");
            // Camera photos are written here and shared through the FileProvider.
            dir.mkdirs();
            if (wantImage) {
                // The file name carries the current milliseconds. The authority must match the
                // FileProvider declared for the app; if getUriForFile throws, the catch below
                // leaves the chooser without a camera entry.
                Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(dir, "photo_" + System.currentTimeMillis() + ".jpg"));
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, u);
                cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Attaching the output URI as ClipData lets the read/write grant flags reach the
                // camera app for that URI.
                cam.setClipData(ClipData.newRawUri("", u));
                // The photo entry and cameraUri are set only when some app can take the capture.
                if (cam.resolveActivity(getPackageManager()) != null) {
                    caps.add(cam);
                    cameraUri = u;
                }
            }
            if (wantVideo) {
                Intent cam = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Video capture gets no output URI, so the camera app returns its own URI in data;
                // recordings are limited to 60 seconds.
                cam.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                if (cam.resolveActivity(getPackageManager()) != null) caps.add(cam);
            }
        } catch (Exception ignored) {}

        String title = (wantAudio && !wantImage && !wantVideo) ? "Choose a song" : "Choose a file";
        Intent chooser = Intent.createChooser(pick, title);
        // Camera intents appear next to the content pickers in the same chooser.
        if (!caps.isEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, caps.toArray(new Intent[0]));
        try {
            startActivityForResult(chooser, REQ_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // A false result hands the request back to the WebView's default handling, so the
            // callback is dropped here without being answered.
            filePathCallback = null;
            return false;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_FILE) { super.onActivityResult(requestCode, resultCode, data); return; }
        // Nothing is pending, for example after a chooser that failed to start.
        if (filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            // Some camera apps echo the ClipData that was set on the capture intent. When the only
            // item is the camera URI, the code skips the multi-item branch and takes the
            // single-result or file-check path below.
            boolean camOnly = data != null && data.getClipData() != null
                    && data.getClipData().getItemCount() > 0
                    && data.getClipData().getItemCount() == 1
                    && cameraUri != null && cameraUri.equals(data.getClipData().getItemAt(0).getUri());
            // Multi-select pickers return their items as ClipData.
            if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0 && !camOnly) {
                ClipData cd = data.getClipData();
                results = new Uri[cd.getItemCount()];
                for (int i = 0; i < cd.getItemCount(); i++) results[i] = cd.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraUri != null) {
                // A photo taken with no data in the result is accepted only if its file exists and
                // is not empty. This relies on the URI's last segment being the file name inside
                // "captures".
                File f = new File(new File(getCacheDir(), "captures"), cameraUri.getLastPathSegment());
                if (f.exists() && f.length() > 0) results = new Uri[]{cameraUri};
            }
        }
        // results stays null on cancel or when nothing usable came back; either way the callback
        // is answered once and cleared.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override public void onActionModeStarted(ActionMode mode) {
        // Text selection menus are only allowed inside editable text.
        try {
            // Any selection outside editable text closes its menu, and a null WebView counts as
            // not editable. If the hit test throws, the default handling runs.
            WebView.HitTestResult r = web == null ? null : web.getHitTestResult();
            if (r == null || r.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE) {
                mode.finish();
                return;
            }
        } catch (Exception ignored) {}
        super.onActionModeStarted(mode);
    }

    private void hideCustomView() {
        if (customView == null) return;
        // Steps run in order: remove the view, show the WebView, notify the callback, then request
        // insets so that padding comes back now that customView is null.
        root.removeView(customView);
        customView = null;
        web.setVisibility(View.VISIBLE);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        root.requestApplyInsets();
    }

    /**
     * Static entry that reaches the private handleBack from outside the class.
     */
    static void invokeHandleBack(WebActivity a) { a.handleBack(); }

    private void handleBack() {
        // Checks run in order: close fullscreen, then go back in history unless the offline page
        // is showing. Otherwise the task moves to the background, which keeps the activity alive
        // instead of running the default back behaviour as onBackPressed does.
        if (customView != null) hideCustomView();
        else if (web.canGoBack() && !showingError) web.goBack();
        else moveTaskToBack(true);
    }

    @Override public void onBackPressed() {
        if (customView != null) hideCustomView();
        else if (web.canGoBack() && !showingError) web.goBack();
        else super.onBackPressed();
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the call-extra check, see this intent.
        setIntent(intent);
        // Apply call handling for an activity that is already running.
        callWindow(intent);
        Uri u = intent.getData();
        Uri listed = authReturn(u);
        // Only auth returns and links to HOST navigate; other intent data is ignored. Only the
        // auth path clears showingError here.
        if (listed != null) { showingError = false; web.loadUrl(listed.toString()); }
        else if (u != null && HOST.equals(u.getHost())) {
            web.loadUrl(u.toString());
        }
    }

    @Override public void onResume() {
        super.onResume();
        Push.foreground = true;
        web.onResume();
        ExitWatchService.start(this);
        // The status JSON is spliced directly into the script as an object literal, so
        // Setup.statusJson must return valid JSON; script errors are swallowed by the try.
        web.evaluateJavascript(
            "try{window.dispatchEvent(new CustomEvent('reelzynative:resume',{detail:" + Setup.statusJson(this) + "}))}catch(e){}", null);
        // Leave the offline page once a connection is back.
        if (showingError && isOnline()) {
            // The flag is cleared before the load so the new page's onPageFinished runs the
            // injections again.
            showingError = false;
            web.loadUrl(START_URL);
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing manager or no active network counts as offline.
        return ni != null && ni.isConnected();
    }

    @Override public void onPause() {
        super.onPause();
        // Paired with the assignment in onResume, so Push.foreground is true only between resume
        // and pause.
        Push.foreground = false;
        CookieManager.getInstance().flush();
        // Keep the WebView running while a call is active.
        if (!CallService.running) web.onPause();
    }

    @Override public void onStop() {
        super.onStop();
        // isChangingConfigurations excludes rotation and similar recreations, so those neither
        // mark a cache clear nor swap the icon.
        if (!isChangingConfigurations()) CacheCleaner.markPending(this);
        // A queued icon change is applied when the app leaves the foreground.
        if (!isChangingConfigurations()) IconManager.applyPending(getApplicationContext());
    }

    @Override public void onStart() {
        super.onStart();
        // Every start resets the cacheClearPending preference.
        if (Push.prefs(this).getBoolean("cacheClearPending", false)) {
            Push.prefs(this).edit().putBoolean("cacheClearPending", false).apply();
        }
    }

    @Override public void onDestroy() {
        // isFinishing tells a real exit apart from a recreation; the call service stops and the
        // optional cache clear runs only on a real exit.
        if (isFinishing()) CallService.stop(this);
        if (isFinishing() && web != null && CacheCleaner.enabled(this)) {
            // Throwable is caught so web.destroy and super.onDestroy still run if the clear fails.
            try { CacheCleaner.clear(this, web, false); } catch (Throwable ignored) {}
        }
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores with restoreState.
        web.saveState(outState);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // The location result always ends in finishGeo, which re-reads the permissions rather than
        // the res array.
        if (code == REQ_GEO) { finishGeo(); return; }
        if (code == REQ_MEDIA && pendingPerm != null) {
            ArrayList<String> grant = new ArrayList<>();
            // The grant is based on permissions held now, not on the dialog's array. Example:
            // pendingGrant is [AUDIO, VIDEO] and the user allows only the microphone, so grant is
            // [AUDIO]. Any resource that is not audio maps to CAMERA, which covers video.
            for (String r : pendingGrant) {
                String perm = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
                if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) grant.add(r);
            }
            if (grant.isEmpty()) pendingPerm.deny();
            else pendingPerm.grant(grant.toArray(new String[0]));
            pendingPerm = null; pendingGrant = null;
            CallService.retryIfWanted(this);
            return;
        }
        // Other codes, including the notification request 4203, go to the default handling.
        super.onRequestPermissionsResult(code, perms, res);
    }

    // ---- Location / WebGeolocation ----
    private void onGeoPrompt(String origin, GeolocationPermissions.Callback cb) {
        Uri u = origin == null ? null : Uri.parse(origin);
        // Only an https origin on HOST may receive location; every other origin is denied at once.
        boolean ours = u != null && HOST.equals(u.getHost()) && "https".equals(u.getScheme());
        if (!ours) { cb.invoke(origin, false, false); return; }
        if (geoGranted()) {
            // retain=false means the answer is not remembered, so each prompt from the page comes
            // back through here.
            cb.invoke(origin, true, false);
            if (!locationServiceOn()) askLocationService();
            return;
        }
        // Deny any previous pending callback before replacing it, so the
        // page's earlier request does not wait forever.
        GeolocationPermissions.Callback prev = geoCallback;
        // The replaced callback is denied with its own origin, and any error from it is ignored.
        if (prev != null) { try { prev.invoke(geoOrigin, false, false); } catch (Exception ignored) {} }
        geoOrigin = origin; geoCallback = cb;
        // The result is delivered through finishGeo().
        requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                                         Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_GEO);
    }

    private boolean geoGranted() {
        // Either fine or coarse location is enough to grant the page.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Whether the device location service is on; assumed on when it cannot be checked.
    private boolean locationServiceOn() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return true;
            // From API 28 the system reports one overall switch; earlier versions count the
            // service as on when either the GPS or the network provider is enabled.
            return Build.VERSION.SDK_INT >= 28
                ? lm.isLocationEnabled()
                : (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                   || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception e) { return true; }
    }

    // Asks the user to turn on the device location service.
    private void askLocationService() {
        Toast.makeText(this, "Phone ki Location ON karo", Toast.LENGTH_LONG).show();
        try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); } catch (Exception ignored) {}
    }

    private void finishGeo() {
        GeolocationPermissions.Callback cb = geoCallback;
        String o = geoOrigin;
        // The fields are cleared before the callback runs, so a new prompt started from inside it
        // begins clean.
        geoCallback = null; geoOrigin = null;
        if (cb == null) return;
        boolean granted = geoGranted();
        try { cb.invoke(o, granted, false); } catch (Exception ignored) {}
        if (granted && !locationServiceOn()) askLocationService();
    }

    /**
     * pendingPerm is non-null only while a media permission dialog is open, and pendingGrant
     * belongs with it; geoCallback and geoOrigin are the location equivalents.
     */
    private String[] pendingGrant; private PermissionRequest pendingPerm;
    private GeolocationPermissions.Callback geoCallback; private String geoOrigin;

    /**
     * Set by showOffline. It is cleared by a same-host navigation, an auth return, or a resume
     * with network.
     */
    private boolean showingError = false;
    private void showOffline() {
        showingError = true;
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
            + "<body style='background:#0b0b0f;color:#fff;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:90vh;text-align:center'>"
            + "<div style='font-size:22px;font-weight:700;margin-bottom:8px'>No internet</div>"
            + "<div style='opacity:.7;margin-bottom:24px'>Check your connection and try again.</div>"
            + "<a href='" + START_URL + "' style='background:linear-gradient(45deg,#ff7a18,#ff2d75,#7b5cff);color:#fff;padding:12px 28px;border-radius:24px;text-decoration:none;font-weight:600'>Retry</a>"
            + "</body></html>";
        // The page uses START_URL as its base and history URL, so the Retry link and the page
        // origin are those of the app.
        web.loadDataWithBaseURL(START_URL, html, "text/html", "utf-8", START_URL);
    }

    public void callWindow(Intent in) {
        // Only intents with the boolean "call" extra change the window or touch call state.
        if (in == null || !in.getBooleanExtra("call", false)) return;
        // API 27+ has activity methods for these; older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The fragment carries the call id ("/call/<id>"); "a=1" answers it.
        Uri u = in.getData();
        if (u != null && u.getFragment() != null) {
            try {
                String f = u.getFragment();
                // The regex keeps only the digits after "/call/". Example: fragment "/call/42?a=1"
                // gives 42, which cancels the call notification and starts CallService. A fragment
                // that does not match stays unchanged, parseInt throws, and the catch skips both
                // steps.
                int cid = Integer.parseInt(f.replaceAll("^/call/(\\d+).*$", "$1"));
                Push.cancelCall(this, cid);
                if (f.contains("a=1")) {
                    CallService.start(this, cid, in.getBooleanExtra("video", false));
                }
            } catch (Exception ignored) {}
        }
    }

    private void applyInsets() {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 the bottom padding is the larger of the system bar and the keyboard.
                // Example: a bar of 48 and a keyboard of 300 give b=300, so the page rises above
                // the keyboard.
                Insets s = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                l = s.left; t = s.top; r = s.right; b = Math.max(s.bottom, ime.bottom);
            } else {
                l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
            }
            // Fullscreen player needs edge-to-edge video, not system-bar padding.
            if (customView != null) { v.setPadding(0, 0, 0, 0); return insets; }
            // Padding the root, not the WebView, keeps the WebView inside the bars; a custom view
            // gets none.
            v.setPadding(l, t, r, b);
            return insets;
        });
    }

    // Opens this app's notification settings.
    public void openAppNotif() {
        // Used directly and as the fallback for openFullScreen and askNotif; a failure to open
        // settings is ignored.
        try {
            Intent n = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            n.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(n);
        } catch (Exception ignored) {}
    }

    /**
     * Page JavaScript calls the public annotated methods on a WebView background thread, so UI
     * work is posted with runOnUiThread. The static invoke helpers let Java code outside the class
     * reach the same methods.
     */
    public class AppBridge {
        static void invokeCallEnded(AppBridge b) { b.callEnded(); }
        static void invokeOpenSetup(AppBridge b) { b.openSetup(); }
        static void invokeOpenBattery(AppBridge b) { b.openBattery(); }
        static void invokeOpenAutostart(AppBridge b) { b.openAutostart(); }
        static void invokeOpenFullScreen(AppBridge b) { b.openFullScreen(); }
        static void invokeAskNotif(AppBridge b) { b.askNotif(); }
        static void invokeClearCacheNow(AppBridge b) { b.clearCacheNow(); }
        static void invokeOpenAuth(AppBridge b, Uri u) { b.openAuth(String.valueOf(u)); }

        @JavascriptInterface
        public boolean tapAt(double cssX, double cssY) {
            // Sends a real tap to the WebView at the given CSS coordinates.
            // Rate-limited to one tap per 700 ms.
            if (web == null || cssX < 0 || cssY < 0) return false;
            long now = SystemClock.uptimeMillis();
            // Example: a tap at 1000 ms is accepted, one at 1500 is rejected (500 < 700), and one
            // at 1800 is accepted. lastTapAt is volatile because bridge threads write it.
            if (now - lastTapAt < 700) return false;
            lastTapAt = now;
            // Instagram navigations within this window are blocked in handleUrl().
            autoTapUntil = now + 2500;
            runOnUiThread(() -> {
                // The true result only means the rate check passed; the tap is skipped if the
                // WebView is not on screen by then.
                if (web == null || !web.isShown()) return;
                float scale = web.getScale();
                // If getScale is not positive, NaN included, screen density is used instead.
                // Example: CSS (100, 200) at scale 2.75 gives pixels (275, 550).
                if (!(scale > 0)) scale = getResources().getDisplayMetrics().density;
                float x = (float)(cssX * scale), y = (float)(cssY * scale);
                // Points outside the WebView's size are dropped.
                if (x >= web.getWidth() || y >= web.getHeight()) return;
                long t = SystemClock.uptimeMillis();
                MotionEvent d = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
                d.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                web.dispatchTouchEvent(d);
                d.recycle();
                // Release after a short delay.
                web.postDelayed(() -> {
                    if (web == null) return;
                    // The up event reuses the down time t so both belong to one gesture; it is
                    // sent 60 ms later on the UI thread.
                    MotionEvent u = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                    u.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    web.dispatchTouchEvent(u);
                    u.recycle();
                }, 60);
            });
            return true;
        }

        @JavascriptInterface
        public boolean openAuth(String rawUrl) {
            // Only Google/Facebook OAuth pages may be opened this way.
            Uri u = Uri.parse(rawUrl == null ? "" : rawUrl);
            // Uses the same host and path check as handleUrl; a null URL becomes an empty Uri and
            // is refused.
            if (!isAuthUrl(u)) return false;
            runOnUiThread(() -> openAuthTab(u));
            return true;
        }

        @JavascriptInterface public boolean openAutostart() {
            runOnUiThread(() -> Setup.openAutostart(WebActivity.this));
            // The value is read at call time, while the settings screen opens later on the UI
            // thread.
            return Setup.autostartNeeded();
        }

        // True when the app is exempt from battery optimizations.
        @JavascriptInterface public boolean batteryOk() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager is reported as exempt.
            return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
        }

        // True when full-screen notifications are allowed (always before Android 14).
        @JavascriptInterface public boolean fullScreenOk() {
            if (Build.VERSION.SDK_INT < 34) return true;
            return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent();
        }
        @JavascriptInterface public void openFullScreen() {
            runOnUiThread(() -> {
                try {
                    // Before API 34 there is no separate full-screen-intent screen, so
                    // notification settings open instead; the same page is the fallback on
                    // failure.
                    if (Build.VERSION.SDK_INT < 34) { openAppNotif(); return; }
                    startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { openAppNotif(); }
            });
        }

        // Requests the notification permission on Android 13+, else opens notification settings.
        @JavascriptInterface public void askNotif() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= 33 && !notifOk()) {
                    // Result code 4203 is not matched in onRequestPermissionsResult, so its result
                    // goes to the default handling.
                    requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 4203);
                } else {
                    openAppNotif();
                }
            });
        }

        /** Whether the cache is cleared on exit. */
        @JavascriptInterface public boolean getClearCacheOnExit() {
            return CacheCleaner.enabled(WebActivity.this);
        }
        @JavascriptInterface public void setClearCacheOnExit(boolean on) {
            CacheCleaner.setEnabled(WebActivity.this, on);
        }

        /**
         * Clears the cache now and reports the bytes freed back to the page.
         */
        @JavascriptInterface public boolean clearCacheNow() {
            runOnUiThread(() -> {
                // The third argument reports whether a file chooser is still waiting. The returned
                // true only means the clear was scheduled; the freed byte count reaches the page
                // as detail.bytes of the event.
                long freed = CacheCleaner.clear(WebActivity.this, web, filePathCallback != null);
                if (web != null) {
                    web.evaluateJavascript(
                        "try{window.dispatchEvent(new CustomEvent('connextanative:cachecleared',{detail:{bytes:" + freed + "}}))}catch(e){}",
                        null);
                }
            });
            return true;
        }

        @JavascriptInterface public String getIcon() {
            // A queued icon change wins over the current one.
            String pend = IconManager.pending(WebActivity.this);
            if (pend != null) return pend;
            return IconManager.current(WebActivity.this);
        }
        @JavascriptInterface public String iconNote() {
            return IconManager.NOTE;
        }

        /** Icon catalogue as JSON. */
        @JavascriptInterface public String iconList() {
            return IconManager.listJson(WebActivity.this);
        }

        @JavascriptInterface public boolean setIcon(String key) {
            return IconManager.request(WebActivity.this, key);
        }

        /** Requests the icon matching the page's logo number. */
        @JavascriptInterface public boolean setIconLogo(int n) {
            // The logo number becomes the icon key as text; for example, 3 becomes "3".
            return IconManager.request(WebActivity.this, String.valueOf(n));
        }

        @JavascriptInterface public boolean resetIcon() {
            return IconManager.request(WebActivity.this, "classic");
        }
        @JavascriptInterface public String maker() { return Build.MANUFACTURER; }

        /**
         * Private, so page JavaScript cannot call it directly; openSetup posts it to the UI
         * thread.
         */
        private void startSetup() {
            startActivity(new Intent(WebActivity.this, SetupActivity.class));
        }

        private void startBattery() {
            try {
                // The direct request screen takes the package URI. If it cannot open, the general
                // exemption list is tried, and a failure there is ignored.
                Intent i = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                // Fall back to the list-based exemption screen.
                try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                catch (Exception ignored) {}
            }
        }

        @JavascriptInterface public void openSetup() {
            runOnUiThread(() -> startSetup());
        }

        /** Asks for the battery optimization exemption. */
        @JavascriptInterface public void openBattery() {
            runOnUiThread(() -> startBattery());
        }

        @JavascriptInterface public boolean notifOk() {
            return Setup.notifOk(WebActivity.this);
        }

        @JavascriptInterface public String setupStatus() {
            return Setup.statusJson(WebActivity.this);
        }

        @JavascriptInterface public void callStarted(int callId, boolean video) {
            runOnUiThread(() -> CallService.start(WebActivity.this, callId, video));
        }
        @JavascriptInterface public void callEnded() {
            runOnUiThread(() -> CallService.stop(WebActivity.this));
        }

        /** Stores the page session. */
        @JavascriptInterface public void setSession(String session) {
            // A null session is stored as empty and treated as logout. Example: old "abc" to new
            // "abc" changes nothing, while "abc" to "xyz" resets pushSent.
            String old = Push.session(WebActivity.this);
            String next = session == null ? "" : session;
            Push.prefs(WebActivity.this).edit().putString("session", next).apply();
            if (next.isEmpty()) {
                // Logged out: stop any call service.
                CallService.stop(WebActivity.this);
            } else if (!next.equals(old)) {
                // New session: the push token has to be sent again.
                Push.prefs(WebActivity.this).edit().putBoolean("pushSent", false).apply();
            }
        }

        @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }

        // Background mode is always off.
        @JavascriptInterface public boolean getBackgroundMode() { return false; }
        @JavascriptInterface public void setBackgroundMode(boolean on) {
            // The argument is ignored and false is always stored, matching getBackgroundMode.
            Push.prefs(WebActivity.this).edit().putBoolean("bgMode", false).apply();
        }
        /** Returns the stored push token and refreshes it from FCM in the background. */
        @JavascriptInterface public String getPushToken() {
            try {
                // The token request finishes later, so this call returns the cached value (the
                // default when none is stored yet), and the fresh token serves the next call.
                FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<String>() {
                        @Override public void onSuccess(String t) {
                            Push.prefs(WebActivity.this).edit().putString("pushToken", t).apply();
                        }
                    });
            } catch (Exception ignored) {}
            return Push.prefs(WebActivity.this).getString("pushToken", "");
        }
        @JavascriptInterface public String appName() {
            return getString(R.string.app_name);
        }
    }

    /**
     * Static, so it keeps its value across activity instances in the same process.
     */
    private static boolean coldChecked;
    static final int REQ_GEO = 4204;
    /**
     * Volatile because bridge threads write these values and the UI thread reads them in
     * handleUrl.
     */
    volatile long lastTapAt = 0;
    volatile long autoTapUntil = 0;

    /** Maps a connexta://auth return to the web app, carrying the gauth code
     * or the error. Returns null for anything else. */
    public static android.net.Uri authReturn(android.net.Uri src) {
        if (src == null || !"connexta".equals(src.getScheme()) || !"auth".equals(src.getHost()))
            return null;
        String legacyCode = src.getQueryParameter("gauth");
        String providerError = src.getQueryParameter("gauth_err");
        android.net.Uri.Builder out = new android.net.Uri.Builder()
            .scheme("https").authority(HOST).path("/");
        // A code is accepted only as 20 to 96 lowercase hex characters, and it wins over an error.
        // An error is cut to 300 characters. A code that fails the pattern falls back to the
        // error, or to null when there is none.
        if (legacyCode != null && legacyCode.matches("[0-9a-f]{20,96}")) {
            out.appendQueryParameter("gauth", legacyCode);
        } else if (providerError != null) {
            String bounded = providerError.length() > 300
                ? providerError.substring(0, 300) : providerError;
            out.appendQueryParameter("gauth_err", bounded);
        } else {
            return null;
        }
        return android.net.Uri.parse(out.build().toString() + "#/");
    }

    // Google and Facebook OAuth pages, which open in a Custom Tab.
    public static boolean isAuthUrl(Uri u) {
        if (u == null || !"https".equals(u.getScheme()) || u.getHost() == null) return false;
        String h = u.getHost();
        String p = u.getPath() == null ? "" : u.getPath();
        return ("accounts.google.com".equals(h) && p.startsWith("/o/oauth2/"))
            || (("www.facebook.com".equals(h) || "m.facebook.com".equals(h)) && p.contains("/dialog/oauth"));
    }

    /**
     * Opens an OAuth page in a Custom Tab, preferring an installed Chrome
     * build, then the default browser when it serves Custom Tabs, else the default handler.
     */
    private void openAuthTab(Uri u) {
        try {
            String[] authTabPkgs = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};
            String pkg = null;
            for (String c : authTabPkgs) {
                try {
                    // getPackageInfo throws when the build is not installed, which skips it. The
                    // single-candidate lookup returns the package only if it offers the Custom
                    // Tabs service.
                    getPackageManager().getPackageInfo(c, 0);
                    if (CustomTabsClient.getPackageName(this, Collections.singletonList(c), true) != null) {
                        pkg = c; break;
                    }
                } catch (Exception ignore) {}
            }
            if (pkg == null) {
                // If no Chrome build qualifies, the default browser is taken when it serves
                // Custom Tabs.
                pkg = CustomTabsClient.getPackageName(this, null, false);
            }
            if (pkg == null) { openExternal(u); return; }
            CustomTabsIntent.Builder bt = new CustomTabsIntent.Builder();
            bt.setShowTitle(true);
            // Black toolbar.
            bt.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(0xFF000000).build());
            CustomTabsIntent tab = bt.build();
            // Pinning the package keeps the tab in the browser chosen above instead of showing a
            // chooser.
            tab.intent.setPackage(pkg);
            tab.intent.setData(u);
            startActivity(tab.intent, tab.startAnimationBundle);
        } catch (Exception e) {
            // Any failure while building or starting the tab falls back to another app.
            openExternal(u);
        }
    }

    private void openExternal(Uri u) {
        // Hand the link to another app; ignore it if nothing can handle it.
        try {
            // NEW_TASK starts the other app in its own task; if no app can handle the link, it is
            // silently dropped.
            Intent i = new Intent(Intent.ACTION_VIEW, u)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (android.content.ActivityNotFoundException ignored) {}
    }
}
