/*
 * MediaCodec audio renderer that, after the base class prepares each input buffer, strips a
 * leading ADTS header from AAC data in place and counts each strip. Other formats pass through
 * untouched.
 */
package app.media.scan;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stream's audio renderer. An AAC frame that still starts with an ADTS header (7 bytes, 9
 * with CRC) would reach the decoder as garbage, so the header is cut off before the frame is
 * queued. correctedFrames counts the frames corrected this way ("aac corregidas" in the samples).
 */
public final class StreamAudioRenderer extends MediaCodecAudioRenderer {
    public final AtomicInteger correctedFrames = new AtomicInteger();

    public StreamAudioRenderer(Context context, MediaCodecSelector codecSelector, Handler eventHandler,
            AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(context, codecSelector, eventHandler, eventListener, audioSink);
    }

    @Override
    protected void onQueueInputBuffer(DecoderInputBuffer buffer) throws ExoPlaybackException {
        super.onQueueInputBuffer(buffer);
        Format format = getCodecInputFormat();
        ByteBuffer data = buffer.data;
        // Nothing is checked before a codec input format exists, for a non-AAC format, or when the
        // buffer has no data.
        if (format == null || !MimeTypes.AUDIO_AAC.equals(format.sampleMimeType) || data == null) return;
        int start = data.position();
        // ADTS sync word 0xFFF, then layer 00; the protection_absent bit tells the header length.
        if (data.remaining() > 9 && (data.get(start) & 0xFF) == 0xFF && (data.get(start + 1) & 0xF6) == 0xF0) {
            // protection_absent 0 means a CRC follows the header, hence 9 bytes.
            int headerLength = (data.get(start + 1) & 0x01) == 0 ? 9 : 7;
            data.position(start + headerLength);
            // compact moves the payload to index 0 and flip sets the limit to the payload's
            // length. For example, a 200-byte frame with a 7-byte header leaves 193 bytes.
            data.compact();
            data.flip();
            correctedFrames.incrementAndGet();
        }
    }
}
