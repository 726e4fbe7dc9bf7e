/*
 * Reports whether the device is ready to deliver call alerts and opens the settings screens that
 * fix each gap. The notification, full-screen and battery checks count a platform query that
 * throws as passing, so only a confirmed problem reads false. When a specific screen cannot start,
 * the open methods fall back to the app-details screen. Auto-start state is not queried from the
 * system; it is a stored flag that openAutostart sets. statusJson gathers every check into one
 * JSON string for the caller.
 */
package bot.tab.azamgram;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import compat.NotificationStatus;
import compat.NotificationStatusHelper;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Reliability helpers: notification readiness checks, deep links to the settings screens,
 * and vendor auto-start intents.
 */
final class Setup {
  public Setup() {
  }

  public static boolean has(Context c, String perm) {
    return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean notifOk(Context c) {
    // Before API 33 posting needs no runtime permission, so only the user's notification switch is
    // checked there.
    boolean perm = Build.VERSION.SDK_INT < 33 || has(c, Manifest.permission.POST_NOTIFICATIONS);
    boolean enabled;
    try {
      // Read through the compat helper; if it throws, enabled is taken as true.
      enabled = NotificationStatusHelper.areNotificationsEnabled(new NotificationStatus(c).manager);
    } catch (Exception e) {
      enabled = true;
    }
    return perm && enabled;
  }

  public static boolean fullScreenOk(Context c) {
    if (Build.VERSION.SDK_INT < 34) return true; // always-on before Android 14
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // canUseFullScreenIntent exists only from API 34, which the version check above guarantees.
      return nm.canUseFullScreenIntent();
    } catch (Exception e) {
      return true;
    }
  }

  public static boolean batteryOk(Context c) {
    try {
      PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
      // A null PowerManager counts as passing.
      return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
    } catch (Exception e) {
      return true;
    }
  }

  public static boolean micCamOk(Context c) {
    return has(c, Manifest.permission.RECORD_AUDIO) && has(c, Manifest.permission.CAMERA);
  }

  // --- deep links ---
  public static void openNotifSettings(Context c) {
    try {
      // Opens the app's own notification page, named by its package extra.
      c.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      openAppDetails(c);
    }
  }

  public static void openFullScreen(Context c) {
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        // Below API 34 there is no full-screen screen, so app details is opened instead.
        c.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + c.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } else openAppDetails(c);
    } catch (Exception e) {
      openAppDetails(c);
    }
  }

  public static void openBattery(Context c) {
    try {
      // Tries the direct exemption prompt first, then the general list of battery optimization
      // settings, then app details.
      c.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + c.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    } catch (Exception ignored) {
    }
    try {
      c.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      openAppDetails(c);
    }
  }

  public static void openAppDetails(Context c) {
    try {
      c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + c.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception ignored) {
    }
  }

  // --- vendor auto-start settings ---
  public static String maker() {
    String m = Build.MANUFACTURER;
    // Locale.ROOT keeps lowercasing independent of the device language.
    return (m == null ? "" : m).toLowerCase(Locale.ROOT);
  }

  public static boolean autostartNeeded() {
    String m = maker();
    // Matching uses substrings, so a maker string that only contains one of these names also
    // counts.
    return m.contains("vivo") || m.contains("iqoo") || m.contains("xiaomi") || m.contains("redmi")
      || m.contains("poco") || m.contains("oppo") || m.contains("realme") || m.contains("oneplus")
      || m.contains("huawei") || m.contains("honor") || m.contains("asus") || m.contains("letv")
      || m.contains("meizu");
  }

  public static boolean autostartDone(Context c) {
    // True when the device needs no auto-start step, or when openAutostart has already been called
    // once.
    return !autostartNeeded() || Push.prefs(c).getBoolean("autostartDone", false);
  }

  public static Intent cmp(String pkg, String cls) {
    return new Intent().setComponent(new ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /** Ordered candidate intents per vendor; the first that starts wins. */
  public static Intent[] autostartIntents() {
    String m = maker();
    // Each list is ordered from the most specific screen to broader ones, and openAutostart stops
    // at the first that starts. A maker counted by autostartNeeded but not matched here gets an
    // empty array.
    if (m.contains("vivo") || m.contains("iqoo"))
      return new Intent[]{
        cmp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        cmp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        cmp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        cmp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"),
        cmp("com.iqoo.secure", "com.iqoo.secure.MainActivity")};
    if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))
      return new Intent[]{
        cmp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        cmp("com.miui.securitycenter", "com.miui.powercenter.PowerSettings")};
    if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus"))
      return new Intent[]{
        cmp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        cmp("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        cmp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        cmp("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
        cmp("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
        cmp("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")};
    if (m.contains("huawei") || m.contains("honor"))
      return new Intent[]{
        cmp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        cmp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")};
    if (m.contains("asus"))
      return new Intent[]{cmp("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")};
    if (m.contains("letv"))
      return new Intent[]{cmp("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")};
    return new Intent[0];
  }

  public static void openAutostart(Context c) {
    try {
      Toast.makeText(c, "Connexta ko ON karo", Toast.LENGTH_LONG).show();
    } catch (Exception ignored) {
    }
    // The flag is set before any screen is tried, so it stays true even when only app details
    // opens.
    Push.prefs(c).edit().putBoolean("autostartDone", true).apply();
    for (Intent i : autostartIntents()) {
      try {
        // An activity that is missing or not exported throws, and the loop moves on to the next
        // candidate.
        c.startActivity(i);
        return;
      } catch (Exception ignored) {
      }
    }
    openAppDetails(c);
  }

  public static String statusJson(Context c) {
    try {
      JSONObject o = new JSONObject();
      o.put("notifications", notifOk(c));
      o.put("micCamera", micCamOk(c));
      o.put("mic", has(c, Manifest.permission.RECORD_AUDIO));
      o.put("camera", has(c, Manifest.permission.CAMERA));
      o.put("fullScreen", fullScreenOk(c));
      o.put("battery", batteryOk(c));
      o.put("autostartNeeded", autostartNeeded());
      o.put("autostart", autostartDone(c));
      o.put("maker", Build.MANUFACTURER);
      o.put("sdk", Build.VERSION.SDK_INT);
      // The overall result calls each check again instead of reusing the values written above.
      o.put("allOk", notifOk(c) && micCamOk(c) && fullScreenOk(c) && batteryOk(c) && autostartDone(c));
      o.put("version", BuildConfig.VERSION_NAME);
      return o.toString();
    } catch (Exception e) {
      // Any JSON failure returns an empty object rather than null.
      return "{}";
    }
  }
}
