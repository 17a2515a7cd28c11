/*
 * One-method callback that lets code hand an event to the panel's queue without holding the
 * service.
 */
package app.playback.callbacks;

/**
 * Puts an event on the panel's queue. PlaybackService implements it as
 * {@code (code, level, detail) -> logEvent(level, code, detail)}; levels are "info", "warn" and "error".
 */
public interface ServiceCallback {
    void logPanelEvent(String code, String level, String detail);
}
