package O;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Kotlin stdlib pieces: G0 = until (RangesKt), J0 = writeTextImpl (FilesKt), s0 = readLines(File), t0 = readText(File) (UTF-8), z = closeFinally (CloseableKt). */
public final class a_2 {

    public static U2.a_2 G0(int from, int to) {
        // An empty range when no int lies below `to`.
        return to <= Integer.MIN_VALUE ? new U2.a_2(1, 0, 1) : new U2.a_2(from, to - 1, 1);
    }

    public static void J0(OutputStream out, String text, Charset charset) throws IOException {
        out.write(text.getBytes(charset));
    }

    public static List<String> s0(File file) throws IOException {
        ArrayList<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        }
        return result;
    }

    public static String t0(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    /** Closes after a use block; a close failure is added to the block's own failure when there is one. */
    public static void z(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            cause.addSuppressed(closeException);
        }
    }
}
