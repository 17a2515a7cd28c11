package app.remote;

/** Marker of the activity that hosts the tech dialog ({@link EndpointDialog}). */
public interface TechDialogHost {
}
