package com.cytavia.oxiplayfull;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;

import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The README's start (not a test of the suite): boots the app under Robolectric as Android would,
 * the Application first and then the launcher intent, through Splash (and the permission wizard on
 * this first run, whose "Siguiente" the user presses) to the main screen; lets it run, prints what
 * the screen shows and saves a screenshot as target/start-screen.png.
 *
 *   mvn -q test -Dtest=StartApp [-Doxi.manualUrl=URL [-Doxi.manualMode=radio]] [-Doxi.panel=API_URL] [-Doxi.usbDir=FOLDER] [-Doxi.seconds=N]
 *
 * oxi.manualUrl: the URL an installer stored before (MANUAL mode). oxi.panel: the panel's API address
 * (the base_url_override setting; PANEL mode), for example the stand-in's http://127.0.0.1:8099/api/.
 * oxi.usbDir: a folder the host mounts as a USB stick (the USB backup plays its audio files).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().grantRuntimePermissions();
        String manualUrl = System.getProperty("oxi.manualUrl");
        String panel = System.getProperty("oxi.panel");
        if (manualUrl != null) {
            host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "manual")
                    .putString("manual_url", manualUrl)
                    .putString("manual_stream_mode", System.getProperty("oxi.manualMode", "tv")).commit();
        } else if (panel != null) {
            host.app.getSharedPreferences("oxiplayfull_api_endpoint", 0).edit().putString("base_url_override", panel).commit();
            host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", "panel").commit();
        }

        String usbDir = System.getProperty("oxi.usbDir");
        if (usbDir != null) {
            // The folder is mounted as a removable volume, the way Android shows a USB stick.
            shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                    "usb", new File(usbDir), "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(false).setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        }

        host.launch();
        while (host.activity instanceof PermissionWizardActivity && !host.activity.isFinishing()) {
            Button next = ((PermissionWizardActivity) host.activity).nextButton;
            System.out.println("[wizard] " + host.screenText().replace('\n', ' ') + "-> Siguiente");
            host.click(next);
        }
        host.run(Long.getLong("oxi.seconds", 8) * 1000);

        System.out.println("=== " + host.activity.getClass().getName() + " ===");
        System.out.print(host.screenText());
        if (host.playbackService() != null) {
            System.out.println("--- playback: " + host.playbackService().getEngine().snapshot());
        }
        View root = host.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
