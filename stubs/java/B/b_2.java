/*
 * Stand-in for a minified androidx built Custom Tab: b the intent, c its start options.
 */
package B;

import android.content.Intent;
import android.os.Bundle;

public class b_2 {
    public final Intent b;
    public final Bundle c;

    public b_2(Intent b, Bundle c) {
        this.b = b;
        this.c = c;
    }
}
