package W2;

import app.config.DeviceIdentity;
import app.watchdog.EventLog;

/**
 * R8-merged Function0 (given to the E2.g lazy); the kind selects the value.
 */
public final class j_2 implements Q2.a_2 {
    public final int kind;
    public final Object target;

    public j_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 3:
                // EventLog's boot number ("arranque N"); -1 when the setting cannot be read.
                return new DeviceIdentity(((EventLog) this.target).context, 0).bootCount();
            default:
                throw new IllegalStateException("W2.j_2 kind " + this.kind);
        }
    }
}
