/*
 * Hosts the native code in a NativeActivity and keeps a hidden 1x1 EditText in step with the
 * editor state that native code pushes through syncEditor, so the soft keyboard edits a real
 * Android text buffer. Keyboard edits flow back through publishSoon or publish into the native
 * editorChanged, tagged with the current target, epoch and a rising sequence number so that stale
 * updates from either side can be dropped. updateViewport measures the visible area after each
 * layout pass, reports keyboard visibility to a registered listener, and forwards the safe
 * rectangle to native viewportChanged only when it differs from the last one sent. Lifecycle,
 * permission, activity-result and intent callbacks are passed on to Device.
 */
package dev.teltezo;

import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.TextAttribute;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

public class TeltezoActivity extends NativeActivity {
    /**
     * Together with lastWidth and lastHeight, this holds the last values sent to viewportChanged,
     * so layout passes that change nothing are not reported again.
     */
    private final Rect lastViewport = new Rect();
    /**
     * syncing is true while syncEditor writes into the editor, so the listeners it triggers do not
     * echo native text back; publishPending lets at most one posted publish wait at a time.
     */
    private boolean closing, syncing, publishPending;
    /**
     * A Boolean so that null can mean nothing has been reported yet, which forces the next
     * updateViewport to send the current state.
     */
    private Boolean lastKeyboardVisible;
    /**
     * target names the bound native editor, and 0 means none is bound; epoch is its generation;
     * sent is the last sequence number handed out, and syncEditor also compares incoming sequences
     * against it; keyboardListener is 0 until a token is registered.
     */
    private long target, epoch, sent, keyboardListener;
    /**
     * flags holds the bits from syncEditor: 2 selects multi-line input, 4 adds password variation
     * and 8 selects the send action.
     */
    private int flags, lastWidth, lastHeight;
    private EditText editor;

    private void prepareAssets() throws Exception { TeltezoAssets.install(this); }

    @Override protected void onCreate(Bundle saved) {
        // Device.activity is set before super.onCreate, so code reached while the native side
        // starts up can already find this activity.
        Device.activity = this; super.onCreate(saved);
        // The editor stays invisible and unfocusable until syncEditor binds a target; its only job
        // is to give the input method a text buffer.
        editor = new Editor(); editor.setAlpha(0); editor.setBackgroundColor(0);
        editor.setPadding(0, 0, 0, 0); editor.setFocusable(false);
        editor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ((ViewGroup) findViewById(android.R.id.content)).addView(editor, new FrameLayout.LayoutParams(1, 1));
        // Every text change asks for a publish; publishSoon itself ignores changes made while
        // syncing.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { publishSoon(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        editor.setOnEditorActionListener((view, action, event) -> {
            // In multi-line mode without the send bit, returning false leaves the action to the
            // editor's default handling; in every other mode the action is consumed and, if a
            // target is bound, the text is sent with action 13.
            if ((flags & 2) != 0 && (flags & 8) == 0) return false;
            if (target != 0) publish(13); return true;
        });
        // Re-measuring after every global layout is how keyboard show/hide and size changes reach
        // native code.
        getWindow().getDecorView().getViewTreeObserver()
            .addOnGlobalLayoutListener(this::updateViewport);
        // The launch intent takes the same Device.onNewIntent path as intents that arrive later.
        Device.onNewIntent(getIntent());
    }

    private InputMethodManager ime() {
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }
    /**
     * Callable from any thread because the work runs on the UI thread; clearing
     * lastKeyboardVisible makes the new listener receive the current visibility at once.
     */
    void listenForKeyboard(long token) {
        runOnUiThread(() -> {
            keyboardListener = token;
            lastKeyboardVisible = null;
            updateViewport();
        });
    }
    private void updateViewport() {
        if (closing) return;
        View decor = getWindow().getDecorView(); Rect viewport = new Rect();
        decor.getWindowVisibleDisplayFrame(viewport); int[] origin = new int[2];
        // The visible frame is in screen coordinates; shifting it by the decor's screen origin
        // makes it decor-local.
        decor.getLocationOnScreen(origin); viewport.offset(-origin[0], -origin[1]);
        int width = decor.getWidth(), height = decor.getHeight();
        // Without inset information, treat more than 100dp hidden at the bottom as an open keyboard
        boolean keyboard = height - viewport.bottom > getResources().getDisplayMetrics().density * 100f;
        // On API 30 and later the inset API replaces the height guess, and the bottom edge is
        // limited by whichever of the system bars or the keyboard is taller. Example: height 2400,
        // safe.bottom 48 and ime.bottom 900 give a bottom of at most 1500.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = decor.getRootWindowInsets();
            if (insets != null) {
                Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                );
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                keyboard = insets.isVisible(WindowInsets.Type.ime());
                viewport.left = Math.max(viewport.left, safe.left);
                viewport.top = Math.max(viewport.top, safe.top);
                viewport.right = Math.min(viewport.right, width - safe.right);
                viewport.bottom = Math.min(viewport.bottom,
                    height - Math.max(safe.bottom, ime.bottom));
            }
        }
        // The listener hears only about changes, plus once right after it is registered.
        if (keyboardListener != 0 && (lastKeyboardVisible == null
                || lastKeyboardVisible != keyboard)) {
            lastKeyboardVisible = keyboard;
            Device.events(keyboardListener, keyboard);
        }
        viewport.intersect(0, 0, width, height);
        // Size is compared separately because the decor can resize while the clamped viewport
        // stays the same.
        if (viewport.equals(lastViewport) && width == lastWidth
                && height == lastHeight) {
            return;
        }
        lastViewport.set(viewport); lastWidth = width; lastHeight = height;
        viewportChanged(viewport.left, viewport.top, viewport.right, viewport.bottom, width, height);
    }

    /**
     * The text is decoded on the calling thread and everything else runs on the UI thread. A new
     * target or epoch is a reset that is always applied and restarts numbering. Otherwise a
     * sequence below sent is older than a local edit still in flight and is dropped; with sent =
     * 5, sequence 4 is ignored and 5 is applied.
     */
    public void syncEditor(long nextTarget, long nextEpoch, byte[] raw, int start, int end, int nextFlags, long sequence, boolean focus) {
        String text = new String(raw, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            if (closing || editor == null) return;
            boolean reset = target != nextTarget || epoch != nextEpoch;
            if (!reset && sequence < sent) return;
            boolean config = flags != nextFlags;
            target = nextTarget; epoch = nextEpoch; flags = nextFlags;
            // A pending publish for the old binding is abandoned; its posted runnable also checks
            // target and epoch before sending.
            if (reset) { sent = 0; publishPending = false; }
            syncing = true;
            try {
                // Input type and IME options are reapplied only when flags or the binding change.
                if (config || reset) {
                    int type = (nextFlags & 2) != 0 ? InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        : InputType.TYPE_CLASS_TEXT;
                    if ((nextFlags & 4) != 0) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    editor.setInputType(type);
                    editor.setImeOptions(((flags & 8) != 0 ? EditorInfo.IME_ACTION_SEND :
                        (flags & 2) != 0 ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE)
                            | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    // Drops composing spans so an unfinished composition does not carry over into
                    // the new configuration.
                    BaseInputConnection.removeComposingSpans(editor.getText());
                }
                // Replacing the text only when it differs leaves existing spans in place when only
                // the selection moved.
                if (!editor.getText().toString().equals(text)) editor.setText(text);
                // Native offsets are clamped to the text length: with 10 chars, start -3 becomes 0
                // and end 25 becomes 10.
                Selection.setSelection(editor.getText(),
                    Math.max(0, Math.min(start, text.length())),
                    Math.max(0, Math.min(end, text.length())));
            } finally { syncing = false; }
            if (target != 0) {
                editor.setFocusableInTouchMode(true); editor.requestFocus();
                // restartInput makes the IME reread type and options and open a new connection,
                // whose wrapper captures the new target and epoch.
                if (reset || config) ime().restartInput(editor);
                if (focus || reset) ime().showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            } else {
                // A target of 0 means unbound, so the keyboard is hidden and the editor made
                // unfocusable again.
                ime().hideSoftInputFromWindow(editor.getWindowToken(), 0);
                editor.clearFocus(); editor.setFocusable(false);
            }
            // Showing or hiding the keyboard changes the viewport, so it is measured again here.
            updateViewport();
        });
    }
    private native void editorChanged(long target, long epoch, long sequence, byte[] text, int start, int end, int action);
    private native void viewportChanged(int safeLeft, int safeTop, int safeRight, int safeBottom, int width, int height);
    /**
     * Coalesces bursts: the first change reserves the next sequence number and posts one runnable,
     * and later changes are absorbed because the runnable reads the editor only when it runs. It
     * sends nothing if the binding changed or a newer sequence, such as an action publish, was
     * issued in the meantime.
     */
    private void publishSoon() {
        if (syncing || target == 0 || publishPending || closing) return;
        publishPending = true; long boundTarget = target, boundEpoch = epoch, sequence = ++sent;
        editor.post(() -> {
            if (boundTarget != target || boundEpoch != epoch) return; publishPending = false;
            if (sequence == sent && !syncing && !closing) published(sequence, 0);
        });
    }
    /**
     * Action publishes skip coalescing and take their own sequence number, which makes any pending
     * coalesced publish stale.
     */
    private void publish(int action) { if (target != 0 && !closing) published(++sent, action); }
    private void published(long sequence, int action) {
        // The selection offsets are EditText char indices, while the text goes out as UTF-8 bytes.
        editorChanged(target, epoch, sequence, editor.getText().toString().getBytes(StandardCharsets.UTF_8),
            editor.getSelectionStart(), editor.getSelectionEnd(), action);
    }

    private final class Editor extends EditText {
        Editor() { super(TeltezoActivity.this); setFocusableInTouchMode(true); }
        /**
         * Selection moves are published as well as text edits.
         */
        @Override protected void onSelectionChanged(int start, int end) { super.onSelectionChanged(start, end); publishSoon(); }
        /**
         * Each connection captures the binding current at its creation, and once syncEditor
         * changes target or epoch or the activity is closing, every editing call through it
         * returns false. Late IME input therefore cannot land in a new editor state. Calls that
         * change text or selection schedule a publish after delegating.
         */
        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            InputConnection base = super.onCreateInputConnection(info); if (base == null) return null;
            long boundTarget = target, boundEpoch = epoch;
            return new InputConnectionWrapper(base, false) {
                private boolean live() { return !closing && boundTarget != 0 && boundTarget == target && boundEpoch == epoch; }
                @Override public boolean commitText(CharSequence c, int p) { if (!live()) return false; boolean done = super.commitText(c, p); publishSoon(); return done; }
                @Override public boolean commitText(CharSequence c, int p, TextAttribute a) { if (!live()) return false; boolean done = super.commitText(c, p, a); publishSoon(); return done; }
                @Override public boolean setComposingText(CharSequence c, int p) { if (!live()) return false; boolean done = super.setComposingText(c, p); publishSoon(); return done; }
                @Override public boolean setComposingText(CharSequence c, int p, TextAttribute a) { if (!live()) return false; boolean done = super.setComposingText(c, p, a); publishSoon(); return done; }
                @Override public boolean finishComposingText() { if (!live()) return false; boolean done = super.finishComposingText(); publishSoon(); return done; }
                @Override public boolean setComposingRegion(int s, int e) { return live() && super.setComposingRegion(s, e); }
                @Override public boolean setComposingRegion(int s, int e, TextAttribute a) { return live() && super.setComposingRegion(s, e, a); }
                @Override public boolean setSelection(int s, int e) { if (!live()) return false; boolean done = super.setSelection(s, e); publishSoon(); return done; }
                @Override public boolean deleteSurroundingText(int before, int after) { if (!live()) return false; boolean done = super.deleteSurroundingText(before, after); publishSoon(); return done; }
                @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) { if (!live()) return false; boolean done = super.deleteSurroundingTextInCodePoints(before, after); publishSoon(); return done; }
                @Override public boolean sendKeyEvent(KeyEvent event) {
                    if (!live()) return false; int keyCode = event.getKeyCode(), action = event.getAction();
                    // Plain digit keys are committed as text rather than passed on as key events
                    if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0
                            && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
                        if (!event.isCtrlPressed() && !event.isAltPressed() && !event.isMetaPressed()) {
                            int unicode = event.getUnicodeChar();
                            if (unicode >= '0' && unicode <= '9') {
                                if (action == KeyEvent.ACTION_DOWN)
                                    return commitText(String.valueOf((char) unicode), 1);
                                if (action == KeyEvent.ACTION_UP)
                                    return true;
                            }
                        }
                    }
                    // A multi-character event with KEYCODE_UNKNOWN carries its text in
                    // getCharacters, so it is committed as text.
                    if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN
                            && event.getCharacters() != null && !event.getCharacters().isEmpty())
                        return commitText(event.getCharacters(), 1);
                    return super.sendKeyEvent(event);
                }
                // Editor actions are only gated here; the action listener set in onCreate does the
                // publishing.
                @Override public boolean performEditorAction(int action) { return live() && super.performEditorAction(action); }
                @Override public boolean performContextMenuAction(int action) { if (!live()) return false; boolean done = super.performContextMenuAction(action); publishSoon(); return done; }
                @Override public boolean commitCompletion(CompletionInfo a) { if (!live()) return false; boolean done = super.commitCompletion(a); publishSoon(); return done; }
                @Override public boolean commitCorrection(CorrectionInfo c) { if (!live()) return false; boolean done = super.commitCorrection(c); publishSoon(); return done; }
                @Override public boolean replaceText(int s, int e, CharSequence c, int p, TextAttribute a) { if (!live()) return false; boolean done = super.replaceText(s, e, c, p, a); publishSoon(); return done; }
            };
        }
    }
    @Override protected void onResume() { super.onResume(); Device.resumed = true; }
    /**
     * resumed is cleared before super.onPause, the reverse of onResume's order.
     */
    @Override protected void onPause() { Device.resumed = false; super.onPause(); }
    /**
     * closing is set first so that viewport, sync and publish callbacks arriving during teardown
     * do nothing.
     */
    @Override protected void onDestroy() { closing = true; super.onDestroy(); }
    @Override public void onRequestPermissionsResult(int request, String[] keys, int[] grants) {
        Device.onPermissionsResult(request, keys, grants);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Device.onActivityResult(request, result, data);
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); Device.onNewIntent(intent);
    }
}
