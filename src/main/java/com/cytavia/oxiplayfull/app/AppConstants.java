/*
 * Fixed defaults for the app: fallback API base URLs, exit-PIN settings read by
 * KioskSecurityRepository, and timing limits for installer mode, polling, playback recovery and
 * the watchdog.
 */
package com.cytavia.oxiplayfull.app;

public final class AppConstants {
    private AppConstants() {}

    public static final String DEFAULT_BASE_URL = "https://player-backend.example/api/";
    public static final String DEFAULT_LOCAL_BASE_URL = "http://192.168.1.2/oxiplay/api/";
    /**
     * Hashed with EXIT_PIN_SALT and stored only when no PIN hash exists yet, so changing this
     * value does not affect a device that already has a stored hash.
     */
    public static final String DEFAULT_EXIT_PIN = "202020";
    public static final String EXIT_PIN_SALT = "oxiplayfull_exit_salt_v1";
    public static final int EXIT_PIN_LENGTH = 6;
    public static final int EXIT_SEQUENCE_REQUIRED_BACK_PRESSES = 3;
    public static final long EXIT_SEQUENCE_WINDOW_MS = 4000L;
    public static final int EXIT_MAX_FAILED_ATTEMPTS = 5;
    /**
     * 2 × 60 × 1000 = 120000 ms, the two-minute lockout that starts when failures reach
     * EXIT_MAX_FAILED_ATTEMPTS.
     */
    public static final long EXIT_LOCKOUT_MS = 2L * 60L * 1000L;

    /**
     * 10 × 60 × 1000 = 600000 ms, a ten-minute window.
     */
    public static final long INSTALLER_WINDOW_MS = 10L * 60L * 1000L;

    /**
     * Measured in seconds, unlike the values suffixed with _MS, which are milliseconds.
     */
    public static final long CHECK_SECONDS = 60L;
    public static final long HEARTBEAT_SECONDS = 120L;

    public static final long RECOVERY_NO_VIDEO_TIMEOUT_MS = 12_000L;
    public static final long RECOVERY_BUFFERING_TIMEOUT_MS = 20_000L;
    public static final long RECOVERY_STABLE_RESET_MS = 90_000L;
    public static final long RECOVERY_MIN_ACTION_GAP_MS = 5_000L;

    public static final long WATCHDOG_TICK_MS = 2_000L;
    public static final long WATCHDOG_FREEZE_MS = 25_000L;
    public static final long WATCHDOG_COOLDOWN_MS = 2L * 60L * 1000L;
    public static final int WATCHDOG_MAX_RELAUNCH_PER_10_MIN = 3;

    public static final String ACTION_KIOSK_TIMEOUT = "com.cytavia.oxiplayfull.action.KIOSK_TIMEOUT";
}
