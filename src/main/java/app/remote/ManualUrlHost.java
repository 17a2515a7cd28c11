package app.remote;

/** Marker of the activity that hosts the manual URL dialog ({@link ManualUrlDialog}). */
public interface ManualUrlHost {
}
