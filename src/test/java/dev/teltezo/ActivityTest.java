/*
 * Tests TeltezoActivity as the engine drives it: launch and lifecycle state, the editor that
 * mirrors the engine's text field, and the soft keyboard reported through window insets. Each test
 * syncs state in through syncEditor or TeltezoNative.call. It then runs the main looper with
 * idle() and checks the calls the engine recorded, as Host collects them.
 */
package dev.teltezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ActivityTest extends Host {
    private EditText editor() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the activity adds its EditText as the last child of the content view.
        return (EditText) content.getChildAt(content.getChildCount() - 1);
    }

    private void sync(long target, long epoch, String text, int start, int end, int flags, long sequence) {
        // The text goes in as UTF-8 bytes. Idling runs any work the sync posted to the main thread
        // before the test asserts on the editor.
        activity.syncEditor(target, epoch, text.getBytes(StandardCharsets.UTF_8), start, end, flags, sequence, true);
        idle();
    }

    /** The last editorChanged: its sequence, text, selection and action. */
    private static Object[] changed() {
        List<Object[]> all = calls("editorChanged");
        Object[] call = all.get(all.size() - 1);
        // Arguments 3 to 7 of the recorded call hold these values. The text arrives as UTF-8 bytes
        // and is decoded here so it can be compared as a String.
        return new Object[] {call[3], new String((byte[]) call[4], StandardCharsets.UTF_8), call[5], call[6], call[7]};
    }

    @Test
    public void launch() throws Exception {
        assertSame(activity, Device.activity);
        assertTrue(editor() != null);
        assertTrue(Device.resumed);
        controller.pause();
        assertFalse(Device.resumed);
        controller.resume();
        assertTrue(Device.resumed);
        View decor = activity.getWindow().getDecorView();
        Object[] viewport = calls("viewportChanged").get(0);
        // Arguments 5 and 6 of the first viewportChanged carry the decor view's width and height.
        assertEquals(decor.getWidth(), viewport[5]);
        assertEquals(decor.getHeight(), viewport[6]);
        // No event has reached listener 7 yet. Registering it then delivers the held launch
        // intent, whose action is MAIN.
        assertTrue(events(7).isEmpty());
        TeltezoNative.call(activity, "android.listen", new JSONObject(), 7);
        assertEquals(Intent.ACTION_MAIN, ((JSONObject) events(7).get(0)[0]).get("action"));
    }

    @Test
    public void textField() {
        EditText editor = editor();
        // The selection -1..99 lies outside the text. The editor shows 0..5, clamped to the five
        // characters of "héllo", even though the text is six UTF-8 bytes. Flags 4 | 8 yield
        // password input and the send action.
        sync(1, 1, "héllo", -1, 99, 4 | 8, 0);
        assertEquals("héllo", editor.getText().toString());
        assertEquals(0, editor.getSelectionStart());
        assertEquals(5, editor.getSelectionEnd());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEND, editor.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertTrue(editor.hasFocus());
        InputConnection input = editor.onCreateInputConnection(new EditorInfo());
        // Moving the selection makes the editor report a change, whose sequence becomes the
        // baseline for the asserts below.
        input.setSelection(5, 5);
        idle();
        long sequence = (long) changed()[0];
        input.commitText("é", 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
        idle();
        // Both the committed "é" and the key 7, sent before one idle(), show up under a single
        // sequence step. The caret stands after the seventh character.
        assertArrayEquals(new Object[] {sequence + 1, "hélloé7", 7, 7, 0}, changed());
        input.deleteSurroundingText(1, 0);
        idle();
        assertArrayEquals(new Object[] {sequence + 2, "hélloé", 6, 6, 0}, changed());
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The editor action is reported on the spot, with no idle, keeping the text and selection
        // and carrying 13 as its action.
        assertArrayEquals(new Object[] {sequence + 3, "hélloé", 6, 6, 13}, changed());
    }

    @Test
    public void staleUpdateIsDroppedUntilANewEpoch() {
        EditText editor = editor();
        sync(1, 1, "a", 1, 1, 0, 0);
        editor.onCreateInputConnection(new EditorInfo()).commitText("b", 1);
        idle();
        long sent = (long) changed()[0];
        // A sync whose sequence is older than the last change the editor sent is dropped, so the
        // local edit "ab" survives.
        sync(1, 1, "old", 0, 0, 0, sent - 1);
        assertEquals("ab", editor.getText().toString());
        // A sequence equal to the last one sent is applied.
        sync(1, 1, "new", 0, 0, 0, sent);
        assertEquals("new", editor.getText().toString());
        // A new epoch is applied even with sequence 0, resetting the ordering check.
        sync(1, 2, "reset", 0, 0, 0, 0);
        assertEquals("reset", editor.getText().toString());
    }

    @Test
    public void multiLineKeepsItsEnterAndTargetZeroLetsGo() {
        EditText editor = editor();
        // Flag 2 makes the field multi-line. An IME_ACTION_NONE action then sends no change,
        // because Enter stays a newline.
        sync(1, 1, "a", 1, 1, 2, 0);
        assertTrue((editor.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        int before = calls("editorChanged").size();
        editor.onEditorAction(EditorInfo.IME_ACTION_NONE);
        assertEquals(before, calls("editorChanged").size());
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        // Target 0 releases the field: the keyboard hides and the editor loses focus and can no
        // longer take it.
        sync(0, 1, "", 0, 0, 0, 0);
        assertFalse(shadowOf(ime).isSoftInputVisible());
        assertFalse(editor.hasFocus());
        assertFalse(editor.isFocusable());
    }

    @Test
    public void keyboard() throws Exception {
        TeltezoNative.call(activity, "android.keyboard.listen", new JSONObject(), 9);
        // Registering reports the current state at once: the keyboard is hidden.
        assertArrayEquals(new Object[] {false}, events(9).get(0));
        InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(insets.getState(), true);
        // An IME inset whose frame starts at y = 270 is made visible. After idle, the listener
        // hears true, and the next viewportChanged carries 270 as argument 4.
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, 270, 320, 470).setVisible(true);
        insets.onStateChanged(state);
        idle();
        assertArrayEquals(new Object[] {true}, events(9).get(1));
        assertEquals(270, calls("viewportChanged").get(1)[4]);
    }
}
