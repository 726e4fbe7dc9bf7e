/*
 * A Runnable bound to a SetupActivity: step 0 moves the setup flow on through next(), and any
 * other step value finishes the activity.
 */
package bot.tab.azamgram;

public final class SetupStepRunnable implements Runnable {

    public final int step;
    public final SetupActivity activity;

    public SetupStepRunnable(SetupActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                activity.next();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
