/*
 * Paces AudioTrack playback by SystemClock.elapsedRealtime. The head position advances by the
 * sample rate for each elapsed millisecond, only while playing, and never past what was written.
 * Non-blocking writes are cut to the room left in the track's buffer. getPlaybackHeadPosition
 * keeps its count and last time across calls; play restarts the timing and flush zeroes the count.
 */
package com.cytavia.oxiplayfull;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The box's sound output, for @Config(shadows = SoundCard.class): it plays what it is given at its
 * sample rate while playing, on the app's clock, and a write takes only what fits in the track's
 * buffer. (Robolectric's AudioTrack takes any amount and counts it as played at once, so a loaded
 * file "plays" in an instant and PLAYING does not last.)
 */
@Implements(AudioTrack.class)
public class SoundCard extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /**
     * Played frames times 1000, so whole milliseconds times the sample rate add up without
     * rounding; the value is divided by 1000 when read.
     */
    private long playedFrameMs;
    /**
     * Time of the last position read or play call; the gap from it to now counts as playing time.
     */
    private long lastMs;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.elapsedRealtime();
        // For example, a 44 100 Hz track read 20 ms after the last call adds 882 000, which is 882
        // frames.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedFrameMs += (now - lastMs) * track.getSampleRate();
        lastMs = now;
        // Capped at the frames the parent shadow counts as written (times 1000), so playback never
        // runs ahead of the data.
        playedFrameMs = Math.min(playedFrameMs, super.getPlaybackHeadPosition() * 1000L);
        return (int) (playedFrameMs / 1000);
    }

    /** Of size bytes, what fits in the buffer beside the frames still to play. */
    private int room(int size, boolean blocking) {
        // Frames written but not yet played; calling getPlaybackHeadPosition here also advances
        // the played count.
        long queued = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
        long free = (track.getBufferSizeInFrames() - queued) * track.getFormat().getFrameSizeInBytes();
        // Blocking writes take everything. A non-blocking write takes at most the free bytes, or
        // zero when the buffer is full; for example, a 1 024-frame buffer with 1 000 frames queued
        // and 4-byte frames leaves 96 bytes.
        return blocking ? size : (int) Math.max(0, Math.min(size, free));
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offset, int size, int format, boolean blocking) {
        return super.native_write_byte(audioData, offset, room(size, blocking), format, blocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(audioData, position, room(size, blocking), format, blocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(Object audioData, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(audioData, position, room(size, blocking), format, blocking);
    }

    /** Time counts from the moment the track plays, not from before it. */
    @Implementation
    @Override
    protected void play() {
        super.play();
        lastMs = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrameMs = 0;
    }
}
