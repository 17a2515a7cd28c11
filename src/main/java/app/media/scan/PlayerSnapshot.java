/*
 * An immutable value object holding one reading of player status: state, play flag, stream
 * details, last error, position and buffer times, video size, recovery count, and USB backup track
 * details. Constructor arguments are stored without change. equals, hashCode and toString each
 * cover all fourteen fields in declaration order, so a field added to the class must be added to
 * all three.
 */
package app.media.scan;

import hash.HashUtil;

/** Ringkasan status player. */
public final class PlayerSnapshot {

    public final PlayerState state;

    public final boolean playing;
    public final String mode;
    public final String protocol;
    public final String lastErrorCode;
    public final long positionMs;
    public final long bufferedMs;
    public final String videoSize;
    public final int recoveryCount;

    public final boolean usbBackup;
    public final String url;
    public final int usbTrackIndex;
    public final int usbTrackCount;
    public final String usbTrackTitle;

    /**
     * Stores each argument as given, with no copying or range checks. Only state, lastErrorCode
     * and videoSize are passed to R2.g.e first. The strings mode, protocol, url and usbTrackTitle
     * are not.
     */
    public PlayerSnapshot(
            PlayerState state,
            boolean playing,
            String mode,
            String protocol,
            String lastErrorCode,
            long positionMs,
            long bufferedMs,
            String videoSize,
            int recoveryCount,
            boolean usbBackup,
            String url,
            int usbTrackIndex,
            int usbTrackCount,
            String usbTrackTitle) {
        R2.g.e(state, "state");
        R2.g.e(lastErrorCode, "lastErrorCode");
        R2.g.e(videoSize, "videoSize");
        this.state = state;
        this.playing = playing;
        this.mode = mode;
        this.protocol = protocol;
        this.lastErrorCode = lastErrorCode;
        this.positionMs = positionMs;
        this.bufferedMs = bufferedMs;
        this.videoSize = videoSize;
        this.recoveryCount = recoveryCount;
        this.usbBackup = usbBackup;
        this.url = url;
        this.usbTrackIndex = usbTrackIndex;
        this.usbTrackCount = usbTrackCount;
        this.usbTrackTitle = usbTrackTitle;
    }

    /**
     * Stops at the first field that differs. state is compared with ==, the primitive fields with
     * !=, and the six string fields go through R2.g.a.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof PlayerSnapshot)) {
            return false;
        }
        PlayerSnapshot other = (PlayerSnapshot) o;
        if (state != other.state) {
            return false;
        }
        if (playing != other.playing) {
            return false;
        }
        if (!R2.g.a(mode, other.mode)) {
            return false;
        }
        if (!R2.g.a(protocol, other.protocol)) {
            return false;
        }
        if (!R2.g.a(lastErrorCode, other.lastErrorCode)) {
            return false;
        }
        if (positionMs != other.positionMs) {
            return false;
        }
        if (bufferedMs != other.bufferedMs) {
            return false;
        }
        if (!R2.g.a(videoSize, other.videoSize)) {
            return false;
        }
        if (recoveryCount != other.recoveryCount) {
            return false;
        }
        if (usbBackup != other.usbBackup) {
            return false;
        }
        if (!R2.g.a(url, other.url)) {
            return false;
        }
        if (usbTrackIndex != other.usbTrackIndex) {
            return false;
        }
        if (usbTrackCount != other.usbTrackCount) {
            return false;
        }
        if (!R2.g.a(usbTrackTitle, other.usbTrackTitle)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31. Reordering them changes the
        // hash values but not equality, so keep this order in step with equals. A null field
        // hashes as 0.
        int result = state.hashCode() * 31;
        // Each boolean is folded inline as (Boolean.hashCode(b) + result) * 31, where true hashes
        // as 1231 and false as 1237. For example, a state hash of 2 and playing true give (1231 +
        // 62) * 31 = 40083 before mode is folded in.
        result = HashUtil.hashCombineNullable(HashUtil.hashCombineNullable(HashUtil.hashCombineNullable((Boolean.hashCode(playing) + result) * 31, 31, mode), 31, protocol), 31, lastErrorCode);
        result = HashUtil.hashCombineLong(positionMs, result, 31);
        result = HashUtil.hashCombineNullable(HashUtil.hashCombineLong(bufferedMs, result, 31), 31, videoSize);
        result = HashUtil.hashCombineInt(recoveryCount, result, 31);
        result = HashUtil.hashCombineNullable((Boolean.hashCode(usbBackup) + result) * 31, 31, url);
        result = HashUtil.hashCombineInt(usbTrackIndex, result, 31);
        result = HashUtil.hashCombineInt(usbTrackCount, result, 31);
        // The last field is added without a final multiply, so usbTrackTitle moves the result by
        // exactly its own hash.
        return java.util.Objects.hashCode(usbTrackTitle) + result;
    }

    @Override
    public final String toString() {
        // Output begins with "Snapshot(" rather than the class name and lists every field as
        // name=value. StringBuilder writes a null string field as "null".
        return new StringBuilder("Snapshot(state=").append(state).append(", playing=").append(playing).append(", mode=")
                .append(mode).append(", protocol=").append(protocol).append(", lastErrorCode=").append(lastErrorCode).append(", positionMs=")
                .append(positionMs).append(", bufferedMs=").append(bufferedMs).append(", videoSize=").append(videoSize)
                .append(", recoveryCount=").append(recoveryCount).append(", usbBackup=").append(usbBackup).append(", url=").append(url)
                .append(", usbTrackIndex=").append(usbTrackIndex).append(", usbTrackCount=").append(usbTrackCount).append(", usbTrackTitle=")
                .append(usbTrackTitle).append(")").toString();
    }
}
