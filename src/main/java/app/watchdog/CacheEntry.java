/*
 * Mutable state for one group of repeated log lines: its first text and type, the repeat count,
 * and the latest repeat's times and until value.
 */
package app.watchdog;

public final class CacheEntry {
    public final String text;
    public final String type;
    public int count;
    public final long firstSeenMs;
    public long lastSeenMs;
    public String until;
    public long lastWallMs;

    public CacheEntry(String type, String text, long firstSeenMs) {
        this.type = type;
        this.text = text;
        this.firstSeenMs = firstSeenMs;
        this.until = "";
    }
}
