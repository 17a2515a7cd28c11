/*
 * An immutable value holding a reason, a detail text and a timestamp in milliseconds. Its
 * equality, hash and string form all cover all three fields.
 */
package app.config;

import hash.HashUtil;

import checks.Checks;

public final class ReasonEntry {

    public final String detail;
    public final long atMs;

    public final String reason;

    public ReasonEntry(String reason, String detail, long atMs) {
        this.reason = reason;
        this.detail = detail;
        this.atMs = atMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReasonEntry)) {
            return false;
        }
        ReasonEntry entry = (ReasonEntry) other;
        if (!Checks.areEqual(this.reason, entry.reason) || !Checks.areEqual(this.detail, entry.detail)) {
            return false;
        }
        // Two entries are equal only if their timestamps match exactly, in addition to matching
        // reason and detail.
        return this.atMs == entry.atMs;
    }

    @Override
    public final int hashCode() {
        // The reason's hash times 31 is combined with the detail through HashUtil, and the
        // timestamp's Long.hashCode is then added. This keeps the hash consistent with equals,
        // which compares the same three fields.
        int det = HashUtil.hashCombine(this.reason.hashCode() * 31, 31, this.detail);
        return Long.hashCode(this.atMs) + det;
    }

    @Override
    public final String toString() {
        return "Entry(reason=" + this.reason + ", detail=" + this.detail + ", atMs=" + this.atMs + ")";
    }
}
