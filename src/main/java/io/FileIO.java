package io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** kotlin.io: closeFinally (CloseableKt), readText and writeText (FilesKt, UTF-8). */
public final class FileIO {

    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        O.a_2.z(closeable, cause);
    }

    public static String readText(File file) throws IOException {
        return O.a_2.t0(file);
    }

    public static void writeText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
