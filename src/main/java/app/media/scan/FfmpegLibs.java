package app.media.scan;

public abstract class FfmpegLibs {
	public static final String[] NATIVE_LIBS  =
	 new String[] { "avutil", "swresample", "avcodec", "ffmpegJNI" };
	public static final E2.g loader  =
	 new E2.g(
	 new o2.a_2(2));
	/**
	 * Volatile, so a value written on one thread is seen by readers on others.
	 */
	public static volatile String loadedVersion;
}
