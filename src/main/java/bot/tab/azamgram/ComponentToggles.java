/*
 * Static helpers that build PackageManager.ComponentEnabledSetting entries to enable or disable an
 * app component, and that register a back callback at default priority.
 */
package bot.tab.azamgram;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedDispatcher;

public abstract class ComponentToggles {

    /** Builds a setting entry that enables the given component. */
    public static PackageManager.ComponentEnabledSetting enableComponent(ComponentName name) {
        // DONT_KILL_APP keeps the app's running process alive when this setting is applied.
        return new PackageManager.ComponentEnabledSetting(
                name,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
        // The callback passed in sends each back event to WebActivity through BackInvokeCallback.
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback);
    }

    /** Builds a setting entry that disables the given component. */
    public static PackageManager.ComponentEnabledSetting disableComponent(ComponentName name) {
        return new PackageManager.ComponentEnabledSetting(
                name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
