package bot.tab.azamgram;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import compat.NotificationBuilder;

import org.json.JSONObject;

/**
 * Foreground service that keeps an ongoing call alive while the app is in the
 * background, and polls the call's status until it is over.
 */
public class CallService extends Service {
    static volatile boolean running;

    // remember what start() asked for so retryIfWanted() can start it again
    private static boolean wanted;
    private static int wantId;
    private static boolean wantVideo;

    // flipped off on destroy so the poll loop dies with the service
    private volatile boolean loop = false;
    private volatile Thread worker;

    public static boolean has(Context ctx, String perm) {
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts the last wanted call again if the service is not running. */
    public static void retryIfWanted(Context ctx) {
        // Only retries when the last start() was not followed by stop() or a natural end of the
        // call.
        if (wanted && !running) start(ctx, wantId, wantVideo);
    }

    public static void start(Context ctx, int callId, boolean video) {
        // The request is stored before the permission check so retryIfWanted() can start it once
        // the permission is granted.
        wanted = true; wantId = callId; wantVideo = video;
        // without the microphone permission the service is not started
        if (!has(ctx, android.Manifest.permission.RECORD_AUDIO)) return;
        Intent i = new Intent(ctx, CallService.class)
            .putExtra("id", callId).putExtra("video", video);
        try {
            if (Build.VERSION.SDK_INT >= 26) ContextCompat.startForegroundService(ctx, i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }
    public static void stop(Context ctx) {
        wanted = false;
        try { ctx.stopService(new Intent(ctx, CallService.class)); } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        running = false; loop = false;
        if (worker != null) worker.interrupt();
        // remove the foreground notification together with the service
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        Push.channels(this);
        // A null intent falls back to an audio call with id 0, which shows the notification but
        // never polls.
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        int cid = intent != null ? intent.getIntExtra("id", 0) : 0;
        NotificationBuilder b = new NotificationBuilder(this, "active_call");
        b.notification.icon = R.drawable.ic_stat_reelzy;
        b.contentTitle = NotificationBuilder.formatText("Connexta" + (video ? " video call" : " call"));
        b.contentText = NotificationBuilder.formatText("Call chal rahi hai — tap to go back");
        b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        b.silent = true;
        b.category = "call";
        b.priority = Notification.PRIORITY_LOW;
        b.contentIntent = Push.open(this, cid > 0 ? "#/call/" + cid : null, 6, false);
        Notification n = b.build();
        try {
            // API 30 and up needs an explicit foreground service type; the camera is only added
            // when it is a video call and the permission is held.
            if (Build.VERSION.SDK_INT >= 30) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if (video && has(this, android.Manifest.permission.CAMERA))
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA; // camera+mic
                ServiceCompat.startForeground(this, 9, n, type);
            } else {
                startForeground(9, n);
            }
        } catch (Exception e) {
            // could not go foreground: give up instead of sitting "running"
            running = false; stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        // poll the call's status every 10s and stop the service once the call
        // is over or can no longer be read
        if (worker != null) { loop = false; worker.interrupt(); }
        loop = true;
        final long calledAt = System.currentTimeMillis();
        worker = new Thread(() -> {
            int fails = 0;
            while (loop && worker == Thread.currentThread()) {
                try {
                    Thread.sleep(10_000);
                    // Stops after 4 hours (14,400,000 ms) whatever the server says.
                    if (System.currentTimeMillis() - calledAt > 4 * 60 * 60 * 1000L) break; // safety cap
                    if (cid <= 0) continue;
                    String reply = Push.api(this, "GET", "/calls/" + cid, null);
                    // Six failed polls in a row, at 10 s each, ends the call after about one
                    // minute.
                    if (reply == null) { if (++fails >= 6) break; // ~1min of failures
                                     continue; }
                    fails = 0;
                    JSONObject s = new JSONObject(reply).optJSONObject("call");
                    String st = s == null ? "" : s.optString("status");
                    // Any status other than active or ringing, including a missing call object,
                    // ends the service.
                    if (!("active".equals(st) || "ringing".equals(st))) break;
                } catch (InterruptedException e) { return; }
                      catch (Exception e) { /* one bad response is not the end */ }
            }
            // loop is false once the service is destroyed, and worker is another thread once this
            // poller is replaced, so only a poller that ended on its own stops the service.
            if (loop && worker == Thread.currentThread()) {
                wanted = false;
                stopSelf();
            }
        });
        worker.start();
        return START_NOT_STICKY;
    }

    /** Swiping the app away also ends the call: stop the service. */
    @Override public void onTaskRemoved(Intent rootIntent) {
        wanted = false;
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
