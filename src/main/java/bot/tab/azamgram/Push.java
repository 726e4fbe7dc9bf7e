/*
 * Builds and posts the app's call and message notifications, and makes small authenticated HTTP
 * calls to the backend. Session, push and dedupe state all live in one private SharedPreferences
 * file reached through prefs(). channels() registers the notification channels and runs again
 * before each alert, so posting never depends on an earlier setup step. showCall and showMessage
 * take their tap, answer and decline actions from open() and from a broadcast to
 * CallActionReceiver. cancelCall removes a call alert by the same id offset that showCall uses,
 * and the volatile foreground flag suppresses message alerts while it is true.
 */
package bot.tab.azamgram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import platform.ForegroundServiceHelper;
import compat.AudioAttributesHelper;
import compat.CallPerson;
import compat.CallStyle;
import compat.NotificationBuilder;
import compat.TextStyle;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.Scanner;

/**
 * Push helpers: backend API calls, notification channels and call/message notifications.
 */
final class Push {
  /**
   * Channel ids handed to NotificationBuilder. Android fixes a channel's sound and vibration once
   * it has been created under an id, so changing those settings takes a new id.
   */
  static final String CH_CALLS = "calls2",
                      CH_MSG = "messages",
                      CH_ACTIVE = "active_call",
                      CH_BG_OLD = "background";
  /** True while the app UI is in the foreground; message notifications are skipped then. */
  static volatile boolean foreground = false;

  /**
   * Holds the session, the push token, the call dedupe fields, bgMode and autostartDone for this
   * app.
   */
  public static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("reelzy", Context.MODE_PRIVATE);
  }

  public static String session(Context ctx) {
    // A missing session comes back as the empty string, which api() and onNewToken treat as logged
    // out.
    return prefs(ctx).getString("session", "");
  }

  /** Replaces the old app name with Connexta. */
  public static String brand(String t) {
    // Null passes straight through, so callers can still test for null after branding.
    if (t == null) return null;
    return t.replace("Reelzy", "Connexta");
  }

  /** Tiny same-origin API call (for push token sync); the system property connexta.api overrides the base. */
  public static String api(Context ctx, String method, String path, String body) {
    HttpURLConnection c = null;
    try {
      // The base is the system property when it is set, otherwise START_URL plus "api", and path
      // is appended as is; for example "/push/register" gives START_URL + "api/push/register".
      c = (HttpURLConnection) new URL(System.getProperty("connexta.api", WebActivity.START_URL + "api") + path)
        .openConnection();
      // Caps the blocking time at about 8 s to connect and 10 s per read, because the call runs on
      // the caller's thread.
      c.setConnectTimeout(8000);
      c.setReadTimeout(10000);
      c.setRequestMethod(method);
      String s = session(ctx);
      // The bearer header is sent only when a session is stored.
      if (!s.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + s);
      // A null body means the request is sent without any body or content type.
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream os = c.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.close();
      }
      int code = c.getResponseCode();
      // Reads the success stream below 400 and the error stream otherwise; the "\\A" delimiter
      // makes the whole stream a single token.
      Scanner sc = new Scanner(
        code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
      // An empty response gives "", so a success with no body stays distinct from the null
      // returned on failure.
      String text = sc.hasNext() ? sc.next() : "";
      return code < 400 ? text : null;
    } catch (Exception e) {
      // Any I/O or parsing failure gives null, the same as an HTTP error.
      return null;
    } finally {
      // Runs on every path, including after an early return or an exception.
      if (c != null) c.disconnect();
    }
  }

  /**
   * Creates the notification channels (Android 8+).
   */
  public static void channels(Context ctx) {
    // Channels exist only on API 26 and later, and showCall also sets its sound on the
    // notification itself for older devices.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel calls = ForegroundServiceHelper.newCallChannel();
    ForegroundServiceHelper.initCallChannel(calls);
    // The ringtone sound with ringtone usage lets the system treat the channel's alerts as
    // ringing.
    calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    ForegroundServiceHelper.configureCallChannel(calls);
    // A delay of 0 ms, then 800 ms on and 600 ms off, then 800 on, 600 off and a final 800 on.
    calls.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
    ForegroundServiceHelper.finishCallChannel(calls);
  // Android accepts re-creating an existing channel id, which is why this method can run before
  // every alert.
  nm.createNotificationChannel(calls);
    NotificationChannel msg = ForegroundServiceHelper.newMessageChannel();
    ForegroundServiceHelper.configureMessageChannel(msg);
    nm.createNotificationChannel(msg);
    // ongoing "call in progress" channel
    NotificationChannel active = ForegroundServiceHelper.newActiveChannel();
    ForegroundServiceHelper.initActiveChannel(active);
    ForegroundServiceHelper.configureActiveChannel(active);
    ForegroundServiceHelper.finishActiveChannel(active);
    nm.createNotificationChannel(active);
    // A failure while removing the legacy channel is ignored, so the method still returns normally
    // after the three channels are created.
    try {
      ForegroundServiceHelper.deleteLegacyChannel(nm);
    } catch (Exception ignored) {
    }
  }

  /** Remove legacy channels / service / persistent notification (idempotent). */
  public static void cleanupLegacy(Context ctx) {
    // Each step has its own try, so one failure does not stop the later steps. The service is
    // named by a string, so this compiles whether or not that class exists.
    try {
      ctx.stopService(new Intent().setClassName(ctx, "bot.tab.azamgram.PollService"));
    } catch (Exception ignored) {
    }
    // 7 is the id of the old persistent notification.
    try {
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7);
    } catch (Exception ignored) {
    }
    prefs(ctx).edit().putBoolean("bgMode", false).apply();
    // Recreates the current channels, and as part of that removes the legacy one.
    channels(ctx);
  }

  // ---- incoming call alert ----
  public static void showCall(Context ctx, int callId, String caller, boolean isVideo) {
    // The call style needs a caller name: an empty one shows the app's name, as a missing sender does.
    if (TextUtils.isEmpty(caller)) caller = "Connexta";
    channels(ctx);
    // dedupe: this call was already notified
    if (prefs(ctx).getInt("lastCall", 0) == callId && prefs(ctx).getBoolean("lastCallShown", false))
      return;
    // Recorded before the notification is built, so a repeat push for this call is skipped even if
    // notify() later throws.
    prefs(ctx).edit().putInt("lastCall", callId).putBoolean("lastCallShown", true).apply();
    // The offsets keep the three PendingIntents distinct, so FLAG_UPDATE_CURRENT cannot overwrite
    // one with another; for callId 5 they are 10005, 20005 and 30005, and the notification id is
    // 1005.
    PendingIntent open = open(ctx, "#/call/" + callId, callId + 10000, true);
    // The answer route adds "?a=1" and carries the video extra.
    PendingIntent answer = open(ctx, "#/call/" + callId + "?a=1", callId + 20000, true, isVideo);
    Intent di = new Intent(ctx, CallActionReceiver.class);
    di.setAction("decline");
    di.putExtra("id", callId);
    // The decline action is a broadcast to CallActionReceiver carrying action "decline" and the
    // call id.
    PendingIntent decline = PendingIntent.getBroadcast(ctx, callId + 30000, di,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    CallPerson person = new CallPerson();
    person.name = caller;
    person.uri = null;
    person.key = null;
    person.icon = null;
    person.isBot = false;
    person.isImportant = true;
    NotificationBuilder nb = new NotificationBuilder(ctx, CH_CALLS);
    nb.notification.icon = R.drawable.ic_stat_reelzy;
    nb.contentTitle = NotificationBuilder.formatText(caller);
    nb.contentText = NotificationBuilder.formatText(isVideo ? "Incoming video call" : "Incoming voice call");
    nb.category = "call";
    nb.priority = Notification.PRIORITY_MAX;
    nb.visibility = Notification.VISIBILITY_PUBLIC;
    // Both flags are set: ONGOING keeps the alert from being swiped away, and AUTO_CANCEL removes
    // it when it is tapped.
    nb.setFlag(Notification.FLAG_ONGOING_EVENT, true);
    nb.setFlag(Notification.FLAG_AUTO_CANCEL, true);
    // After 45 000 ms the alert is withdrawn if nobody has answered.
    nb.timeoutAfter = 45000;
    Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    nb.notification.sound = ringtone;
    nb.notification.audioStreamType = Notification.STREAM_DEFAULT;
    AudioAttributes.Builder b = AudioAttributesHelper.newBuilder();
    b = AudioAttributesHelper.setContentType(b, AudioAttributes.CONTENT_TYPE_SONIFICATION);
    b = AudioAttributesHelper.setUsage(b, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
    nb.notification.audioAttributes = AudioAttributesHelper.build(b);
    nb.contentIntent = open;
    // On Android 14 and later the full-screen launch needs the permission that Setup.fullScreenOk
    // checks.
    nb.fullScreenIntent = open;
    nb.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
    Objects.requireNonNull(decline, "declineIntent is required");
    Objects.requireNonNull(answer, "answerIntent is required");
    CallStyle style = new CallStyle();
    // caller was replaced by the app name when it was empty, so this check passes for any input.
    if (TextUtils.isEmpty(person.name)) {
      throw new IllegalArgumentException("person must have a non-empty a name");
    }
    style.kind = 1; // incoming call
    style.person = person;
    style.answerIntent = answer;
    style.declineIntent = decline;
    style.isVideo = isVideo;
    nb.setStyle(style);
    nb.people.add(person);
    Notification n = nb.build();
    // Added after build() so the sound repeats until the alert is answered, dismissed or timed
    // out.
    n.flags |= Notification.FLAG_INSISTENT;
    // A SecurityException, such as a missing notification permission, is swallowed, and the dedupe
    // record stays set.
    try {
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(callId + 1000, n);
    } catch (SecurityException ignored) {
    }
  }

  /** Dismiss the ringing call notification. */
  public static void cancelCall(Context ctx, int callId) {
    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(callId + 1000);
  }

  /**
   * Message alert notification
   */
  public static void showMessage(Context ctx, String title, String body, String url, String tag) {
    // No message alert is posted while the UI is in front.
    if (foreground) return;
    if (title == null || title.isEmpty()) title = "Connexta";
    title = brand(title);
    body = brand(body);
    if (body == null) body = "";
    channels(ctx);
    // The hash of the tag, or of the title when there is no tag, is masked to a non-negative id
    // below 2^27; an equal tag yields the same id, so a newer alert replaces the older one.
    int id = (tag != null ? tag : title).hashCode() & 0x7ffffff;
    NotificationBuilder nb = new NotificationBuilder(ctx, CH_MSG);
    nb.notification.icon = R.drawable.ic_stat_reelzy;
    nb.contentTitle = NotificationBuilder.formatText(title);
    nb.contentText = NotificationBuilder.formatText(body);
    TextStyle textStyle = new TextStyle();
    textStyle.text = NotificationBuilder.formatText(body);
    nb.setStyle(textStyle);
    nb.priority = Notification.PRIORITY_HIGH;
    nb.category = "msg";
    nb.setFlag(Notification.FLAG_AUTO_CANCEL, true);
    // An ARGB value with full alpha.
    nb.color = 0xffe1306c;
    // The url becomes the route, and reusing the notification id as the request code keeps each
    // alert's PendingIntent separate; no call extras are added.
    nb.contentIntent = open(ctx, url, id, false);
    try {
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, nb.build());
    } catch (SecurityException ignored) {
    }
  }

  /** PendingIntent that opens WebActivity at a given route. */
  public static PendingIntent open(Context ctx, String route, int reqId, boolean call) {
    return open(ctx, route, reqId, call, false);
  }

  public static PendingIntent open(Context ctx, String route, int reqId, boolean call, boolean video) {
    Intent i = new Intent(ctx, WebActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    // A null route opens the start URL itself.
    i.setData(Uri.parse(WebActivity.START_URL + (route != null ? route : "")));
    // If WebActivity is already on top, CLEAR_TOP with SINGLE_TOP delivers the intent to that
    // instance instead of stacking a new one.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
      | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (call) {
      i.putExtra("call", true);
      i.putExtra("video", video);
    }
    // A mutability flag is required from API 31 on, and UPDATE_CURRENT replaces the extras of an
    // earlier intent with the same request code.
    return PendingIntent.getActivity(ctx, reqId, i,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
