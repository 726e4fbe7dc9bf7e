/*
 * A click listener that sends a view click to SetupActivity's static handlers. Step 0 acts as the
 * Yes button, which starts the flow or closes the screen when everything is OK. Any other step
 * value acts as No, which closes the screen.
 */
package bot.tab.azamgram;

import android.view.View;

/** OnClickListener that forwards to SetupActivity.onYesClicked/onNoClicked */
public final class SetupClickListener implements View.OnClickListener {
    public final int step;
    public final SetupActivity activity;

    public SetupClickListener(SetupActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (step) {
            case 0:
                SetupActivity.onYesClicked(activity, v);
                break;
            default:
                SetupActivity.onNoClicked(activity, v);
                break;
        }
    }
}
