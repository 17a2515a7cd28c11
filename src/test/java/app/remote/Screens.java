package app.remote;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.media.scan.PlayerState;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.bootstrap.PermissionWizardActivity;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the README's start to the main screen, the dialogs on it, and a WAV to play. */
final class Screens {
    private Screens() {
    }

    /**
     * For a @ClassRule: JUnit reads it before Robolectric starts the Application, so AppHost's
     * harmless default crash handler comes first in the app's chain.
     */
    static TestRule hostFirst() {
        try {
            Class.forName(AppHost.class.getName(), true, Screens.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return (base, description) -> base;
    }

    /** First run to the main screen, with the stream mode an installer set before (or none). */
    static AppHost start(String mode, String manualUrl, String kind) {
        AppHost host = new AppHost().grantRuntimePermissions();
        if (mode != null) {
            host.app.getSharedPreferences("oxiplayfull_tech_settings", 0).edit().putString("setup_mode", mode)
                    .putString("manual_url", manualUrl).putString("manual_stream_mode", kind).commit();
        }
        host.launch();
        while (host.activity instanceof PermissionWizardActivity && !host.activity.isFinishing()) {
            host.click(((PermissionWizardActivity) host.activity).nextButton);
        }
        host.run(1000);
        return host;
    }

    /** The panel's API address stored before (the base_url_override setting). */
    static void endpoint(String apiUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("oxiplayfull_api_endpoint", 0).edit()
                .putString("base_url_override", apiUrl).commit();
    }

    static MainActivity main(AppHost host) {
        return (MainActivity) host.activity;
    }

    /** The dialog fragment shown under the tag, or null. */
    static DialogFragment dialog(AppHost host, String tag) {
        return (DialogFragment) main(host).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static <T extends View> T view(AppHost host, String tag, int id) {
        return dialog(host, tag).requireDialog().findViewById(id);
    }

    /** The texts the dialog shows, one per line. */
    static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Runs until the service's player plays (or ms pass). The audio sink takes the short test WAV
     * at once, so PLAYING may last less than a step: the player's own event is watched as well.
     */
    static boolean plays(AppHost host, long ms) {
        AtomicBoolean playing = new AtomicBoolean();
        Set<Player> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        return host.runUntil(ms, () -> {
            ExoPlayer player = host.playbackService().getEngine().player;
            if (player != null && seen.add(player)) {
                player.addListener(new Player.Listener() {
                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        playing.compareAndSet(false, isPlaying);
                    }
                });
            }
            return playing.get() || host.playbackService().getEngine().snapshot().state == PlayerState.PLAYING;
        });
    }

    /** A 20 s 16 kHz mono 16-bit WAV of a quiet tone. */
    static void wav(File file) throws IOException {
        int samples = 16000 * 20;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (2000 * Math.sin(i * 2 * Math.PI * 440 / 16000)));
        Files.write(file.toPath(), b.array());
    }
}
