// The start: Android's part and no more. The launcher Intent comes from the package manager, and
// TeltezoActivity runs with it (create, start, resume, shown); the engine's calls print as they come.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import dev.teltezo.TeltezoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Launches TeltezoActivity as the manifest does and runs the main looper. */
    public static ActivityController<TeltezoActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<TeltezoActivity> controller = Robolectric.buildActivity(TeltezoActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        launch();
    }
}
