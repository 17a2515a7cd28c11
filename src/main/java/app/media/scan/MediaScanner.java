/*
 * Builds the playback list of audio tracks on the device. It queries MediaStore once per external
 * volume and turns each row into a MediaItem with a content URI and a title. Tracks from removable
 * media are placed ahead of tracks from internal storage. When no removable track is found, it
 * walks the storage roots on disk to a limited depth and adds file URIs instead. The remaining
 * helpers test file extensions and removable-looking paths, derive titles from file names, list
 * the readable storage roots and choose a writable music folder.
 */
package app.media.scan;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.cytavia.oxiplayfull.service.PlaybackService;

import lists.CollectionUtils;
import lists.IterableUtils;
import io.FileIO;
import checks.Checks;
import text.StringSearch;
import text.StringUtils;
import kotlin.collections.SetsKt;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class MediaScanner {
    /**
     * Suffixes are compared against the lowercased name with endsWith, so they must stay lowercase
     * and include the leading dot.
     */
    public static final List AUDIO_EXTENSIONS = CollectionUtils.listOf(new String[]{".mp3", ".aac", ".m4a", ".wav", ".flac", ".ogg", ".opus", ".wma"});
    /**
     * Fixed mount points added after the volumes that StorageManager reports; callers use one only
     * if it exists and is readable.
     */
    public static final List STORAGE_ROOTS = CollectionUtils.listOf(new String[]{"/storage", "/mnt/media_rw", "/mnt/usb", "/mnt/usbhost", "/udisk"});

    /**
     * Returns true when the name ends with any listed extension, ignoring case; for example
     * "Track.FLAC" becomes "track.flac" and matches ".flac", while a bare "mp3" matches nothing.
     */
    public static boolean isAudioFile(String str) {
        // A fixed locale keeps lowercasing independent of the device language, which could
        // otherwise change letters such as 'I'.
        Locale locale = Locale.US;
        Checks.checkNotNullValue(locale, "US");
        String lowerCase = str.toLowerCase(locale);
        Checks.checkNotNullValue(lowerCase, "toLowerCase(...)");
        Iterable iterable = AUDIO_EXTENSIONS;
        boolean matches = false;
        if ((iterable instanceof Collection) && ((Collection) iterable).isEmpty()) {
            return false;
        }
        Iterator it = iterable.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String suffix = (String) it.next();
            Checks.checkNotNullArgument(suffix, "suffix");
            if (lowerCase.endsWith(suffix)) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * Checks prefixes on the lowercased path: "/storage/emulated/0/a.mp3" is internal, while any
     * other "/storage/<name>/" path is removable; "/storage" alone fails the trailing-slash test,
     * and "/mnt/usb" also covers "/mnt/usbhost".
     */
    public static boolean isRemovableStoragePath(String str) {
        Locale locale = Locale.US;
        Checks.checkNotNullValue(locale, "US");
        String lowerCase = str.toLowerCase(locale);
        Checks.checkNotNullValue(lowerCase, "toLowerCase(...)");
        return (StringUtils.startsWith(lowerCase, "/storage/", false) && !StringUtils.startsWith(lowerCase, "/storage/emulated", false)) || StringUtils.startsWith(lowerCase, "/mnt/media_rw", false) || StringUtils.startsWith(lowerCase, "/mnt/usb", false) || StringUtils.startsWith(lowerCase, "/udisk", false);
    }

    /**
     * Returns the first root, in getStorageRoots order, that yields a writable place: its "Music"
     * subfolder, created if absent, or else the root itself; if no root qualifies, the public
     * Music directory is used.
     */
    public static File getMusicDirectory(Context service) {
        for (File file : (ArrayList<File>) getStorageRoots(service)) {
            // The bare "/storage" root only holds the volume folders, so it is never offered as a
            // target.
            if (!Checks.areEqual(file.getAbsolutePath(), "/storage")) {
                File musicDir = new File(file, "Music");
                if ((musicDir.isDirectory() || musicDir.mkdirs()) && musicDir.canWrite()) {
                    return musicDir;
                }
                if (file.canWrite()) {
                    return file;
                }
            }
        }
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        externalStoragePublicDirectory.mkdirs();
        return externalStoragePublicDirectory;
    }

    /**
     * Example: "/x/Music/my_song.mp3" gives "my_song.mp3", then "my_song", then "my song". A name
     * such as ".hidden" has its dot at index 0 and keeps it. "___.mp3" trims to empty, so the full
     * file name is returned.
     */
    public static String titleFromFileName(String str) {
        String fileName = StringSearch.substringAfterLast(str, '/');
        int dotIndex = StringSearch.lastIndexOf(fileName, '.');
        String substring = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String title = StringSearch.trim(StringUtils.replace(substring, '_', ' ')).toString();
        return title.length() == 0 ? fileName : title;
    }

    /**
     * Collects removable or non-primary volumes (API 30+) followed by the fixed roots. It keeps
     * those that exist and can be read, then drops repeated absolute paths, keeping the first
     * occurrence. A StorageManager failure is swallowed so the fixed roots are still returned.
     */
    public static ArrayList getStorageRoots(Context service) {
        ArrayList candidates = new ArrayList();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                for (StorageVolume storageVolume : service.getSystemService(StorageManager.class).getStorageVolumes()) {
                    // Excludes only the volume that is both primary and non-removable, which is
                    // the built-in storage.
                    if (storageVolume.isRemovable() || !storageVolume.isPrimary()) {
                        File directory = storageVolume.getDirectory();
                        if (directory != null) {
                            candidates.add(directory);
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
        Iterator it = STORAGE_ROOTS.iterator();
        while (it.hasNext()) {
            candidates.add(new File((String) it.next()));
        }
        ArrayList readable = new ArrayList();
        Iterator candidateIterator = candidates.iterator();
        while (candidateIterator.hasNext()) {
            Object next = candidateIterator.next();
            File file = (File) next;
            if (file.exists() && file.canRead()) {
                readable.add(next);
            }
        }
        HashSet seenPaths = new HashSet();
        ArrayList unique = new ArrayList();
        Iterator readableIterator = readable.iterator();
        while (readableIterator.hasNext()) {
            Object next = readableIterator.next();
            if (seenPaths.add(((File) next).getAbsolutePath())) {
                unique.add(next);
            }
        }
        return unique;
    }

    /**
     * Returns removable-media tracks first and internal tracks second. Within each group, items
     * follow volume order and then the title order of each query. A volume that throws an
     * Exception is logged and skipped, and any rows it already added are kept.
     */
    public static List<MediaItem> loadMediaItems(Context context) {
        Checks.checkNotNullArgument(context, "context");
        // Shared across all volumes, so a file indexed under two volume names yields a single
        // item, taken from the first volume.
        AbstractCollection seenKeys = new LinkedHashSet();
        ArrayList removableItems = new ArrayList();
        ArrayList internalItems = new ArrayList();
        Set<String> volumeNames;
        try {
            // Before API 29 there is no per-volume query, so the single "external" volume name is
            // used; a failure on newer APIs falls back to it too.
            if (Build.VERSION.SDK_INT >= 29) {
                volumeNames = MediaStore.getExternalVolumeNames(context);
                Checks.checkNotNullValue(volumeNames, "getExternalVolumeNames(...)");
            } else {
                volumeNames = SetsKt.setOf("external");
            }
        } catch (Exception unused) {
            volumeNames = SetsKt.setOf("external");
        }
        Log.d("SCANTRACE", "SCAN_VOLUMES=" + IterableUtils.joinToString(volumeNames, ",", null, null, null, 62));
        for (String str : volumeNames) {
            // Counts the items added from this volume and is logged even after an error, so it
            // shows how far the scan got.
            int count = 0;
            try {
                Uri contentUri = Build.VERSION.SDK_INT >= 29 ? MediaStore.Audio.Media.getContentUri(str) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {"_id", "_data", "title", "_display_name"};
                // Sorting by title in the query is what orders each group, because items are
                // appended in cursor order.
                Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, "title ASC");
                if (cursor != null) {
                    try {
                        // Only _id is required; the other columns may be missing, and their index
                        // of -1 yields an empty string below.
                        int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
                        int columnIndex = cursor.getColumnIndex("_data");
                        int columnIndex2 = cursor.getColumnIndex("title");
                        int columnIndex3 = cursor.getColumnIndex("_display_name");
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(columnIndexOrThrow);
                            String string = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            // An empty path switches the dedup key to "volume:id", so rows without
                            // a path are still distinct per volume.
                            if (string == null) {
                                string = "";
                            }
                            // Skips entries already seen on another volume
                            if (!(string.length() > 0 ? seenKeys.add(string) : seenKeys.add(str + ":" + id))) {
                                continue;
                            } else {
                                String string2 = columnIndex2 >= 0 ? cursor.getString(columnIndex2) : null;
                                if (string2 == null) {
                                    string2 = "";
                                }
                                String string3 = columnIndex3 >= 0 ? cursor.getString(columnIndex3) : null;
                                if (string3 == null) {
                                    string3 = "";
                                }
                                // Blank or "<unknown>" titles fall back to the file name, taken
                                // from the path when there is one and otherwise from the display
                                // name; for example the path "/storage/X/a_b.ogg" gives "a b".
                                if (StringSearch.isBlank(string2) || string2.equals("<unknown>")) {
                                    string2 = null;
                                }
                                if (string2 == null) {
                                    if (string.length() > 0) {
                                        string3 = string;
                                    }
                                    string2 = titleFromFileName(string3);
                                }
                                Uri uriWithAppendedId = ContentUris.withAppendedId(contentUri, id);
                                Checks.checkNotNullValue(uriWithAppendedId, "withAppendedId(...)");
                                MediaItem item = new MediaItem.Builder().setUri(uriWithAppendedId)
                                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(string2).build()).build();
                                // Internal storage goes to the second list; removable media comes first
                                if ((Checks.areEqual(str, "external_primary") || Checks.areEqual(str, "external")) && !isRemovableStoragePath(string)) {
                                    internalItems.add(item);
                                } else {
                                    removableItems.add(item);
                                }
                                count++;
                            }
                        }
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } catch (Throwable rethrown) {
                            FileIO.closeFinally(cursor, error);
                            throw rethrown;
                        }
                    }
                    // Closes the cursor on the normal path; the catch above handles the failure
                    // path.
                    FileIO.closeFinally(cursor, null);
                }

            } catch (Exception e) {
                Log.d("SCANTRACE", "SCAN_VOL_ERR " + str + " -> " + e.getClass().getSimpleName());
            }
            Log.d("SCANTRACE", "SCAN_VOL " + str + " -> " + count);

        }
        // Nothing found on removable media: walk the storage roots directly
        if (removableItems.isEmpty()) {
            // Roots can overlap, for example "/storage" contains the volume folders and "/mnt/usb"
            // may mirror "/mnt/usbhost", so found paths are deduplicated across the whole walk.
            LinkedHashSet seenPaths = new LinkedHashSet();
            ArrayList foundPaths = new ArrayList();
            ArrayList roots = new ArrayList();
            try {
                // Picks the same volumes as getStorageRoots, but repeated roots are not removed
                // here; seenPaths stops them from producing duplicate tracks.
                if (Build.VERSION.SDK_INT >= 30) {
                    for (StorageVolume storageVolume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                        if (storageVolume.isRemovable() || !storageVolume.isPrimary()) {
                            File directory = storageVolume.getDirectory();
                            if (directory != null) {
                                roots.add(directory);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("SCANTRACE", "SM_ERR " + e.getClass().getSimpleName());
            }

            Iterator it = STORAGE_ROOTS.iterator();
            while (it.hasNext()) {
                roots.add(new File((String) it.next()));
            }

            Iterator rootIterator = roots.iterator();
            Checks.checkNotNullValue(rootIterator, "iterator(...)");
            while (rootIterator.hasNext()) {
                Object next = rootIterator.next();
                Checks.checkNotNullValue(next, "next(...)");
                File file = (File) next;
                // Unreadable or missing roots are logged and skipped rather than walked.
                boolean readable = file.exists() && file.canRead();
                Log.d("SCANTRACE", "DIRECT_ROOT " + file.getAbsolutePath() + " exists=" + file.exists() + " read=" + readable);
                if (readable) {
                    collectAudioFiles(file, foundPaths, seenPaths, 0);
                }
            }
            Log.d("SCANTRACE", "DIRECT_FOUND " + foundPaths.size());
            Iterator pathIterator = foundPaths.iterator();
            Checks.checkNotNullValue(pathIterator, "iterator(...)");
            while (pathIterator.hasNext()) {
                Object next = pathIterator.next();
                Checks.checkNotNullValue(next, "next(...)");
                String path = (String) next;
                // Fallback items use file URIs and titles from the file name, because these files
                // have no MediaStore id.
                Uri uriFromFile = Uri.fromFile(new File(path));
                removableItems.add(new MediaItem.Builder().setUri(uriFromFile)
                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(titleFromFileName(path)).build()).build());
            }
        }
        // The result is sized exactly and filled removable first, matching the order used when the
        // fallback has run.
        int size = removableItems.size();
        ArrayList result = new ArrayList(internalItems.size() + size);
        result.addAll(removableItems);
        result.addAll(internalItems);

        return result;
    }

    /**
     * Depth starts at 0 for a root, and recursion stops once it passes 6. A null listFiles result,
     * for an unreadable folder or a plain file, ends that branch. Paths are appended in listFiles
     * order.
     */
    public static void collectAudioFiles(File file, ArrayList paths, LinkedHashSet seenPaths, int depth) {
        if (depth <= 6) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    String absolutePath = child.getAbsolutePath();
                    Checks.checkNotNullValue(absolutePath, "getAbsolutePath(...)");
                    // Subtrees under "/storage/emulated" are skipped, so walking "/storage" does
                    // not rescan internal storage that MediaStore already covered.
                    if (!StringUtils.startsWith(absolutePath, "/storage/emulated", false)) {
                        collectAudioFiles(child, paths, seenPaths, depth + 1);
                    }
                } else {
                    String name = child.getName();
                    Checks.checkNotNullValue(name, "getName(...)");
                    // The short-circuit means seenPaths only records audio files, and a path
                    // already found through another root is not added again.
                    if (isAudioFile(name) && seenPaths.add(child.getAbsolutePath())) {
                        String childPath = child.getAbsolutePath();
                        Checks.checkNotNullValue(childPath, "getAbsolutePath(...)");
                        paths.add(childPath);
                    }
                }
            }
        }
    }
}
