/*
 * A delayed step for the main screen, chosen by kind.
 */
package player.ui;

import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.ui.MainActivity;

/**
 * A delayed step of the main screen, chosen by kind. 6: gives the dashboard's play button the focus
 * again once the screen has settled, so a D-pad remote acts on it.
 */
public final class ActivityAction implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runs only while the dashboard is visible. In any other mode, or for any other kind, run
        // does nothing, so focus never moves to a hidden button.
        if (kind == 6 && activity.modeDashboard.getVisibility() == android.view.View.VISIBLE) {
            activity.findViewById(R.id.dash_play_button).requestFocus();
        }
    }
}
