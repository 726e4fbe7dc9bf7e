/*
 * WebActivity's WebChromeClient: handlePermissionRequest answers a page's media request, and
 * invokePermissionRequest hands a request to it (CallbackRunnable kind 0).
 */
package bot.tab.azamgram;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public abstract class PermissionChromeClient extends WebChromeClient {
    abstract void handlePermissionRequest(PermissionRequest req);

    public static void invokePermissionRequest(PermissionChromeClient client, PermissionRequest req) {
        client.handlePermissionRequest(req);
    }
}
