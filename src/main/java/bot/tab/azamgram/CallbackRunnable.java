/*
 * A Runnable that performs one of three deferred calls chosen by kind: 0 passes a
 * PermissionRequest to PermissionChromeClient.invokePermissionRequest, 1 passes a String to
 * RzMessagingService.registerToken, and any other kind passes a Uri to AppBridge.invokeOpenAuth.
 */
package bot.tab.azamgram;

import android.net.Uri;
import android.webkit.PermissionRequest;

/** Runs one of several deferred callbacks, selected by kind. */
public final class CallbackRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object argument;

    public CallbackRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // target and argument are untyped, so each kind must be built with matching types or run()
        // throws ClassCastException.
        switch (kind) {
            case 0:
                PermissionChromeClient.invokePermissionRequest((PermissionChromeClient) target, (PermissionRequest) argument);
                break;
            case 1: {
                RzMessagingService.registerToken((RzMessagingService) target, (String) argument);
                break;
            }
            default:
                WebActivity.AppBridge.invokeOpenAuth((WebActivity.AppBridge) target, (Uri) argument);
                break;
        }
    }
}
