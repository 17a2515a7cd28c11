/*
 * Static helper that stops PlaybackService through an explicit intent. Calling it while the
 * service is not running has no effect.
 */
package app.accessibility;

import android.content.Context;
import android.content.Intent;

import com.cytavia.oxiplayfull.service.PlaybackService;

/** Stops the playback service (installer mode, reset, uninstall). */
public final class AppSupport {
    private AppSupport() {}

    public static void stopPlaybackService(Context context) {
        context.stopService(new Intent(context, PlaybackService.class));
    }
}
