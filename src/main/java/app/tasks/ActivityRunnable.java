/*
 * Runs one of several small jobs, chosen by kind, casting target and arg to the types that kind
 * needs; a mismatched pair fails with ClassCastException. Kind 2 does blocking network work and
 * belongs on a background executor. The other kinds touch views and must run on the UI thread.
 */
package app.tasks;

import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import app.media.scan.PlayerController;
import app.media.scan.PlayerStateTask;
import app.media.scan.StreamRequest;
import app.remote.DialogClickListener;

import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Small jobs of the main screen and the engine, chosen by kind: 2 probes the stream while the USB
 * backup plays, 8 shows the home-app hint, 9 shows the delayed status banner, 10 scrolls the USB list
 * to a row, 12 attaches a player to the screen's PlayerView.
 */
public final class ActivityRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public ActivityRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // Runs on the controller's executor; the answer goes back to the main looper.
                PlayerController controller = (PlayerController) arg;
                // answers can block for up to 6 seconds per timeout, so this kind must not run on
                // the UI thread.
                boolean ok = answers(((StreamRequest) target).url);
                controller.handler.post(new PlayerStateTask(controller, ok, 1));
                return;
            }
            case 8: {
                MainActivity activity = (MainActivity) target;
                // The delay may outlive the screen, and showing a dialog on a finishing or
                // destroyed activity would fail, so the dialog is skipped then.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new AlertDialog.Builder(activity)
                        .setTitle("Pantalla de inicio")
                        .setMessage("Para que la caja vuelva siempre a la transmisión, elige esta app como pantalla de inicio.")
                        .setPositiveButton("Elegir", new DialogClickListener(2, activity))
                        .setNeutralButton("No volver a mostrar", new DialogClickListener(3, arg))
                        .setNegativeButton("Ahora no", null)
                        .show();
                return;
            }
            case 9: {
                MainActivity activity = (MainActivity) target;
                activity.statusText.setText((String) arg);
                activity.statusOverlay.setVisibility(View.VISIBLE);
                return;
            }
            case 10: {
                MainActivity activity = (MainActivity) target;
                ((ScrollView) activity.usbScroll).smoothScrollTo(0, ((View) arg).getTop());
                return;
            }
            default: {
                ((MainActivity) target).playerView.setPlayer((ExoPlayer) arg);
            }
        }
    }

    /** True when the stream's server answers: some bytes over http(s), a TCP connect otherwise. */
    private static boolean answers(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            if (scheme.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                try (InputStream in = connection.getInputStream()) {
                    // getInputStream throws for an HTTP error status. The first read needs at
                    // least one body byte, so an empty body counts as not answering.
                    return connection.getResponseCode() < 400 && in.read() >= 0;
                } finally {
                    connection.disconnect();
                }
            }
            try (Socket socket = new Socket()) {
                // A URL without a port gives -1 and one without a host gives null.
                // InetSocketAddress rejects both, and the catch turns that into false.
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 6000);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
