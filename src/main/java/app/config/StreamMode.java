/*
 * Enum of the stream's source kinds, with NONE for no source set.
 */
package app.config;

/** Where the stream comes from; stored lower-case as setup_mode. */
public enum StreamMode {
    NONE, PANEL, MANUAL
}
