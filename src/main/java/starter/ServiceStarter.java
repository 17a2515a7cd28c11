/*
 * The single entry point for starting PlaybackService. From Android 8 ContextCompat uses
 * startForegroundService, so the service must call startForeground soon after it starts or the
 * system ends it with an error.
 */
package starter;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.cytavia.oxiplayfull.service.PlaybackService;

/** Starts PlaybackService as a foreground service (a plain start before Android 8). */
public final class ServiceStarter {
    private ServiceStarter() {}

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, PlaybackService.class));
    }
}
