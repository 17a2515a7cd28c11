package com.cytavia.oxiplayfull.service;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.fragment.app.DialogFragment;

import app.media.scan.PlayerController;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/** Test helper: media served by the panel stand-in, the README's start, and the main screen's menus. */
final class Stage {
    private Stage() {
    }

    /** The stand-in on 127.0.0.1 serving 20 s WAVs of the given names under /media/. */
    static PanelServer serve(File dir, Properties config, String... names) throws IOException {
        for (String name : names) wav(new File(dir, name));
        config.setProperty("media.dir", dir.getPath());
        return PanelServer.start(0, config);
    }

    /** The README's start: the launcher icon, the wizard's "Siguiente" on first run, the main screen. */
    static AppHost start(AppHost host) {
        host.launch();
        while (host.activity instanceof PermissionWizardActivity && !host.activity.isFinishing()) {
            host.click(((PermissionWizardActivity) host.activity).nextButton);
        }
        return host;
    }

    /** The installer's stored stream mode and manual URL. */
    static AppHost stored(String mode, String manualUrl, String kind) {
        AppHost host = new AppHost().grantRuntimePermissions();
        host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", mode)
                .putString("manual_url", manualUrl).putString("manual_stream_mode", kind).commit();
        return host;
    }

    /** MENU on the remote, then a button of the technician menu. */
    static void menu(AppHost host, int buttonId) {
        host.press(KeyEvent.KEYCODE_MENU);
        host.click(dialog(host, "channel_menu_dialog").requireDialog().findViewById(buttonId));
    }

    /** The manual URL dialog: types the URL, checks it, and picks TV (0) or radio (1). */
    static void enterManualUrl(AppHost host, String url, int kind) {
        DialogFragment dialog = dialog(host, "url_entry_dialog");
        ((EditText) dialog.requireDialog().findViewById(R.id.urlInput)).setText(url);
        host.click(dialog.requireDialog().findViewById(R.id.btnProbarConexion));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kind, kind);
        host.run(100);
    }

    /** Confirms the latest confirmation dialog. */
    static void confirm(AppHost host) {
        host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static DialogFragment dialog(AppHost host, String tag) {
        return (DialogFragment) ((MainActivity) host.activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The app's event log (queued for the panel), as JSON. */
    static String events(AppHost host) {
        return host.app.getSharedPreferences("oxiplayfull_events", 0).getString("queue_json", "");
    }

    /**
     * Runs until the engine's player starts playing and returns what the screen showed at that moment
     * (null if it did not). A finite file ends and is retried, so the moment is caught as it happens.
     */
    static String untilPlaying(AppHost host, PlayerController engine, long ms) {
        String[] seen = {null};
        ExoPlayer[] watched = {null};
        host.runUntil(ms, () -> {
            ExoPlayer player = engine.player;
            if (player != null && player != watched[0]) {
                watched[0] = player;
                player.addListener(new Player.Listener() {
                    @Override
                    public void onIsPlayingChanged(boolean playing) {
                        if (playing && seen[0] == null) seen[0] = host.screenText();
                    }
                });
                if (player.isPlaying()) seen[0] = host.screenText();
            }
            return seen[0] != null;
        });
        return seen[0];
    }

    /** A 20 s 8 kHz mono 16-bit WAV of a 440 Hz tone. */
    static void wav(File f) throws IOException {
        int rate = 8000, n = rate * 20;
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + n * 2));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeInt(Integer.reverseBytes(0x00010001)); // PCM, mono
            o.writeInt(Integer.reverseBytes(rate));
            o.writeInt(Integer.reverseBytes(rate * 2));
            o.writeInt(Integer.reverseBytes(0x00100002)); // block align 2, 16 bits
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(n * 2));
            byte[] samples = new byte[n * 2];
            for (int i = 0; i < n; i++) {
                short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate));
                samples[2 * i] = (byte) s;
                samples[2 * i + 1] = (byte) (s >> 8);
            }
            o.write(samples);
        }
    }
}
