package app.watchdog;

import android.os.SystemClock;

/**
 * Supplies SystemClock.elapsedRealtime() as a Long. It is monotonic and counts deep sleep, so
 * wall-clock changes do not distort intervals.
 */
public final class ElapsedClock extends R2.e_2 implements Q2.a_2 {
    public static final ElapsedClock ELAPSED_REALTIME = new ElapsedClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

    public ElapsedClock(int arity, Class owner, String name, String signature) {
    	super(arity, owner, name, signature);
    }

    @Override
    public final Object a() {
        return SystemClock.elapsedRealtime();
    }
}
