/*
 * Binder that carries the service object itself, so a client bound in the same process can call
 * the service directly.
 */
package app.playback.callbacks;

import android.os.Binder;

import com.cytavia.oxiplayfull.service.PlaybackService;

/** What PlaybackService.onBind hands to a bound screen: the running service itself. */
public final class PlaybackBinder extends Binder {
    public final PlaybackService service;

    public PlaybackBinder(PlaybackService service) {
        this.service = service;
    }
}
