/*
 * Collects absolute paths of audio and video files by walking several storage roots depth-first
 * and matching file extensions against a fixed set. scanPlayableFiles hands each root to scanRoot,
 * which skips a root that is null, missing or unreadable. walk then recurses into subdirectories,
 * and every call adds to one shared output list whose size caps the whole scan.
 */
package com.cytavia.oxiplayfull.offline;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflineScanner {
    /**
     * The cap counts across all roots, so once 200 paths are found, later roots add nothing.
     */
    private static final int MAX_RESULTS = 200;
    /**
     * The root is depth 0, so directories down to five levels below it are listed, and a sixth
     * level returns at once.
     */
    private static final int MAX_DEPTH = 5;
    private static final Set<String> ALLOWED_EXT = new HashSet<>(Arrays.asList(
            ".mp3", ".aac", ".m4a", ".wav", ".ogg",
            ".mp4", ".ts", ".mkv", ".webm", ".avi"
    ));

    private final Context context;

    public OfflineScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * An exception stops the scan, but the paths gathered so far are still returned. Nothing
     * removes duplicates, so a file reachable through two roots can appear twice.
     */
    public List<String> scanPlayableFiles() {
        List<String> out = new ArrayList<>();
        try {
            scanRoot(context.getExternalFilesDir(null), out);
            scanRoot(new File("/storage"), out);
            scanRoot(new File("/sdcard"), out);
            scanRoot(new File("/mnt/media_rw"), out);
        } catch (Exception ignored) {
        }
        return out;
    }

    private void scanRoot(File root, List<String> out) {
        if (root == null || !root.exists() || !root.canRead()) return;
        walk(root, out, 0);
    }

    private void walk(File dir, List<String> out, int depth) {
        if (depth > MAX_DEPTH || out.size() >= MAX_RESULTS) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (out.size() >= MAX_RESULTS) return;
            if (f == null || !f.canRead()) continue;
            if (f.isDirectory()) {
                walk(f, out, depth + 1);
                continue;
            }
            // The extension is taken from the last dot after lowercasing, so "Clip.MP4" yields
            // ".mp4", while a name without a dot yields "" and never matches.
            String n = f.getName().toLowerCase();
            int dot = n.lastIndexOf('.');
            String ext = dot >= 0 ? n.substring(dot) : "";
            if (ALLOWED_EXT.contains(ext)) out.add(f.getAbsolutePath());
        }
    }
}
