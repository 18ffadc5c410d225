// Stand-in for the native engine, which is not built here: Device's natives record each call with
// its arguments, in order, and print it as one line. nativeHttp answers with the bytes of the host
// and request it was given; nativeAudio opens nothing and answers -1.
package engine;

import android.content.Intent;

import dev.teltezo.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Device.class)
public class Engine {
    /** Each call as {name, arguments...}; the values of events stay one Object[]. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... arguments) {
        Object[] call = new Object[arguments.length + 1];
        call[0] = name;
        System.arraycopy(arguments, 0, call, 1, arguments.length);
        calls.add(call);
        StringBuilder line = new StringBuilder("engine: ").append(name).append('(');
        for (int i = 0; i < arguments.length; i++) {
            Object a = arguments[i];
            line.append(i > 0 ? ", " : "").append(a instanceof byte[]
                    ? new String((byte[]) a, StandardCharsets.UTF_8)
                    : a instanceof Object[] ? Arrays.deepToString((Object[]) a)
                    : a instanceof int[] ? Arrays.toString((int[]) a) : String.valueOf(a));
        }
        System.out.println(line.append(')'));
    }

    @Implementation
    protected static void events(long listener, Object... values) {
        record("events", listener, values);
    }

    @Implementation
    protected static void onPermissionsResult(int request, String[] keys, int[] grants) {
        record("onPermissionsResult", request, keys, grants);
    }

    @Implementation
    protected static void onActivityResult(int request, int result, Intent data) {
        record("onActivityResult", request, result, data);
    }

    @Implementation
    protected static int nativeAudio(String host, String url) {
        record("nativeAudio", host, url);
        return -1;
    }

    @Implementation
    protected static byte[] nativeHttp(String host, String request) {
        record("nativeHttp", host, request);
        return (host + " " + request).getBytes(StandardCharsets.UTF_8);
    }
}
