/*
 * A no-argument function returning SystemClock.elapsedRealtime(), milliseconds since boot
 * including deep sleep, as a boxed Long; ELAPSED_REALTIME is the shared instance CpuMonitor uses
 * as its time source.
 */
package app.watchdog;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ElapsedClock extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedClock ELAPSED_REALTIME = new ElapsedClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

    public ElapsedClock(int arity, Class owner, String name, String signature) {
    	super(arity, owner, name, signature, 0);
    }

    @Override
    public final Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
