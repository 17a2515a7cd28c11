package app.media.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;

import h0.L_2;
import h0.w_2;

import app.utils.H_2;
import app.utils.I_2;
import app.utils.O_2;
import app.utils.S_2;
import app.utils.T_2;
import app.utils.c_2;

import java.util.ArrayList;

/**
 * Builds the renderer array in a fixed order: video, stream audio, optional FFmpeg audio, text,
 * four metadata, D0.b, image. Every index after stream audio shifts by one depending on whether
 * FFmpeg loaded.
 */
public final class RendererFactory {
	public final Context context;
    public final o1.g audioSinkProvider;
	/**
	 * Replaced on every buildRenderers call with the StreamAudioRenderer just created.
	 */
	public volatile StreamAudioRenderer videoRenderer;

	public RendererFactory(Context context, W2.j_2 audioSink, C0.b adaptiveAudio) {
		R2.g.e(context, "contexto");
		this.context = context;
		androidx.emoji2.text.l_2 libFlacProvider = new androidx.emoji2.text.l_2(context, 2);
		this.audioSinkProvider = new o1.g(
			libFlacProvider, audioSink, adaptiveAudio, 20
		);
	}

	public final h0.a_2[] buildRenderers(
        Handler handler,
        w_2 videoListener,
        w_2 audioListener,
        w_2 textListener,
        w_2 metadataListener
	) {
		ArrayList renderers = new ArrayList();

		Context videoRendererContext = this.context;
		C0.k_2 videoRendererBuilder = new C0.k_2(videoRendererContext);
		videoRendererBuilder.c = this.audioSinkProvider;
		videoRendererBuilder.d = 5000L;
		videoRendererBuilder.e = true;
		videoRendererBuilder.f = handler;
		videoRendererBuilder.g = videoListener;
		videoRendererBuilder.h = 50;

		{
			// A builder is finished only once: b must still be false here and is set true
			// afterwards.
			O.a_2.w(!videoRendererBuilder.b);
			boolean omitted = false;
			Handler eventHandler = videoRendererBuilder.f;
			// omitted is true only when handler and listener are both set or both null. Any mix
			// fails the same check as the build-once flag.
			if (eventHandler == null && videoRendererBuilder.g == null
				|| eventHandler != null && videoRendererBuilder.g != null) {
				omitted = true;
			}
			O.a_2.w(omitted);
			videoRendererBuilder.b = true;
		}

        renderers.add(new C0.n_2(videoRendererBuilder));


		O_2 renderersFactoryBuilder = new O_2(this.context);
		O.a_2.w(!renderersFactoryBuilder.d);
		renderersFactoryBuilder.d = true;
		if (renderersFactoryBuilder.c == null) {
			renderersFactoryBuilder.c = new o1.g(new a0.n_2[0]);
		}
		if (renderersFactoryBuilder.f == null) {
			if (renderersFactoryBuilder.g == null) {
				renderersFactoryBuilder.g = new L_2(this.context);
			}
			if (renderersFactoryBuilder.e == null) {
				renderersFactoryBuilder.e = T_2.a;
			}
			H_2 rendererCapabilitiesBuilder = new H_2(this.context);

			c_2 playbackLooper = this.context != null ? null : renderersFactoryBuilder.b;
			Context capabilitiesContext = rendererCapabilitiesBuilder.a;
			if (capabilitiesContext == null) {
				rendererCapabilitiesBuilder.d = playbackLooper;
			}
			rendererCapabilitiesBuilder.b = renderersFactoryBuilder.g;
			rendererCapabilitiesBuilder.c = renderersFactoryBuilder.e;
			if (rendererCapabilitiesBuilder.b == null) {
				rendererCapabilitiesBuilder.b = new L_2(rendererCapabilitiesBuilder.a);
			}
			renderersFactoryBuilder.f = new I_2(rendererCapabilitiesBuilder);
		} else {
			// When f is preset, g and e must both be unset.
			O.a_2.w(renderersFactoryBuilder.g == null);
			O.a_2.w(renderersFactoryBuilder.e == null);
		}

		// This one S_2 instance is shared by the stream audio renderer and the FFmpeg audio
		// renderer.
		S_2 audioSink = new S_2(renderersFactoryBuilder);

		Context audioContext = this.context;
		R2.g.e(audioContext, "context");
		Context rendererContext = audioContext;
		o1.g codecSelector = this.audioSinkProvider;
		Handler eventHandler = handler;
		w_2 audioRendererListener = audioListener;
		S_2 superAudioRenderer = audioSink;


		StreamAudioRenderer geckoRenderer = new StreamAudioRenderer(
			rendererContext,
			codecSelector,
			eventHandler,
			audioRendererListener,
			superAudioRenderer);

		this.videoRenderer = geckoRenderer;
        StreamAudioRenderer addedRenderer = geckoRenderer;

		renderers.add(addedRenderer);


		// The loader result is unboxed; a null result would throw NullPointerException here.
		boolean ffmpegAvailable = (Boolean) FfmpegLibs.loader.a();
		if (ffmpegAvailable) {
            FfmpegAudioRenderer ffmpegAudio = new FfmpegAudioRenderer(
				handler,
				audioListener,
				audioSink);

			renderers.add(ffmpegAudio);
		}

		// handler must be non-null here, because its looper drives the text and metadata
		// renderers.
		Looper textLooper = handler.getLooper();
		renderers.add(new x0.e_2(textListener, textLooper));


		Looper metadataLooper = handler.getLooper();

        int i = 0;
		// Adds four metadata renderers, all sharing one listener and looper.
		while (i < 4) {
			r0.b metaDecoder = new r0.b(metadataListener, metadataLooper);
			renderers.add(metaDecoder);
            i++;
		}

		renderers.add(new D0.b());

		Context imageContext = this.context;

		androidx.emoji2.text.l_2 fixedDecoder = new androidx.emoji2.text.l_2(imageContext, 1);

		p0.g imageRenderer = new p0.g(fixedDecoder);
		renderers.add(imageRenderer);

		return (h0.a_2[]) renderers.toArray(new h0.a_2[0]);
	}
}
