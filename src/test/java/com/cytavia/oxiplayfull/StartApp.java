/*
 * Boots the app through AppHost as a device would, after applying optional system properties: a
 * stored manual URL and zone mode or a panel address, plus a folder served as a USB stick. It then
 * runs for oxi.seconds and prints the current activity, its screen text, the playback engine's
 * snapshot and the event log. Optionally it presses MENU and prints the dialog. Finally it draws
 * the window's decor view into a PNG. Native graphics and a 960x540 landscape television
 * configuration make that drawing real pixels at the TV's size.
 */
package com.cytavia.oxiplayfull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start (not a test of the suite): boots the app under Robolectric as Android would,
 * the Application first and then the launcher intent, through Splash (and the permission wizard on
 * this first run, where the user presses the button each step shows) to the main screen; lets it run, prints what
 * the screen shows and saves a screenshot as target/start-screen.png.
 *
 *   mvn -q test -Dtest=StartApp [-Doxi.manualUrl=URL [-Doxi.manualMode=radio]] [-Doxi.panel=API_URL] [-Doxi.usbDir=FOLDER] [-Doxi.seconds=N] [-Doxi.menu=true]
 *
 * oxi.manualUrl: the URL an installer stored before (MANUAL mode). oxi.panel: the panel's API address
 * (the base_url_override setting), for example the stand-in's http://127.0.0.1:8099/api/; on the
 * dashboard the user then chooses "Reproducir desde el panel" (PANEL mode).
 * oxi.usbDir: a folder the host mounts as a USB stick (the USB backup plays its audio files).
 * oxi.menu: at the end the remote's MENU key opens the technician menu once a mode plays, and its
 * text is printed; on the dashboard the key leaves the menu closed, and a line says so.
 * The app's event log (files/registro/registro.log) is printed when it has been written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = SoundCard.class)
public class StartApp {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();

    @Test
    public void start() throws Exception {
        String manualUrl = System.getProperty("oxi.manualUrl");
        String panel = System.getProperty("oxi.panel");
        if (manualUrl != null) {
            // A manual URL wins over oxi.panel when both are given; the zone mode defaults to tv.
            host.manual(manualUrl, System.getProperty("oxi.manualMode", "tv"));
        } else if (panel != null) {
            host.endpoint(panel);
        }
        String usbDir = System.getProperty("oxi.usbDir");
        if (usbDir != null) {
            host.usbStick(new File(usbDir));
        }

        host.launchMain();
        // With a panel but no manual URL the dashboard is showing, so its play button is clicked
        // as a user would.
        if (manualUrl == null && panel != null) {
            host.click(host.activity.findViewById(R.id.dash_play_button));
        }
        // Long.getLong falls back to 8 when the property is missing or not a number; N seconds
        // become N*1000 ms of run time.
        host.run(Long.getLong("oxi.seconds", 8) * 1000);

        System.out.println("=== " + host.activity.getClass().getName() + " ===");
        System.out.print(host.screenText());
        // playbackService() may be null, and then no snapshot line is printed.
        if (host.playbackService() != null) {
            System.out.println("--- playback: " + host.playbackService().getEngine().snapshot());
        }
        File log = new File(host.app.getFilesDir(), "registro/registro.log");
        if (log.exists()) {
            System.out.println("--- " + log + ":");
            // Read whole and decoded as UTF-8, since the log holds non-ASCII text.
            System.out.print(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("oxi.menu")) {
            host.press(android.view.KeyEvent.KEYCODE_MENU);
            System.out.println("--- menu:");
            // Null when no dialog with this tag was shown.
            androidx.fragment.app.DialogFragment menu = host.dialog("channel_menu_dialog");
            System.out.println(menu != null ? AppHost.textOf(menu.requireDialog())
                    : "(the MENU key opened no technician menu: the dashboard is showing, where the app keeps it closed)");
        }
        View root = host.activity.getWindow().getDecorView();
        // Math.max(1, …) keeps a view with zero size from making createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands in the target folder under the working directory.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
