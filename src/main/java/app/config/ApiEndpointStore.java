/*
 * Returns the API base URL for the app, read from an optional override stored in the app's private
 * preferences. The stored value is normalized by AppUtils and used only if
 * AppUtils.isMatchingPattern accepts it; otherwise a fixed default URL is returned.
 */
package app.config;

import checks.Checks;

import android.content.Context;
import android.content.SharedPreferences;

import app.utils.AppUtils;

import java.util.regex.Pattern;

public final class ApiEndpointStore {
    private static final String KEY_BASE_URL_OVERRIDE = "base_url_override";
    private static final String PREFS_NAME = "oxiplayfull_api_endpoint";
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, so it accepts http or https URLs ending in /api or
     * /api/, with any letter case.
     */
    public static final Pattern apiUrlPattern = Pattern.compile("^https?://.+/api/?$", 2);
    public final SharedPreferences prefs;

    public ApiEndpointStore(Context context) {
        Checks.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        this.prefs = applicationContext.getSharedPreferences(PREFS_NAME, 0);
    }

    // Falls back to the default endpoint when the override is not a usable API URL
    public final String getBaseUrl() {
        String string = this.prefs.getString(KEY_BASE_URL_OVERRIDE, "");
        // A missing key or a null stored value becomes "", which then follows the same
        // normalize-and-check path.
        String normalizeBaseUrl = AppUtils.normalizeBaseUrl(string != null ? string : "");
        return !AppUtils.isMatchingPattern(normalizeBaseUrl) ? "https://streaming.example/api/" : normalizeBaseUrl;
    }
}
