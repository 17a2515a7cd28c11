/*
 * A Robolectric scenario of the first run. From the main screen's dashboard, the settings button
 * opens the URL dialog, where a malformed URL shows the inline error. A good URL chosen as Radio
 * is then saved as MANUAL radio and plays from the local panel server. The SoundCard shadow is
 * installed for every test in the class.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.config.StreamMode;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.SoundCard;
import com.cytavia.oxiplayfull.ui.MainActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PanelServer;

/** The manual URL dialog, from the dashboard's settings button on the first run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundCard.class)
public class ManualUrlDialogTest {
    @Rule public final AppHost host = new AppHost().grantRuntimePermissions();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private static final String URL_DIALOG = "url_entry_dialog";

    @Test
    public void badUrlShowsTheErrorAndAGoodOnePlaysAsRadio() throws Exception {
        File media = tmp.newFolder("media");
        AppHost.wav(new File(media, "radio.wav"), 20);
        PanelServer panel = host.standIn(media);
        MainActivity main = host.launchMain();
        host.run(1000);
        // The box has its stock launcher too, so the app is not yet the home app.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Launcher";
        // With a second handler registered for HOME, the app is not the default home app, which
        // leads to the home-screen prompt checked at the end.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);

        host.click(main.findViewById(R.id.dash_settings_button));
        EditText input = host.dialogView(URL_DIALOG, R.id.urlInput);
        // A URL without a scheme fails the connection test and shows urlError.
        input.setText("www.radio.local/live");
        host.click(host.dialogView(URL_DIALOG, R.id.btnProbarConexion));
        assertEquals(View.VISIBLE, host.dialogView(URL_DIALOG, R.id.urlError).getVisibility());

        String url = panel.baseUrl() + "/media/radio.wav";
        input.setText(url);
        // The keyboard's Done action submits the URL; 100 ms later the URL dialog has closed and
        // the stream-type chooser is the newest dialog.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(100);
        assertNull(host.dialog(URL_DIALOG));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Qué tipo de transmisión es?\nTV\nRadio\nCancelar\n", AppHost.textOf(chooser));
        // Position 1 is Radio, the second item in the list.
        chooser.getListView().performItemClick(null, 1, 1);
        host.run(100);

        assertEquals(StreamMode.MANUAL, main.techSettings.getSetupMode());
        assertEquals(url, main.techSettings.getManualUrl());
        assertEquals("radio", main.techSettings.prefs.getString("manual_stream_mode", ""));
        assertEquals(View.GONE, main.modeDashboard.getVisibility());
        assertTrue(host.plays(10000));
        assertEquals("radio", host.playbackService().getEngine().snapshot().mode);
        assertEquals(url, host.playbackService().streamUrl);
        assertEquals(View.VISIBLE, main.radioFace.getVisibility());

        // Four seconds after playback starts, the home-screen prompt appears, because another
        // launcher is still the home app.
        host.run(4000);
        assertTrue(AppHost.textOf(ShadowDialog.getLatestDialog()).contains("Pantalla de inicio"));
    }
}
