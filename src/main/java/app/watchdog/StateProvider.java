/*
 * A Function0 whose kind picks the answer: 0 returns the controller's current player object, any
 * other value returns true only when a request is set and isRadio() holds, read at call time.
 */
package app.watchdog;

import app.media.scan.StreamRequest;

import kotlin.jvm.functions.Function0;

public final class StateProvider implements Function0 {

    public final int kind;
    public final PlaybackComponents owner;

    public StateProvider(PlaybackComponents owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.owner.player.player;
            default:
                StreamRequest request = this.owner.player.request;
                return request != null && request.isRadio();
        }
    }
}
