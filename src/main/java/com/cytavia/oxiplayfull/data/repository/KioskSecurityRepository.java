/*
 * Guards kiosk exit with a salted SHA-256 PIN hash and a failed-attempt lockout, all kept in one
 * SharedPreferences file. The constructor seeds the hash from the default PIN when none is stored,
 * so verifyPin always has a stored hash to compare against. verifyPin does not look at the
 * lockout, so the cooldown only applies if callers check isInCooldown first, call registerFailure
 * after a wrong PIN and resetFailures after a right one.
 */
package com.cytavia.oxiplayfull.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytavia.oxiplayfull.app.AppConstants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class KioskSecurityRepository {

    private static final String PREFS = "oxiplayfull_kiosk_security";
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_FAILED_ATTEMPTS = "failed_attempts";
    private static final String KEY_LOCK_UNTIL_MS = "lock_until_ms";

    private final SharedPreferences prefs;

    public KioskSecurityRepository(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureDefaultPinHash();
    }

    public boolean verifyPin(String rawPin) {
        if (rawPin == null) {
            return false;
        }
        // The salt is appended to the raw PIN, and the lowercase hex digest is compared with the
        // stored hex string exactly.
        String hash = sha256(rawPin + AppConstants.EXIT_PIN_SALT);
        String stored = prefs.getString(KEY_PIN_HASH, "");
        return hash.equals(stored);
    }

    public void registerFailure(long nowMs) {
        // Example with a limit of 5: after four stored failures, this one makes 5, so the counter
        // resets to 0 and the lock runs until nowMs + 120000. remainingAttempts therefore reports
        // 5 again during the lockout.
        int current = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1;
        if (current >= AppConstants.EXIT_MAX_FAILED_ATTEMPTS) {
            prefs.edit()
                    .putInt(KEY_FAILED_ATTEMPTS, 0)
                    .putLong(KEY_LOCK_UNTIL_MS, nowMs + AppConstants.EXIT_LOCKOUT_MS)
                    .apply();
        } else {
            prefs.edit().putInt(KEY_FAILED_ATTEMPTS, current).apply();
        }
    }

    public boolean isInCooldown(long nowMs) {
        long until = prefs.getLong(KEY_LOCK_UNTIL_MS, 0L);
        // With no lock stored, until is 0, so any positive nowMs is outside the cooldown.
        return nowMs < until;
    }

    public long cooldownRemainingMs(long nowMs) {
        long until = prefs.getLong(KEY_LOCK_UNTIL_MS, 0L);
        return Math.max(0L, until - nowMs);
    }

    public void resetFailures() {
        prefs.edit()
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCK_UNTIL_MS, 0L)
                .apply();
    }

    public int remainingAttempts() {
        int failed = prefs.getInt(KEY_FAILED_ATTEMPTS, 0);
        // Example: after 3 recorded failures this returns 5 − 3 = 2; the floor keeps the result at
        // 0 or above.
        return Math.max(0, AppConstants.EXIT_MAX_FAILED_ATTEMPTS - failed);
    }

    private void ensureDefaultPinHash() {
        String stored = prefs.getString(KEY_PIN_HASH, null);
        // A blank or whitespace-only stored hash counts as missing and is replaced by the hash of
        // the default PIN.
        if (stored == null || stored.trim().isEmpty()) {
            prefs.edit().putString(KEY_PIN_HASH, sha256(AppConstants.DEFAULT_EXIT_PIN + AppConstants.EXIT_PIN_SALT)).apply();
        }
    }

    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives
                // a 64-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
