/*
 * A delayed step of the splash screen, run when its handler reaches it. Only kind 4 acts: if the
 * splash is still alive, it is replaced by MainActivity, and every other kind falls through the
 * switch and does nothing.
 */
package splash;

import com.cytavia.oxiplayfull.bootstrap.SplashActivity;
import com.cytavia.oxiplayfull.ui.MainActivity;

import android.content.Intent;

/**
 * Posted by SplashActivity.proceedToNextScreen; kind 4 opens the main screen.
 */
public final class DelayedProceedRunnable implements Runnable {
    public final SplashActivity activity;
    public final int kind;

    public DelayedProceedRunnable(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                // The splash may have been closed during the delay.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    // Finishing right after the start takes the splash off the back stack, so Back
                    // from the main screen does not return to it.
                    activity.finish();
                }
                return;
        }
    }
}
