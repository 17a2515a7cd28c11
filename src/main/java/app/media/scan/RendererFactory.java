/*
 * Media3 RenderersFactory whose createRenderers builds a new renderer set on each call. The stream
 * audio renderer and, when FfmpegLibs.loaded is true, an FfmpegAudioRenderer both write to one
 * DefaultAudioSink created per call. The newest StreamAudioRenderer is published through the
 * volatile audioRenderer field. The video and audio renderers get the handler passed in, and the
 * text and metadata renderers use its looper.
 */
package app.media.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.image.BitmapFactoryImageDecoder;
import androidx.media3.exoplayer.image.ImageRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;

import java.util.ArrayList;

/**
 * Builds the renderer array in a fixed order: video, stream audio, optional FFmpeg audio, text,
 * four metadata, camera motion, image. Every index after stream audio shifts by one depending on whether
 * FFmpeg loaded.
 */
public final class RendererFactory implements RenderersFactory {
	public final Context context;
	/**
	 * Replaced on every createRenderers call with the StreamAudioRenderer just created.
	 */
	public volatile StreamAudioRenderer audioRenderer;

	public RendererFactory(Context context) {
		R2.g.e(context, "contexto");
		this.context = context;
	}

	@Override
	public final Renderer[] createRenderers(
        Handler handler,
        VideoRendererEventListener videoListener,
        AudioRendererEventListener audioListener,
        TextOutput textListener,
        MetadataOutput metadataListener
	) {
		ArrayList renderers = new ArrayList();

		Context videoRendererContext = this.context;
		// Decoder fallback lets the video renderer try another decoder if the first fails to
		// initialise; dropped frames are reported to videoListener at most every 50.
		MediaCodecVideoRenderer.Builder videoRendererBuilder = new MediaCodecVideoRenderer.Builder(videoRendererContext)
			.setAllowedJoiningTimeMs(5000L)
			.setEnableDecoderFallback(true)
			.setEventHandler(handler)
			.setEventListener(videoListener)
			.setMaxDroppedFramesToNotify(50);

        renderers.add(videoRendererBuilder.build());


		// This one audio sink is shared by the stream audio renderer and the FFmpeg audio
		// renderer.
		DefaultAudioSink audioSink = new DefaultAudioSink.Builder(this.context).build();

		Context audioContext = this.context;
		R2.g.e(audioContext, "context");
		Context rendererContext = audioContext;
		MediaCodecSelector codecSelector = MediaCodecSelector.DEFAULT;
		Handler eventHandler = handler;
		AudioRendererEventListener audioRendererListener = audioListener;
		DefaultAudioSink superAudioRenderer = audioSink;


		StreamAudioRenderer audioRenderer = new StreamAudioRenderer(
			rendererContext,
			codecSelector,
			eventHandler,
			audioRendererListener,
			superAudioRenderer);

		this.audioRenderer = audioRenderer;

		renderers.add(audioRenderer);


		// getValue runs the probe only on the first call and returns the cached result afterwards,
		// so later player builds do not repeat the check.
		boolean ffmpegAvailable = (Boolean) FfmpegLibs.loaded.getValue();
		if (ffmpegAvailable) {
            FfmpegAudioRenderer ffmpegAudio = new FfmpegAudioRenderer(
				handler,
				audioListener,
				audioSink);

			renderers.add(ffmpegAudio);
		}

		// TextRenderer delivers its output on the given looper, so text cues reach textListener on
		// the same thread as the handler's events.
		Looper textLooper = handler.getLooper();
		renderers.add(new TextRenderer(textListener, textLooper));


		Looper metadataLooper = handler.getLooper();

        int i = 0;
		// Four MetadataRenderers share one output and looper; they sit at indices 4 to 7 with
		// FFmpeg and 3 to 6 without it.
		while (i < 4) {
			MetadataRenderer metaDecoder = new MetadataRenderer(metadataListener, metadataLooper);
			renderers.add(metaDecoder);
            i++;
		}

		renderers.add(new CameraMotionRenderer());

		Context imageContext = this.context;

		BitmapFactoryImageDecoder.Factory fixedDecoder = new BitmapFactoryImageDecoder.Factory(imageContext);

		ImageRenderer imageRenderer = new ImageRenderer(fixedDecoder, null);
		renderers.add(imageRenderer);

		// Video is always index 0 and stream audio index 1; the array holds 10 renderers when
		// FFmpeg loaded and 9 otherwise, with camera motion and image last.
		return (Renderer[]) renderers.toArray(new Renderer[0]);
	}
}
