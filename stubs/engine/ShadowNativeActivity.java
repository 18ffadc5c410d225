// Stand-in for android.app.NativeActivity's start under Robolectric: onCreate runs Activity.onCreate
// and loads no native library (there is no lib<name>.so here, and no dalvik class loader).
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle saved) {
        // NativeActivity also takes the window's surface and input queue here; this stub skips
        // both.
        reflector(ActivityReflector.class, real).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle saved);
    }
}
