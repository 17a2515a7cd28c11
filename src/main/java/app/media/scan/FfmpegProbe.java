/*
 * Function0 whose kind 2 probes the FFmpeg native decoder libraries and returns a boxed Boolean.
 * When loading fails, it records a short reason in FfmpegLibs.loadedVersion.
 */
package app.media.scan;

import androidx.media3.decoder.ffmpeg.FfmpegLibrary;

import kotlin.jvm.functions.Function0;

/**
 * R8-merged Function0 (given to the FfmpegLibs.loaded lazy); the kind selects the value.
 */
public final class FfmpegProbe implements Function0 {
    public final int kind;

    public FfmpegProbe(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 2: {
                // FFmpeg probe behind FfmpegLibs.loaded: names the native libraries, then loads
                // them once. Why it failed goes to FfmpegLibs.loadedVersion (at most 120 characters).
                boolean loaded;
                try {
                    // The library names must be set before isAvailable, which loads the libraries.
                    FfmpegLibrary.setLibraries(FfmpegLibs.NATIVE_LIBS);
                    loaded = FfmpegLibrary.isAvailable();
                } catch (Throwable th) {
                    // Example: an UnsatisfiedLinkError with no message gives
                    // "UnsatisfiedLinkError: ". Longer texts are cut to 120 characters.
                    String text = th.getClass().getSimpleName() + ": " + (th.getMessage() != null ? th.getMessage() : "");
                    FfmpegLibs.loadedVersion = text.length() > 120 ? text.substring(0, 120) : text;
                    loaded = false;
                }
                // Covers a plain false from isAvailable with no exception. A reason already stored
                // is kept.
                if (!loaded && FfmpegLibs.loadedVersion == null) {
                    FfmpegLibs.loadedVersion = "no carg\u00f3 libffmpegJNI";
                }
                return loaded;
            }
            default:
                // Any other kind is a programming error and throws.
                throw new IllegalStateException("FfmpegProbe kind " + this.kind);
        }
    }
}
