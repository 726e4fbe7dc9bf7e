package bot.tab.azamgram;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * App icon (launcher logo) switching. The logo presets (/logo/l1..l9.webp)
 * map onto launcher components declared in the manifest. Switching = enable
 * one, disable the rest.
 *
 * A requested icon is stored as "pending" and only applied later through
 * applyPending() or heal().
 */
final class IconManager {
    static final String TAG = "ConnextaIcon";

    // key (stored in prefs) · manifest component · displayed name · logo number
    static final String[][] ICONS = {
        {"classic",  "MainActivity",  "Royal Gold", "1"},
        {"minimal",  "IconMinimal",   "Crimson Steel", "2"},
        {"gold",     "IconGold",      "Emerald", "3"},
        {"dark",     "IconDark",      "Onyx", "4"},
        {"neon",     "IconNeon",      "Neon", "5"},
        {"pink",     "IconPink",      "Ruby", "6"},
        {"blue",     "IconBlue",      "Frost", "7"},
        {"retro",    "IconRetro",     "Forest", "8"},
        {"sapphire", "IconSapphire",  "Sapphire", "9"},
    };
    /**
     * Component class names are built as this prefix plus column 1 of ICONS, so the manifest must
     * declare them under it.
     */
    static final String PKG_PREFIX = "bot.tab.azamgram.";
    static final String NOTE = "Some phones need a minute or a restart to show the new icon.";

    public IconManager() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("connexta_icon", Context.MODE_PRIVATE);
    }

    /**
     * Accepts the key, component name, display name or logo number, case-insensitively except the
     * number. For example "logo3" strips to "3" and gives index 2; unknown input gives -1.
     */
    public static int index(String key) {
        if (key == null) return -1;
        String k = key.trim();
        if (k.startsWith("logo")) k = k.substring(4);
        if (k.startsWith(".")) k = k.substring(1);
        if (k.startsWith(PKG_PREFIX)) k = k.substring(PKG_PREFIX.length());
        for (int i = 0; i < ICONS.length; i++)
            if (ICONS[i][0].equalsIgnoreCase(k) || ICONS[i][1].equalsIgnoreCase(k)
                    || ICONS[i][3].equals(k) || ICONS[i][2].equalsIgnoreCase(k)) return i;
        return -1;
    }

    public static ComponentName cn(Context c, int idx) {
        return new ComponentName(c.getPackageName(), PKG_PREFIX + ICONS[idx][1]);
    }

    /**
     * Any error while reading the state counts as only the default component being enabled.
     */
    public static boolean enabled(Context c, int idx) {
        try {
            int s = c.getPackageManager().getComponentEnabledSetting(cn(c, idx));
            if (s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return true;
            // manifest default: only Royal Gold is enabled out of the box
            return s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && idx == 0;
        } catch (Exception ignored) {}
        return idx == 0;
    }

    /** Every component currently enabled (normally exactly one). */
    public static List<Integer> enabledList(Context c) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < ICONS.length; i++) if (enabled(c, i)) out.add(i);
        return out;
    }

    public static String current(Context c) {
        // The first enabled component, else the manifest default (Royal Gold).
        List<Integer> en = enabledList(c);
        if (!en.isEmpty()) return ICONS[en.get(0)][0];
        return ICONS[0][0];
    }

    /**
     * Apply one component as the launcher icon. Returns false if the switch
     * failed or left no component enabled; in that case the default icon is
     * enabled again so the app never ends up without a launcher icon.
     */
    public static synchronized boolean apply(Context c, int idx) {
        // An out-of-range index quietly becomes the default icon instead of failing.
        if (idx < 0 || idx >= ICONS.length) idx = 0;
        PackageManager pm = c.getPackageManager();
        boolean ok = true;
        try {
            // API 33 and up applies all changes in one call, so the launcher never sees a state
            // with no icon or two.
            if (Build.VERSION.SDK_INT >= 33) {
                // one batch: enable the target and disable every other
                // component that is currently enabled
                List<PackageManager.ComponentEnabledSetting> changes = new ArrayList<>();
                changes.add(ComponentToggles.enableComponent(cn(c, idx)));
                for (int i = 0; i < ICONS.length; i++) {
                    if (i != idx && enabled(c, i)) {
                        changes.add(ComponentToggles.disableComponent(cn(c, i)));
                    }
                }
                pm.setComponentEnabledSettings(changes);
            } else {
                pm.setComponentEnabledSetting(cn(c, idx),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // On older APIs the target is enabled and checked before others are disabled, so a
                // failure leaves at least one icon.
                if (!enabled(c, idx)) throw new IllegalStateException("target not enabled");
                for (int i = 0; i < ICONS.length; i++)
                    if (i != idx && enabled(c, i))
                        pm.setComponentEnabledSetting(cn(c, i),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            ok = false;
            Log.w(TAG, "apply failed", e);
        }
        // If no component is left enabled, restore the default so the app
        // keeps a home-screen icon.
        if (enabledList(c).isEmpty()) {
            ok = false; idx = 0;
            try { pm.setComponentEnabledSetting(cn(c, 0),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); }
            catch (Exception ignored) {}
        }
        // The stored pick follows the icon actually left enabled, and the pending request is
        // cleared whether or not the switch worked.
        prefs(c).edit().putString("icon", ICONS[idx][0]).remove("pending").apply();
        return ok;
    }

    /**
     * An icon was requested. If it is already the current icon and only one
     * component is enabled, it is just stored; otherwise it is recorded as
     * pending and applied later by applyPending() or heal().
     */
    public static boolean request(Context c, String key) {
        int idx = index(key);
        if (idx < 0) return false;
        // A request matching the current sole icon is stored at once; anything else waits as
        // pending.
        boolean noChange = idx == index(current(c)) && enabledList(c).size() == 1;
        if (noChange) {
            prefs(c).edit().putString("icon", ICONS[idx][0]).remove("pending").apply();
            return true;
        }
        prefs(c).edit().putString("pending", ICONS[idx][0]).apply();
        return true;
    }

    /** Apply any pending change. */
    public static void applyPending(Context c) {
        String pending = pending(c);
        if (pending != null) apply(c, index(pending));
    }

    /** Reconcile the component state: apply a pending pick; if exactly one
     *  component is enabled, store it; otherwise keep the stored pick (or an
     *  enabled non-default one, or the default) and disable the rest. */
    public static synchronized void heal(Context c) {
        try {
            String pending = pending(c);
            // A pending pick wins over whatever is currently enabled.
            if (pending != null) { apply(c, index(pending)); return; }
            List<Integer> en = enabledList(c);
            if (en.size() == 1) {
                prefs(c).edit().putString("icon", ICONS[en.get(0)][0]).apply();
            } else {
                // With no component enabled, the default icon is restored.
                int keep = 0;
                if (!en.isEmpty()) {
                    // Prefer the stored pick, else any enabled one over the manifest
                    // default.
                    keep = index(prefs(c).getString("icon", null));
                    if (keep < 0 || !en.contains(keep)) {
                        keep = en.get(0);
                        // Prefers any enabled non-default icon, since the default may only be on
                        // because of the manifest.
                        for (int i : en) if (i != 0) { keep = i; break; }
                    }
                }
                Log.i(TAG, "heal: enabled=" + en + " -> keep " + ICONS[keep][0]);
                apply(c, keep);
            }
        } catch (Exception e) { Log.w(TAG, "heal failed", e); }
    }

    public static String pending(Context c) {
        return prefs(c).getString("pending", null);
    }

    public static String listJson(Context c) {
        // Values are written without JSON escaping, so the keys, names and note must not contain
        // quotes or backslashes.
        StringBuilder sb = new StringBuilder("{\"current\":\"").append(current(c)).append("\",\"pending\":");
        String pend = pending(c);
        sb.append(pend == null ? "null" : "\"" + pend + "\"");
        sb.append(",\"note\":\"").append(NOTE).append("\",\"icons\":[");
        for (int i = 0; i < ICONS.length; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"key\":\"").append(ICONS[i][0])
              .append("\",\"name\":\"").append(ICONS[i][2])
              .append("\",\"logo\":").append(ICONS[i][3]).append('}');
        }
        return sb.append("]}").toString();
    }
}
