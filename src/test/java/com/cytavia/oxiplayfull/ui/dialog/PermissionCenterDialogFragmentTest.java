/*
 * Opens the permission center from the root package's MainActivity with MENU and checks its
 * fields. The endpoint field accepts only an http(s) address ending in /api/ and stores it, with a
 * trailing slash, as base_url_override in "oxiplayfull_api_endpoint". The status lines, the
 * overlay skip flag read back through StartupPermissionPrefs, and the close button are checked
 * too.
 */
package com.cytavia.oxiplayfull.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytavia.oxiplayfull.AppHost;
import com.cytavia.oxiplayfull.MainActivity;
import com.cytavia.oxiplayfull.R;
import com.cytavia.oxiplayfull.data.repository.StartupPermissionPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The permission center as the root screen opens it: endpoint override, status lines, skip flags, close. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCenterDialogFragmentTest {
    /**
     * No runtime permissions are granted here, which is why the runtime status line reads
     * "FALTAN".
     */
    @Rule public final AppHost host = new AppHost();

    @Test
    public void storesEndpointAndSkipFlag() {
        host.open(new Intent(host.app, MainActivity.class));
        // MENU on this screen opens permission_center_dialog, whose fragment is returned for its
        // views.
        host.press(KeyEvent.KEYCODE_MENU);
        PermissionCenterDialogFragment dialog = host.dialog("permission_center_dialog");
        View view = dialog.requireView();
        EditText endpoint = view.findViewById(R.id.edt_endpoint);
        TextView result = view.findViewById(R.id.txt_endpoint_result);
        SharedPreferences stored = host.app.getSharedPreferences("oxiplayfull_api_endpoint", 0);
        assertEquals("Runtime: FALTAN", text(view, R.id.txt_runtime_status));

        // An address that is not http(s)://.../api/ is refused and nothing is stored.
        endpoint.setText("http://127.0.0.1:8099/panel");
        // A path without /api/ is refused: the result shows the format hint and nothing is written
        // to the preferences.
        host.click(view.findViewById(R.id.btn_endpoint_save));
        assertEquals("URL invalida. Usa formato http(s)://host/.../api/", result.getText().toString());
        assertFalse(stored.contains("base_url_override"));

        // "/api" without the trailing slash is accepted and stored as ".../api/", and the current
        // line marks it as an override.
        endpoint.setText("http://127.0.0.1:8099/api");
        host.click(view.findViewById(R.id.btn_endpoint_save));
        assertEquals("Endpoint guardado.", result.getText().toString());
        assertEquals("http://127.0.0.1:8099/api/", stored.getString("base_url_override", null));
        assertEquals("Actual: http://127.0.0.1:8099/api/ (override)", text(view, R.id.txt_endpoint_current));

        // Ticking the overlay checkbox writes the skip flag at once, with no save button.
        host.click(view.findViewById(R.id.chk_skip_overlay));
        assertTrue(new StartupPermissionPrefs(host.app).isOverlaySkipped());

        // Close removes the fragment, so it is no longer added to its activity.
        host.click(view.findViewById(R.id.btn_close_permission_center));
        assertFalse(dialog.isAdded());
    }

    /**
     * Reads a TextView's text by id inside the dialog's view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
