/*
 * Holds one object for later callbacks. The field is typed Object, so each reader casts it.
 */
package app.host;

/**
 * Callback holder: FreezeWatchdog reaches its PlaybackComponents through {@code owner}.
 */
public final class OwnerRef {
    public final Object owner;

    public OwnerRef(Object owner) {
        this.owner = owner;
    }
}
