/*
 * Runs a caller's Intent for a result inside a dedicated Activity. request() stores the real
 * Intent and listener in a static table under a fresh id and returns a launcher Intent carrying
 * only that id. The Activity starts the real Intent once, then sends one ok, error or cancelled
 * event and removes the table entry.
 */
package dev.teltezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * A host Activity for capabilities that must start an Activity for a result.
 * It owns exactly one launch and produces exactly one terminal event for the requesting listener.
 */
public final class TeltezoResult extends Activity {
    /**
     * Maps an id to {Intent, Long listener}; removing the entry in report() makes any later report
     * for the same id do nothing, even from another instance.
     */
    private static final ConcurrentHashMap<Long, Object[]> requests = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private long id;
    private boolean reported;

    static Intent request(Activity host, Intent real, long listener) {
        long id = ids.incrementAndGet();
        requests.put(id, new Object[]{real, listener});
        return new Intent(host, TeltezoResult.class).putExtra("dev.teltezo.request", id);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // After recreation the id comes from saved state, and the guard below skips a second
        // launch. Ids start at 1, so a launch without the extra reads 0, finds no entry and
        // finishes.
        id = state != null ? state.getLong("dev.teltezo.request") : getIntent().getLongExtra("dev.teltezo.request", 0);
        if (state != null) return; // never relaunch after recreation
        Object[] value = requests.get(id);
        if (value == null) {
            finish();
            return;
        }
        try {
            startActivityForResult((Intent) value[0], 1);
        } catch (Throwable error) {
            report("error", error.getMessage() != null ? error.getMessage() : error.toString(), null);
            finish();
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("dev.teltezo.request", id);
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        try {
            report("ok", null, new JSONObject()
                .put("resultCode", code)
                .put("intent", data == null ? JSONObject.NULL : TeltezoNative.describe(data)));
        } catch (Exception error) {
            report("error", error.toString(), null);
        }
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Finishing without a result, such as backing out of this Activity, reports cancelled.
        // After an earlier report this does nothing, and a destroy for a configuration change is
        // not finishing, so it reports nothing.
        if (isFinishing()) report("error", "cancelled", null);
    }

    private void report(String kind, String message, Object payload) {
        if (reported) return;
        reported = true;
        Object[] value = requests.remove(id);
        if (value != null) Device.events((Long) value[1], kind, message, payload);
    }
}
