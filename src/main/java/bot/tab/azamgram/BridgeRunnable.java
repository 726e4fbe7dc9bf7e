/*
 * A Runnable that calls one static AppBridge action on the bridge it holds, chosen by kind: 0 call
 * ended, 1 setup, 2 battery, 3 autostart, 4 full screen, 5 notification ask.
 */
package bot.tab.azamgram;

/** Runs one of several AppBridge actions, selected by kind. */
public final class BridgeRunnable implements Runnable {

    public final int kind;
    public final WebActivity.AppBridge bridge;

    public BridgeRunnable(WebActivity.AppBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // default catches every value outside 0 to 5, negatives included, so an unexpected kind
        // runs invokeClearCacheNow instead of failing.
        switch (kind) {
            case 0:
                WebActivity.AppBridge.invokeCallEnded(bridge);
                break;
            case 1:
                WebActivity.AppBridge.invokeOpenSetup(bridge);
                break;
            case 2:
                WebActivity.AppBridge.invokeOpenBattery(bridge);
                break;
            case 3:
                WebActivity.AppBridge.invokeOpenAutostart(bridge);
                break;
            case 4:
                WebActivity.AppBridge.invokeOpenFullScreen(bridge);
                break;
            case 5:
                WebActivity.AppBridge.invokeAskNotif(bridge);
                break;
            default:
                WebActivity.AppBridge.invokeClearCacheNow(bridge);
                break;
        }
    }
}
