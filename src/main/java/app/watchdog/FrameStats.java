/*
 * Plain mutable holder for a count and three millisecond values, with no behavior of its own.
 */
package app.watchdog;

public final class FrameStats {
    public int count;
    public long lastStepMs;
    public long lastMs;
    public long totalMs;
}
