/*
 * Wraps another q0.l_2 and forwards every call to it except H, which returns false on its own,
 * while throttling A. f records the highest presentation time queued with a non-empty buffer and
 * flag bit 2 clear. h records the presentation time and elapsedRealtime of each returned output
 * buffer without flag bit 4. A compares the two and returns -1 instead of asking the delegate
 * while input runs too far ahead. a and flush clear all three timestamps first, which turns the
 * throttle off until both an input and an output have been seen again.
 */
package app.media.scan;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import c0.M_2;

import e.K_2;

import app.utils.w_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class GuardedCodec implements q0.l_2 {
    public final q0.l_2 delegate;
    /**
     * Microseconds, and it only ever rises between resets; Long.MIN_VALUE means nothing has been
     * queued since construction, a or flush.
     */
    public volatile long lastQueuedUs = Long.MIN_VALUE;
    public volatile long lastOutputUs = Long.MIN_VALUE;
    /**
     * elapsedRealtime milliseconds of the last recorded output, 0 after a reset; A ignores it then
     * because lastOutputUs is also Long.MIN_VALUE.
     */
    public volatile long lastOutputRealtimeMs = 0L;
    /**
     * Counts each refusal by A.
     */
    public final AtomicLong droppedFrames = new AtomicLong();

    public GuardedCodec(q0.l_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int A() {
        // Each volatile field is read once into a local, so the checks below use one value per
        // field.
        long elapsed = SystemClock.elapsedRealtime();
        long queued = this.lastQueuedUs;
        long output = this.lastOutputUs;
        long outputAge = elapsed - this.lastOutputRealtimeMs;
        // Hold back new input while queued input runs more than a second ahead of recent output.
        if (queued != Long.MIN_VALUE && output != Long.MIN_VALUE && outputAge <= 250L && queued - output > 1_000_000L) {
            // Example: queued 5,200,000 and output 4,100,000 seen 100 ms ago give a 1,100,000 µs
            // lead, so -1 is returned; once the last output is older than 250 ms the guard lifts
            // and the delegate is asked even with that lead.
            this.droppedFrames.incrementAndGet();
            return -1;
        }
        return this.delegate.A();
    }

    @Override
    public final void B(int value) {
        this.delegate.B(value);
    }

    @Override
    public final void C(ArrayList arrayList) {
        this.delegate.C(arrayList);
    }

    @Override
    public final void D(C0.m_2 listener, Handler handler) {
        R2.g.e(listener, "listener");
        this.delegate.D(listener, handler);
    }

    @Override
    public final boolean H(K_2 value) {
        return false;
    }

    @Override
    public final MediaFormat K() {
        MediaFormat outputFormat = this.delegate.K();
        R2.g.d(outputFormat, "getOutputFormat(...)");
        return outputFormat;
    }

    @Override
    public final void M(ArrayList arrayList) {
        this.delegate.M(arrayList);
    }

    @Override
    public final void a() {
        this.lastQueuedUs = Long.MIN_VALUE;
        this.lastOutputUs = Long.MIN_VALUE;
        this.lastOutputRealtimeMs = 0L;
        this.delegate.a();
    }

    @Override
    public final void c(int index, g0.b info, long presentationTimeUs, int flags) {
        R2.g.e(info, "p2");
        this.delegate.c(index, info, presentationTimeUs, flags);
    }

    @Override
    public final void e(Bundle bundle) {
        this.delegate.e(bundle);
    }

    @Override
    public final void f(int index, int size, long presentationTimeUs, int flags) {
        // Only forward progress counts: empty buffers, buffers with flag bit 2 and earlier
        // timestamps leave lastQueuedUs unchanged.
        if (size > 0 && (flags & 2) == 0 && presentationTimeUs > this.lastQueuedUs) {
            this.lastQueuedUs = presentationTimeUs;
        }
        this.delegate.f(index, size, presentationTimeUs, flags);
    }

    @Override
    public final void flush() {
        this.lastQueuedUs = Long.MIN_VALUE;
        this.lastOutputUs = Long.MIN_VALUE;
        this.lastOutputRealtimeMs = 0L;
        this.delegate.flush();
    }

    @Override
    public final int h(MediaCodec.BufferInfo bufferInfo) {
        R2.g.e(bufferInfo, "bufferInfo");
        int index = this.delegate.h(bufferInfo);
        // A negative index or flag bit 4 leaves both output timestamps as they were.
        if (index >= 0 && (bufferInfo.flags & 4) == 0) {
            this.lastOutputUs = bufferInfo.presentationTimeUs;
            this.lastOutputRealtimeMs = SystemClock.elapsedRealtime();
        }
        return index;
    }

    @Override
    public final void j(long timestamp, int index) {
        this.delegate.j(timestamp, index);
    }

    @Override
    public final void k() {
        this.delegate.k();
    }

    @Override
    public final ByteBuffer l(int index) {
        return this.delegate.l(index);
    }

    @Override
    public final void m(Surface surface) {
        this.delegate.m(surface);
    }

    @Override
    public final void o(int value) {
        this.delegate.o(value);
    }

    @Override
    public final void q(M_2 value) throws w_2 {
        this.delegate.q(value);
    }

    @Override
    public final boolean s() {
        return this.delegate.s();
    }

    @Override
    public final ByteBuffer u(int index) {
        return this.delegate.u(index);
    }
}
