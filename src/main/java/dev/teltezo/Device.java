/*
 * Gives the native engine the Java state it reads: the running activity and whether it is resumed.
 * It also hands tasks to the main thread and passes new intents on to TeltezoNative. The engine's
 * calls into Java land on the native methods declared here, and their results come back through
 * them.
 */
package dev.teltezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The Java side of the native engine: the state it reads, the main-thread hand-off, and its JNI
 * entry points.
 */
public final class Device {
    /** The running TeltezoActivity, set before the native code starts. */
    static Activity activity;
    /**
     * Whether the activity is in the foreground. The activity tests expect it false after pause
     * and true again after resume.
     */
    static boolean resumed;

    private Device() {
    }

    /** Runs the task on the main thread, always posted, whatever thread calls. */
    static void ui(Runnable task) {
        // A fresh Handler is bound to the main looper on each call. Because the task is always
        // queued, a caller already on the main thread sees it run later, never inline.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Holds the Intent for "android.listen", or hands it on when a listener is registered. */
    static void onNewIntent(Intent intent) {
        TeltezoNative.deliver(intent);
    }

    static native void events(long listener, Object... values);
    static native void onPermissionsResult(int request, String[] keys, int[] grants);
    static native void onActivityResult(int request, int result, Intent data);
    /** A file descriptor for the host's audio URL, or -1. */
    static native int nativeAudio(String host, String url);
    /** The engine's raw HTTP response to the host's request. */
    static native byte[] nativeHttp(String host, String request);
}
