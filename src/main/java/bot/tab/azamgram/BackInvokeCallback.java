/*
 * An OnBackInvokedCallback that holds a WebActivity and calls WebActivity.invokeHandleBack with it
 * on each system back event; ComponentToggles.registerBackCallback registers it.
 */
package bot.tab.azamgram;

import android.window.OnBackInvokedCallback;

/** Back callback that forwards to WebActivity's back handling. */
public final class BackInvokeCallback implements OnBackInvokedCallback {

    public final WebActivity activity;

    public BackInvokeCallback(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        WebActivity.invokeHandleBack(activity);
    }

}
