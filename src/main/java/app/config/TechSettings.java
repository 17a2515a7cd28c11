/*
 * Reads and writes technician settings kept in one private preferences file. Each getter checks
 * the stored string and returns a fixed default rather than an unrecognized value. setSetupMode
 * writes the mode's name in lower case, which is the form getSetupMode matches when reading it
 * back.
 */
package app.config;

import checks.Checks;

import kotlin.collections.SetsKt;

import text.StringSearch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Set;

public final class TechSettings {
    private static final String KEY_FORMATO_IMAGEN = "formato_imagen";
    private static final String KEY_LIMITE_ENTRADA = "limite_entrada";
    private static final String KEY_MANUAL_URL = "manual_url";
    private static final String KEY_PANEL_PIN = "panel_pin";
    private static final String KEY_SETUP_MODE = "setup_mode";
    private static final String LIMITE_ENTRADA_AUTO = "auto";
    private static final String LIMITE_ENTRADA_NO = "no";
    private static final String LIMITE_ENTRADA_SI = "si";
    private static final String PREFS_NAME = "oxiplayfull_tech_settings";
    /**
     * Set.contains compares exactly and with case, so "zoom" in lower case is not accepted.
     */
    public static final Set validImageFormats = SetsKt.setOf(new String[]{"ORIGINAL", "LLENAR", "ZOOM"});
    public final SharedPreferences prefs;

    public TechSettings(Context context) {
        Checks.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        this.prefs = applicationContext.getSharedPreferences(PREFS_NAME, 0);
    }

    public final String getImageFormat() {
        String string = this.prefs.getString(KEY_FORMATO_IMAGEN, "ORIGINAL");
        String str = string != null ? string : "";
        // A missing, null or unrecognized value falls back to ORIGINAL, the same value as the
        // default for a missing key.
        if (!validImageFormats.contains(str)) {
            str = null;
        }
        if (str == null) {
            str = "ORIGINAL";
        }
        return str;
    }

    public final String getInputLimit() {
        String string = this.prefs.getString(KEY_LIMITE_ENTRADA, LIMITE_ENTRADA_AUTO);
        String str2 = string != null ? string : "";
        // Only "si" or "no" are kept; any other stored text becomes "auto".
        if (!Checks.areEqual(str2, LIMITE_ENTRADA_SI) && !Checks.areEqual(str2, LIMITE_ENTRADA_NO)) {
            str2 = null;
        }
        return str2 != null ? str2 : LIMITE_ENTRADA_AUTO;
    }

    public final String getManualUrl() {
        String string = this.prefs.getString(KEY_MANUAL_URL, "");
        // The stored URL is trimmed, and a missing value gives "".
        String trimmed = string != null ? StringSearch.trim(string).toString() : null;
        return trimmed != null ? trimmed : "";
    }

    public final String getPanelPin() {
        String string = this.prefs.getString(KEY_PANEL_PIN, "1991");
        String str = string != null ? string : "";
        // A blank stored PIN, such as "  ", falls back to the same default as a missing key.
        if (StringSearch.isBlank(str)) {
            str = null;
        }
        if (str == null) {
            str = "1991";
        }
        return str;
    }

    public final StreamMode getSetupMode() {
        String string = this.prefs.getString(KEY_SETUP_MODE, "");
        if (string != null) {
            // Each hash match is confirmed with equals. Only the exact lower-case strings "panel"
            // and "manual" map to a mode, and anything else, including a missing key, gives NONE.
            int hashCode = string.hashCode();
            if (hashCode != -1081415738) {
                if (hashCode == 106433028 && string.equals("panel")) {
                    return StreamMode.PANEL;
                }
            } else if (string.equals("manual")) {
                return StreamMode.MANUAL;
            }
        }
        return StreamMode.NONE;
    }

    public final void setSetupMode(StreamMode mode) {
        SharedPreferences.Editor edit = this.prefs.edit();
        // Locale.US keeps the lower-casing independent of the device locale, so PANEL is stored as
        // "panel" and reads back as PANEL. NONE is stored as "none", which getSetupMode reads back
        // as NONE through its fallback.
        String lowerCase = mode.name().toLowerCase(Locale.US);
        edit.putString(KEY_SETUP_MODE, lowerCase).apply();
    }
}
