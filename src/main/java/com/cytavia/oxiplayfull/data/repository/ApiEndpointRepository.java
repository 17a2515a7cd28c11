/*
 * Stores an optional override for the API base URL in a private SharedPreferences file and gives
 * ApiClient the URL to use. Input is normalized before validation, both when it is saved and when
 * it is read back, and getEffectiveBaseUrl falls back to AppConstants.DEFAULT_BASE_URL whenever
 * the stored value is absent or invalid.
 */
package com.cytavia.oxiplayfull.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytavia.oxiplayfull.app.AppConstants;

import java.util.Locale;
import java.util.regex.Pattern;

public class ApiEndpointRepository {

    private static final String PREFS = "oxiplayfull_api_endpoint";
    private static final String KEY_BASE_URL_OVERRIDE = "base_url_override";

    /**
     * Requires an http or https scheme, at least one character after it, and a path ending in /api
     * with an optional trailing slash, in any letter case.
     */
    private static final Pattern BASE_URL_PATTERN =
            Pattern.compile("^https?://.+/api/?$", Pattern.CASE_INSENSITIVE);

    private final SharedPreferences prefs;

    public ApiEndpointRepository(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored value is validated again on every read, so a bad value already in storage still
     * yields the default URL rather than reaching Retrofit.
     */
    public String getEffectiveBaseUrl() {
        String raw = prefs.getString(KEY_BASE_URL_OVERRIDE, "");
        String normalized = normalizeBaseUrl(raw);
        if (isValidBaseUrl(normalized)) {
            return normalized;
        }
        return AppConstants.DEFAULT_BASE_URL;
    }

    /**
     * Returns false and leaves any existing override untouched when the normalized candidate is
     * invalid; only the normalized form is saved.
     */
    public boolean setBaseUrl(String candidate) {
        String normalized = normalizeBaseUrl(candidate);
        if (!isValidBaseUrl(normalized)) {
            return false;
        }
        prefs.edit().putString(KEY_BASE_URL_OVERRIDE, normalized).apply();
        return true;
    }

    public void clearOverride() {
        prefs.edit().remove(KEY_BASE_URL_OVERRIDE).apply();
    }

    /**
     * Returns the stored string as saved, possibly empty, without normalizing or validating it.
     */
    public String getRawOverride() {
        return prefs.getString(KEY_BASE_URL_OVERRIDE, "");
    }

    public static boolean isValidBaseUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        return BASE_URL_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Empty or null input gives "", which isValidBaseUrl rejects. Because a trailing slash is
     * always added, any valid result ends in "/api/", which suits Retrofit's requirement that a
     * base URL end with "/".
     */
    public static String normalizeBaseUrl(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return "";
        }
        // Backslashes become forward slashes so that a path typed with "\" can still match
        // "/api/".
        value = value.replace("\\", "/");
        if (!value.endsWith("/")) {
            value += "/";
        }

        // Drop anything after the first "/api/" segment.
        String lower = value.toLowerCase(Locale.US);
        int apiIndex = lower.indexOf("/api/");
        // The match is found on the lowercased copy, but the cut is applied to the original, so
        // case is kept: "…/Api/v1" becomes "…/Api/v1/", and cutting at the match index plus 5
        // leaves "…/Api/". An index of 0 leaves the value unchanged.
        if (apiIndex > 0) {
            value = value.substring(0, apiIndex + 5);
        }
        return value;
    }
}
