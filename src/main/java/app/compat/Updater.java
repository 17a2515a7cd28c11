/*
 * Drives an app self-update in blocking steps. installRelease reports each step to the panel and
 * posts it to the listener, download streams the release's APK into the cache and verify checks
 * it, and install writes it into a PackageInstaller session and commits it. Any failure is thrown
 * to the caller and stops the sequence at that step. Installing finishes asynchronously, through a
 * receiver that takes the installer's status.
 */
package app.compat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.cytavia.oxiplayfull.api.model.UpdateVersionItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import panel.api.PanelApiClient;

import queue.UpdateListener;

import retrofit2.Response;

/**
 * App update from a panel release: report a step, download the APK, check it against the release,
 * install it. Each is a plain blocking method; call them off the main thread.
 */
public final class Updater {

    private Updater() {
    }

    /** Reports one update step (status) to the panel (v2/update/report). */
    public static void report(Context context, String deviceId, String status, UpdateVersionItem item,
            int currentVersionCode, String error) throws IOException {
        // These are the form fields for the report. version_code, release_id and error are sent
        // only when present, so a report without a release still carries the device, the status
        // and the current version.
        Map<String, String> fields = new HashMap<>();
        fields.put("device_id", deviceId);
        fields.put("status", status);
        fields.put("current_version_code", String.valueOf(currentVersionCode));
        if (item != null && item.getVersionCode() != null) {
            fields.put("version_code", String.valueOf(item.getVersionCode()));
        }
        if (item != null && item.getReleaseId() != null) {
            fields.put("release_id", String.valueOf(item.getReleaseId()));
        }
        if (error != null) {
            fields.put("error", error);
        }
        // execute() blocks until the panel answers. The response is not read, so only a network
        // failure raises IOException.
        PanelApiClient.INSTANCE.getApi(context).reportUpdate(fields).execute();
    }

    /**
     * One release from start to end, as the tech dialog's check and the updates screen run it: each
     * step reported to the panel and shown through the listener, the APK downloaded, checked, installed.
     */
    public static void installRelease(Context context, String deviceId, UpdateVersionItem item, int currentVersionCode,
            Handler handler, UpdateListener listener) throws IOException, NoSuchAlgorithmException {
        handler.post(new ItemStep(listener, item, 0));
        report(context, deviceId, "downloading", item, currentVersionCode, null);
        // download throws before the installing report on any HTTP, size or hash failure, so in
        // that case the panel has seen only downloading.
        File file = download(context, item, new ProgressRelay(handler, 0, listener));
        report(context, deviceId, "installing", item, currentVersionCode, null);
        install(context, file);
        // Posted once commit has returned. Commit hands the APK to the installer but does not wait
        // for the installation itself.
        handler.post(new ItemStep(listener, item, 1));
    }

    /** Downloads the release's APK into the cache folder and checks it (see {@link #verify}). */
    public static File download(Context context, UpdateVersionItem item, ProgressRelay progress)
            throws IOException, NoSuchAlgorithmException {
        Response<ResponseBody> response = PanelApiClient.INSTANCE.getApi(context).downloadApk(item.getApkUrl()).execute();
        ResponseBody body = response.body();
        // A non-2xx status or a missing body becomes an IOException carrying the HTTP code, for
        // example "descarga HTTP 404".
        if (!response.isSuccessful() || body == null) {
            throw new IOException("descarga HTTP " + response.code());
        }
        File file = new File(context.getCacheDir(), "update.apk");
        long total = body.contentLength();
        long done = 0;
        // shown starts at -1, so the first known percentage is always reported. An unknown size
        // gives percent -1, which equals shown and is therefore never reported.
        int shown = -1;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // done is a long, so done * 100 cannot overflow for large files. For example,
                // 65536 of 2000000 bytes gives 3 %.
                done += n;
                // Progress is passed on only when the size is known and the percentage changes.
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent != shown) {
                    shown = percent;
                    progress.progress(percent);
                }
            }
        }
        verify(file, item);
        return file;
    }

    /** Checks the file's size and SHA-256 against the release; a value the release leaves out is not checked. */
    public static void verify(File file, UpdateVersionItem item) throws IOException, NoSuchAlgorithmException {
        // The size check runs first, so a file of the wrong length is rejected without hashing it.
        Long size = item.getSizeBytes();
        if (size != null && file.length() != size) {
            throw new IOException("tamaño " + file.length() + " bytes, se esperaban " + size);
        }
        String expected = item.getApkSha256();
        if (expected != null && !expected.isEmpty()) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte is formatted as two lower-case hex digits, with negative bytes taken
                // as unsigned. So -1 becomes "ff", and the whole digest is 64 characters.
                hex.append(String.format("%02x", b));
            }
            // Trimming and ignoring case accept an upper-case or padded value from the release.
            if (!hex.toString().equalsIgnoreCase(expected.trim())) {
                throw new IOException("SHA-256 no coincide");
            }
        }
    }

    /**
     * Hands the APK to PackageInstaller. When the system asks the user to confirm, its confirmation
     * screen is opened; as device owner the install needs none.
     */
    public static void install(Context context, File apk) throws IOException {
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        install(context, params, apk);
    }

    /** Writes the files (an APK, and optionally its .dm profile) into one install session and commits it. */
    public static void install(Context context, PackageInstaller.SessionParams params, File... files) throws IOException {
        Context app = context.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Limits the session to this app's own package, so only an update of this app can be
        // committed through it.
        params.setAppPackageName(app.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            for (File file : files) {
                try (InputStream in = new FileInputStream(file);
                        OutputStream out = session.openWrite(file.getName(), 0, file.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                }
            }
            // The action is private to this package and paired with a not-exported receiver, so
            // only this app's own broadcast reaches the receiver.
            String action = app.getPackageName() + ".UPDATE_INSTALL_STATUS";
            ContextCompat.registerReceiver(app, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent result) {
                    // A missing status is read as STATUS_FAILURE, which unregisters the receiver
                    // and ends the wait.
                    int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            // The application context is not an activity, so the confirmation
                            // screen needs FLAG_ACTIVITY_NEW_TASK. The receiver stays registered
                            // so it can get the final status.
                            app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        app.unregisterReceiver(this);
                    }
                }
            }, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            // Using the session id as the request code keeps each session's PendingIntent
            // distinct. FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent pending = PendingIntent.getBroadcast(app, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        }
    }
}
