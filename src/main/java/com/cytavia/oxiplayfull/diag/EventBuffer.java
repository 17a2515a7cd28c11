/*
 * Keeps a capped queue of diagnostic events as one JSON array string in private SharedPreferences
 * and uploads it in a single batch. push appends under the instance lock and trims to the newest
 * MAX_EVENTS entries. flush takes a snapshot under the lock and sends it outside the lock, so
 * pushes are not held up by the network call. On success it removes the sent events and keeps
 * those pushed in the meantime. Load and save always use the same preferences file and key, so all
 * instances share one stored queue.
 */
package com.cytavia.oxiplayfull.diag;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytavia.oxiplayfull.api.PanelApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class EventBuffer {

    private static final String PREFS = "oxiplayfull_events";
    private static final String KEY_QUEUE = "queue_json";
    private static final int MAX_EVENTS = 200;

    private final Context context;
    /** Events pushed on this instance, so a flush keeps those that came while its call ran. */
    private int pushed;

    public EventBuffer(Context context) {
        // The application context is kept, so the buffer does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public synchronized void push(String level, String code, String message, Map<String, Object> ctx) {
        JSONArray queue = loadQueue();
        JSONObject event = new JSONObject();
        JSONObject contextJson = new JSONObject();
        try {
            if (ctx != null) {
                for (java.util.Map.Entry<String, Object> e : ctx.entrySet()) {
                    Object value = e.getValue();
                    // Context values are stored as strings through String.valueOf, and a null
                    // value becomes JSON null instead of dropping the key.
                    contextJson.put(e.getKey(), value == null ? JSONObject.NULL : String.valueOf(value));
                }
            }

            // Missing arguments get defaults, so every stored event has a level, a code and a
            // message.
            event.put("level", level == null ? "error" : level);
            event.put("code", code == null ? "UNKNOWN" : code);
            event.put("message", message == null ? "Unknown" : message);
            event.put("context", contextJson);

            queue.put(event);
            pushed++;

            JSONArray trimmed = new JSONArray();
            // Keeps only the newest MAX_EVENTS entries: with 201 entries after the append, start
            // is 1 and the oldest event is dropped.
            int start = Math.max(0, queue.length() - MAX_EVENTS);
            for (int i = start; i < queue.length(); i++) {
                trimmed.put(queue.opt(i));
            }
            saveQueue(trimmed);
        } catch (Exception ignored) {
            // Si falla el buffer local no bloqueamos reproduccion.
        }
    }

    public synchronized int pendingCount() {
        return loadQueue().length();
    }

    public int flush(PanelApi api, String deviceId) {
        if (api == null || deviceId == null || deviceId.isEmpty()) {
            return 0;
        }

        JSONArray snapshot;
        int pushedBefore;
        synchronized (this) {
            snapshot = loadQueue();
            pushedBefore = pushed;
            if (snapshot.length() == 0) {
                return 0;
            }
        }

        try {
            Map<String, String> body = new HashMap<>();
            body.put("device_id", deviceId);
            body.put("events_json", snapshot.toString());
            Call<?> call = api.eventsBatch(body);
            Response<?> response = call.execute();
            if (response.isSuccessful()) {
                synchronized (this) {
                    // Only the events sent are dropped; the newest ones pushed during the call stay.
                    JSONArray queue = loadQueue();
                    JSONArray rest = new JSONArray();
                    // Example: a snapshot of 5 events is sent and 2 more are pushed during the
                    // call. Then pushed - pushedBefore is 2, the stored queue holds 7 and copying
                    // starts at index 5, so only the 2 new events remain.
                    for (int i = Math.max(0, queue.length() - (pushed - pushedBefore)); i < queue.length(); i++) {
                        rest.put(queue.opt(i));
                    }
                    saveQueue(rest);
                }
                // Returns how many events were sent; a non-successful response or any exception
                // falls through to 0 and leaves the stored queue as it was.
                return snapshot.length();
            }
        } catch (Exception ignored) {
            // Sin red: la cola se conserva para el siguiente intento.
        }

        return 0;
    }

    private JSONArray loadQueue() {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY_QUEUE, "[]");
        try {
            // Stored text that cannot be parsed yields an empty queue, and the next push then
            // overwrites it.
            return new JSONArray(raw != null ? raw : "[]");
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private void saveQueue(JSONArray queue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new value at once.
        sp.edit().putString(KEY_QUEUE, queue.toString()).apply();
    }
}
