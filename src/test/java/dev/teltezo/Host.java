/*
 * Base for the Robolectric tests. Before each test it clears the statics that carry over between
 * tests and launches the activity through Launch. Its helpers run the main looper and pick
 * recorded engine calls out of Engine.calls by name or by listener.
 */
package dev.teltezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import engine.Engine;
import engine.Launch;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches TeltezoActivity as the manifest does, in a process as fresh as the engine sees it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    ActivityController<TeltezoActivity> controller;
    TeltezoActivity activity;

    @Before
    public void launchApp() throws Exception {
        // TeltezoNative keeps its listener and queue in statics, which outlive one test here.
        Field listener = TeltezoNative.class.getDeclaredField("listener"), pending = TeltezoNative.class.getDeclaredField("pending");
        listener.setAccessible(true); pending.setAccessible(true);
        // Listener 0 and an empty queue make intents be held again. Clearing Engine.calls leaves
        // each test only its own calls.
        listener.setLong(null, 0); ((ArrayDeque<?>) pending.get(null)).clear();
        Engine.calls.clear();
        controller = Launch.launch();
        activity = controller.get();
    }

    static void idle() {
        // Runs every task queued on the main looper, including those posted through Device.ui.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's calls of this name, each as its arguments. */
    static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        // A call matches on its first element, the name. The scan holds the list's lock.
        synchronized (Engine.calls) {
            for (Object[] call : Engine.calls) if (call[0].equals(name)) found.add(call);
        }
        return found;
    }

    /** The values of each event that reached this listener. */
    static List<Object[]> events(long listener) {
        List<Object[]> found = new ArrayList<>();
        // An "events" call keeps the listener at index 1 and the values array at index 2.
        for (Object[] call : calls("events")) if ((long) call[1] == listener) found.add((Object[]) call[2]);
        return found;
    }
}
