/*
 * Opens the app-private preferences file that holds crash records. The handle is obtained once in
 * the constructor and shared through the public field.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences where app.crash.CrashHandler records the last uncaught exception
 * (reason, detail, at_ms, pending).
 */
public final class AppStorage {
    public final SharedPreferences preferences;

    public AppStorage(Context context) {
        this.preferences = context.getSharedPreferences("oxiplayfull_crash", Context.MODE_PRIVATE);
    }
}
