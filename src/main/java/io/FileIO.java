/*
 * File helpers: read a whole file as UTF-8 text, overwrite a file with UTF-8 text, and close a
 * resource without losing an earlier failure.
 */
package io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

/** kotlin.io: closeFinally (CloseableKt), readText and writeText (FilesKt, UTF-8). */
public final class FileIO {

    /**
     * With a non-null cause, a failure on close is added to cause as suppressed instead of
     * replacing it; with null, close simply runs.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static String readText(File file) throws IOException {
        return FilesKt.readText(file, StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        // FileOutputStream truncates existing content, so the file afterwards holds exactly text.
        // The stream closes even if the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
