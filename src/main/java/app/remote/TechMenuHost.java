package app.remote;

/** Marker of the activity that hosts the technician menu ({@link TechInfoDialogFragment}). */
public interface TechMenuHost {
}
