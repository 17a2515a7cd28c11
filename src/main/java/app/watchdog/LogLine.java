/*
 * Immutable log line: a type, its text and two optional timestamps, with equality and hashing over
 * all four fields.
 */
package app.watchdog;

import hash.HashUtil;

public final class LogLine {
    public final String type;
    public final String text;
    /**
     * Both stamps are null on the lines DuplicateFilter emits from record and summarize; only its
     * ongoing summaries fill them.
     */
    public final Long wallMs;
    public final Long onMs;

    public LogLine(String type, String text, Long wallMs, Long onMs) {
        this.type = type;
        this.text = text;
        this.wallMs = wallMs;
        this.onMs = onMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogLine)) {
            return false;
        }
        LogLine linea = (LogLine) other;
        if (!R2.g.a(this.type, linea.type)) {
            return false;
        }
        if (!R2.g.a(this.text, linea.text)) {
            return false;
        }
        if (!R2.g.a(this.wallMs, linea.wallMs)) {
            return false;
        }
        if (!R2.g.a(this.onMs, linea.onMs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // type.hashCode() is called directly, so a null type makes hashCode throw; null wallMs and
        // onMs each contribute 0.
        int result = HashUtil.hashCombineNullable(this.type.hashCode() * 31, 31, this.text);
        Long wall = this.wallMs;
        int wallHash = wall == null ? 0 : wall.hashCode();
        int combined = (result + wallHash) * 31;
        Long on = this.onMs;
        return combined + (on != null ? on.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Labels are Spanish names for the fields, not the Java field names.
        StringBuilder sb = new StringBuilder("Linea(tipo=");
        sb.append(this.type);
        sb.append(", texto=");
        sb.append(this.text);
        sb.append(", paredMs=");
        sb.append(this.wallMs);
        sb.append(", encendidaMs=");
        sb.append(this.onMs);
        sb.append(")");
        return sb.toString();
    }
}
