// Stand-in for the native engine's side of TeltezoActivity: its two natives are recorded by Engine.
package engine;

import dev.teltezo.TeltezoActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TeltezoActivity.class)
public class ShadowTeltezoActivity extends ShadowNativeActivity {
    @Implementation
    protected void editorChanged(long n, long g, long s, byte[] raw, int st, int en, int ac) {
        Engine.record("editorChanged", n, g, s, raw, st, en, ac);
    }

    @Implementation
    protected void viewportChanged(int safeLeft, int safeTop, int safeRight, int safeBottom, int width, int height) {
        Engine.record("viewportChanged", safeLeft, safeTop, safeRight, safeBottom, width, height);
    }
}
