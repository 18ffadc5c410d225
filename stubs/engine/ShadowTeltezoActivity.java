// Stand-in for the native engine's side of TeltezoActivity: its two natives are recorded by Engine.
package engine;

import dev.teltezo.TeltezoActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TeltezoActivity.class)
public class ShadowTeltezoActivity extends ShadowNativeActivity {
    @Implementation
    protected void editorChanged(long target, long epoch, long sequence, byte[] text, int start, int end, int action) {
        Engine.record("editorChanged", target, epoch, sequence, text, start, end, action);
    }

    @Implementation
    protected void viewportChanged(int safeLeft, int safeTop, int safeRight, int safeBottom, int width, int height) {
        Engine.record("viewportChanged", safeLeft, safeTop, safeRight, safeBottom, width, height);
    }
}
