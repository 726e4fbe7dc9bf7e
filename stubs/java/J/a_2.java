/*
 * Stand-in for a minified androidx helper: the package that serves Custom Tabs, preferring the
 * default browser unless told to ignore it, among the packages given (any installed when null).
 */
package J;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    static final String ACTION = "android.support.customtabs.action.CustomTabsService";

    private a_2() {}

    public static String h(Context c, List<String> packages, boolean ignoreDefault) {
        PackageManager pm = c.getPackageManager();
        List<String> order = new ArrayList<>();
        if (!ignoreDefault) {
            ResolveInfo def = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
            if (def != null && def.activityInfo != null) order.add(def.activityInfo.packageName);
        }
        if (packages != null) order.addAll(packages);
        else for (ResolveInfo r : pm.queryIntentServices(new Intent(ACTION), 0)) order.add(r.serviceInfo.packageName);
        for (String p : order)
            if (!pm.queryIntentServices(new Intent(ACTION).setPackage(p), 0).isEmpty()) return p;
        return null;
    }
}
