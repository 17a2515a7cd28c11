/*
 * Reinstalls the app's APK together with its baseline profile. prepareProfile copies the profile
 * entries out of the APK into a new .dm zip, then reinstall puts the APK beside that .dm under the
 * matching base name and hands both to Updater.install in one session. A failure from either step
 * can be wrapped with failure() as a Failure value.
 */
package install;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.compat.Updater;

import base.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import result.Failure;

/**
 * Reinstalling the app together with its compiled (ART) profile: the APK's baseline profile is
 * packed into a dex-metadata file (.dm) that is installed beside the APK, as
 * `adb install-multiple app.apk app.dm` does.
 */
public final class AppUtil {
    /** The last failure text, shown by the screen that asked for the reinstall. */
    public static volatile String lastMessage;

    /**
     * Static helpers only; no instances are made.
     */
    private AppUtil() {
    }

    /**
     * Builds dir/base.dm from the APK's assets/dexopt/baseline.prof(m). first: the .dm file, or null
     * when the APK carries no profile; second: a short description.
     */
    public static Pair prepareProfile(Context context, File apk, File dir) throws IOException {
        // try-with-resources closes the APK zip on every path, including the early return when
        // there is no profile.
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry prof = zip.getEntry("assets/dexopt/baseline.prof");
            ZipEntry profm = zip.getEntry("assets/dexopt/baseline.profm");
            // A .profm with no .prof still counts as no profile.
            if (prof == null) {
                return new Pair(null, "el apk no trae perfil");
            }
            dir.mkdirs();
            // Example: app-release.apk gives app-release.dm. A name without a .apk ending is kept
            // whole, so app.bin gives app.bin.dm.
            File dm = new File(dir, apk.getName().replaceFirst("\\.apk$", "") + ".dm");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dm))) {
                // Inside the .dm the entries always take the fixed names primary.prof and
                // primary.profm.
                copy(zip, prof, "primary.prof", out);
                if (profm != null) {
                    copy(zip, profm, "primary.profm", out);
                }
            }
            // The inner try closes the .dm before this description is built. getSize is -1 when
            // the zip does not record the size.
            return new Pair(dm, "perfil de " + prof.getSize() + " bytes");
        }
    }

    /**
     * Installs the APK again with its .dm profile. askUser false asks the system not to require a
     * confirmation (Android 12+), so the app comes back on its own.
     */
    public static Object reinstall(Context context, File apk, File profile, boolean askUser) throws IOException {
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // setRequireUserAction exists from API 31 on. Below that, or when askUser is true, the
        // installer's default confirmation applies.
        if (!askUser && Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The APK must share the .dm's base name in the same folder: for base.dm it becomes
        // base.apk.
        File base = new File(profile.getParentFile(), profile.getName().replaceFirst("\\.dm$", "") + ".apk");
        // When apk already is that file the copy is skipped; otherwise an existing file there is
        // overwritten.
        if (!base.equals(apk)) {
            java.nio.file.Files.copy(apk.toPath(), base.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Updater.install(context, params, base, profile);
        // Returns the APK file actually installed, which may be the copy.
        return base;
    }

    public static Object failure(Throwable e) {
        return new Failure(e);
    }

    /**
     * Streams one zip entry into out under a new name; closeEntry must run before the next
     * putNextEntry.
     */
    private static void copy(ZipFile zip, ZipEntry entry, String name, ZipOutputStream out) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = zip.getInputStream(entry)) {
            in.transferTo(out);
        }
        out.closeEntry();
    }
}
