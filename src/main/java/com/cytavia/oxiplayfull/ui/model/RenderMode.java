/*
 * Lists the three screens a playback can be shown on, in a fixed order.
 */
package com.cytavia.oxiplayfull.ui.model;

/** Which screen shows the playback: video, radio face or local (USB) files. */
public enum RenderMode {
    TV, RADIO, LOCAL
}
