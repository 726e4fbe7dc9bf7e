/*
 * Stand-in for a minified androidx Custom Tabs intent builder: a_3 is the VIEW intent, with the
 * session extra that makes a browser open it as a tab; d holds the toolbar extras.
 */
package a;

import android.content.Intent;
import android.os.Bundle;

import B.b_2;

public class d_2 {
    public final Intent a_3 = new Intent(Intent.ACTION_VIEW);
    public Bundle d;

    public d_2() {
        Bundle session = new Bundle();
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        a_3.putExtras(session);
    }

    public b_2 a() {
        if (d != null) a_3.putExtras(d);
        return new b_2(a_3, null);
    }
}
