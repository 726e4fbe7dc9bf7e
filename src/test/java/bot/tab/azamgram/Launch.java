/*
 * Builds either a launcher intent aimed at the MainActivity alias under IconManager.PKG_PREFIX or
 * a VIEW intent from the uri system property. It runs WebActivity through Robolectric's setup and
 * reads its private web field and the shadow's registered JavaScript interfaces by reflection. It
 * then prints the last loaded URL, the bridge names and the next started activity.
 */
package bot.tab.azamgram;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app under Robolectric as the launcher does (the MainActivity alias), or with a VIEW
 * intent of -Duri=..., and prints what came up: mvn -q test -Dtest=Launch [-Duri=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        String uri = System.getProperty("uri");
        // An absent property and an empty one both take the launcher path.
        Intent i = uri == null || uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), IconManager.PKG_PREFIX + "MainActivity"))
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        WebActivity a = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        WebView web = ReflectionHelpers.getField(a, "web");
        // The shadow keeps each interface object under the name the page reaches it by; sorting
        // the names through a TreeSet keeps the printed line the same from run to run.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("loaded:  " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge:  " + String.join(", ", new java.util.TreeSet<>(bridges.keySet())));
        // The word none covers both no start at all and an implicit intent with no component.
        System.out.println("started: " + (next == null || next.getComponent() == null ? "none" : next.getComponent().getShortClassName()));
    }
}
