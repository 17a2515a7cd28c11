/*
 * Immutable snapshot of cumulative video frame counters plus the clock span they cover. minus
 * turns two snapshots into the counts for the interval between them, and fps divides the shown
 * count by that span. equals and hashCode cover all six fields.
 */
package app.watchdog;

import hash.HashUtil;

/**
 * Contadores de vídeo acumulados: entradas, mostrados, perdidos, saltados y al cuadro clave.
 */
public final class VideoCounters {
    public final int entries;
    public final int shown;
    public final int lost;
    public final int skipped;
    /**
     * Clock milliseconds for the counts; minus subtracts it like the counters, so a difference
     * holds the interval length.
     */
    public final long clockMs;
    public final int keyFrame;

    public VideoCounters(int entries, int shown, int lost, int skipped, long clockMs, int keyFrame) {
        this.entries = entries;
        this.shown = shown;
        this.lost = lost;
        this.skipped = skipped;
        this.clockMs = clockMs;
        this.keyFrame = keyFrame;
    }

    /**
     * Zero counters at a given clock value; minus uses it as the baseline when a counter has gone
     * down.
     */
    public VideoCounters(long clockMs) {
        this(0, 0, 0, 0, clockMs, 0);
    }

    // Cuadros mostrados por segundo de reloj; 0 si no ha pasado tiempo.
    public final double fps() {
        long clockMs = this.clockMs;
        if (clockMs <= 0) {
            return 0.0;
        }
        // Example: 750 shown over 30000 ms gives 25.0 frames per second.
        return (this.shown * 1000.0) / clockMs;
    }

    // Diferencia con la muestra anterior; si algún contador retrocedió, la anterior cuenta como cero.
    public final VideoCounters minus(VideoCounters previous) {
        int previousEntries = previous.entries;
        int keyFrame = this.keyFrame;
        int skipped = this.skipped;
        int lost = this.lost;
        int shown = this.shown;
        int entries = this.entries;
        // Only the counters are zeroed; previous.clockMs is kept, so the span still runs from the
        // earlier sample. Example: shown 40 now against 900 before gives shown 40, not -860.
        if (entries < previousEntries || shown < previous.shown || lost < previous.lost || skipped < previous.skipped || keyFrame < previous.keyFrame) {
            previous = new VideoCounters(previous.clockMs);
        }
        // The clock difference is not clamped; a zero or negative span makes fps() return 0.
        return new VideoCounters(
                entries - previous.entries,
                shown - previous.shown,
                lost - previous.lost,
                skipped - previous.skipped,
                this.clockMs - previous.clockMs,
                keyFrame - previous.keyFrame
        );
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoCounters)) {
            return false;
        }
        VideoCounters contadoresVideo = (VideoCounters) other;
        if (this.entries != contadoresVideo.entries) {
            return false;
        }
        if (this.shown != contadoresVideo.shown) {
            return false;
        }
        if (this.lost != contadoresVideo.lost) {
            return false;
        }
        if (this.skipped != contadoresVideo.skipped) {
            return false;
        }
        if (this.clockMs != contadoresVideo.clockMs) {
            return false;
        }
        return this.keyFrame == contadoresVideo.keyFrame;
    }

    @Override
    public final int hashCode() {
        int hashCode = Integer.hashCode(this.entries) * 31;
        // Chains all six fields with multiplier 31 through HashUtil, matching the fields equals
        // compares.
        return Integer.hashCode(this.keyFrame)
                + HashUtil.hashCombineLong(
                this.clockMs,
                HashUtil.hashCombineInt(this.skipped, HashUtil.hashCombineInt(this.lost, HashUtil.hashCombineInt(this.shown, hashCode, 31), 31), 31),
                31
        );
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ContadoresVideo(entradas=");
        sb.append(this.entries);
        sb.append(", mostrados=");
        sb.append(this.shown);
        sb.append(", perdidos=");
        sb.append(this.lost);
        sb.append(", saltados=");
        sb.append(this.skipped);
        sb.append(", msReloj=");
        sb.append(this.clockMs);
        sb.append(", alCuadroClave=");
        sb.append(this.keyFrame);
        sb.append(")");
        return sb.toString();
    }
}
