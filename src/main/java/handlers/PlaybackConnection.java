/*
 * Links MainActivity to a bound PlaybackService. On connect it stores the service, marks the
 * activity bound, registers the activity's listener and pushes the current status once. On
 * disconnect it undoes these steps in reverse order.
 */
package handlers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cytavia.oxiplayfull.MainActivity;
import com.cytavia.oxiplayfull.service.PlaybackService;

import app.playback.callbacks.PlaybackBinder;

/**
 * Binds the root MainActivity to PlaybackService: the screen's listener receives the service's
 * status from the first one on.
 */
public final class PlaybackConnection implements ServiceConnection {
    public final MainActivity activity;

    public PlaybackConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a PlaybackBinder; any other binder throws ClassCastException here.
        PlaybackService service = ((PlaybackBinder) binder).service;
        activity.playbackService = service;
        activity.bound = true;
        service.listeners.add(activity.playbackListener);
        // The current status is shown at once rather than at the service's next change.
        activity.playbackListener.postStatus(service.getEngine().snapshot(), service.networkUp, service.streamUrl);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The listener is removed before the field is cleared, because the service is reached
        // through that field.
        activity.playbackService.listeners.remove(activity.playbackListener);
        activity.playbackService = null;
        activity.bound = false;
    }
}
