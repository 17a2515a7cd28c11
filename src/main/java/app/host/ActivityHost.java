package app.host;

/**
 * Callback holder: FreezeWatchdog reaches its PlaybackComponents through {@code owner}.
 */
public final class ActivityHost {
    public final Object owner;

    public ActivityHost(Object owner) {
        this.owner = owner;
    }
}
