/*
 * Enum of five playback states: idle, connecting, playing, recovering and unavailable.
 */
package app.media.scan;

/** Playback state shown on screen and in the menus; two switches rely on this order. */
public enum PlayerState {
    IDLE, CONNECTING, PLAYING, RECOVERING, UNAVAILABLE
}
