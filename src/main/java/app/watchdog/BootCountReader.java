/*
 * Returns a lazily computed value chosen by kind. Kind 3 builds a DeviceIdentity from the EventLog
 * held in target and returns its boot count.
 */
package app.watchdog;

import app.config.DeviceIdentity;

import kotlin.jvm.functions.Function0;

/**
 * R8-merged Function0 (given to the EventLog.bootCounter lazy); the kind selects the value.
 */
public final class BootCountReader implements Function0 {
    public final int kind;
    public final Object target;

    public BootCountReader(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 3:
                // EventLog's boot number ("arranque N"); -1 when the setting cannot be read.
                return new DeviceIdentity(((EventLog) this.target).context, 0).bootCount();
            // Any other kind is a construction mistake, so it fails loudly instead of returning a
            // value.
            default:
                throw new IllegalStateException("BootCountReader kind " + this.kind);
        }
    }
}
