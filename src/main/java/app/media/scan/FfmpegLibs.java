/*
 * Shared FFmpeg state: native library names, a lazy FfmpegProbe(2) result read elsewhere as a
 * Boolean, and loadedVersion.
 */
package app.media.scan;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class FfmpegLibs {
	public static final String[] NATIVE_LIBS  =
	 new String[] { "avutil", "swresample", "avcodec", "ffmpegJNI" };
	public static final Lazy loaded  =
	 LazyKt.lazy(
	 new FfmpegProbe(2));
	public static volatile String loadedVersion;
}
