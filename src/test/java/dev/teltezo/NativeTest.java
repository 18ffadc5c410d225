/*
 * Tests the operations TeltezoNative.call dispatches by name. These include starting activities
 * directly or for a result through TeltezoResult, broadcasts, the held-intent queue behind
 * android.listen, package info, and content-provider queries. Some operations return their answer
 * from call, with listener 0. Others report through events to the listener passed in, usually
 * after the main looper runs. Malformed arguments and unknown names throw IllegalArgumentException
 * straight from call.
 */
package dev.teltezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NativeTest extends Host {
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private Intent started() {
        idle();
        // The start is posted to the main thread, so the looper runs before the started intent is
        // read.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        // Extras are [name, type, value] triples. The long comes as a string, and 9000000000 must
        // arrive intact beyond int range. The bytes come as base64, expected as {1, 2}, and the
        // bundle nests more triples.
        TeltezoNative.call(activity, "android.start", json("{action: 'a.VIEW', data: 'https://x.test/p', type: 'text/plain',"
                + " component: 'com.ex/.Main', categories: ['c.ONE'], flags: 4, extras: [['s', 'string', 'x'], ['i', 'int', 3],"
                + " ['l', 'long', '9000000000'], ['d', 'double', 1.5], ['f', 'float', 2.5], ['b', 'bool', true], ['y', 'bytes', 'AQI='],"
                + " ['ss', 'strings', ['p', 'q']], ['n', 'null', null], ['bd', 'bundle', [['k', 'int', 1]]]]}"), 11);
        Intent intent = started();
        assertEquals("a.VIEW", intent.getAction());
        assertEquals("https://x.test/p", intent.getDataString());
        assertEquals("text/plain", intent.getType());
        // The leading dot in "com.ex/.Main" is expanded with the package, giving the class
        // com.ex.Main.
        assertEquals("com.ex.Main", intent.getComponent().getClassName());
        assertTrue(intent.hasCategory("c.ONE"));
        assertEquals(4, intent.getFlags());
        assertEquals("x", intent.getStringExtra("s"));
        assertEquals(3, intent.getIntExtra("i", 0));
        assertEquals(9000000000L, intent.getLongExtra("l", 0));
        assertEquals(1.5, intent.getDoubleExtra("d", 0), 0);
        assertEquals(2.5f, intent.getFloatExtra("f", 0), 0);
        assertTrue(intent.getBooleanExtra("b", false));
        assertArrayEquals(new byte[] {1, 2}, intent.getByteArrayExtra("y"));
        assertArrayEquals(new String[] {"p", "q"}, intent.getStringArrayExtra("ss"));
        assertTrue(intent.hasExtra("n"));
        assertEquals(1, intent.getBundleExtra("bd").getInt("k"));
        // A successful start reports "ok" with a null second value.
        assertArrayEquals(new Object[] {"ok", null}, events(11).get(0));
    }

    @Test
    public void startErrorsAndBadIntents() throws Exception {
        // Robolectric now refuses activities nothing resolves. The failure comes back as an error
        // event naming the action, not as an exception.
        shadowOf(activity.getApplication()).checkActivities(true);
        TeltezoNative.call(activity, "android.start", json("{action: 'no.such.ACTION'}"), 12);
        idle();
        assertEquals("error", events(12).get(0)[0]);
        assertTrue(((String) events(12).get(0)[1]).contains("no.such.ACTION"));
        // An unsupported extra type and a component without a package are rejected as call
        // returns, before any event.
        for (String bad : new String[] {"{extras: [['k', 'short', 1]]}", "{component: 'nopackage'}"}) {
            try {
                TeltezoNative.call(activity, "android.start", json(bad), 12);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Starts for a result and runs TeltezoResult as Android would, with the real Intent it launched. */
    private ActivityController<TeltezoResult> forResult(String arguments, long listener) throws Exception {
        TeltezoNative.call(activity, "android.startForResult", json(arguments), listener);
        // TeltezoResult is built with the intent the start actually launched, as Android would
        // create it.
        return Robolectric.buildActivity(TeltezoResult.class, started()).setup();
    }

    @Test
    public void startForResult() throws Exception {
        ActivityController<TeltezoResult> result = forResult("{action: 'a.PICK'}", 13);
        TeltezoResult host = result.get();
        Intent real = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("a.PICK", real.getAction());
        // Hands TeltezoResult the picked intent with RESULT_OK. The single event, sent by the time
        // it is destroyed, carries the result code and the returned intent, whose extras are
        // triples again.
        shadowOf(host).receiveResult(real, Activity.RESULT_OK, new Intent("a.PICKED").putExtra("k", "v"));
        result.pause().stop().destroy();
        assertEquals(1, events(13).size());
        Object[] event = events(13).get(0);
        assertEquals("ok", event[0]);
        JSONObject payload = (JSONObject) event[2];
        assertEquals(Activity.RESULT_OK, payload.getInt("resultCode"));
        assertEquals("a.PICKED", payload.getJSONObject("intent").getString("action"));
        assertEquals("[[\"k\",\"string\",\"v\"]]", payload.getJSONObject("intent").getJSONArray("extras").toString());
    }

    @Test
    public void startForResultCancelledOrRefused() throws Exception {
        ActivityController<TeltezoResult> result = forResult("{action: 'a.PICK'}", 14);
        result.get().finish();
        result.pause().stop().destroy();
        // Finishing without a result reports a cancelled error with no payload.
        assertArrayEquals(new Object[] {"error", "cancelled", null}, events(14).get(0));
        shadowOf(activity.getApplication()).checkActivities(true);
        // A start the system refuses is reported exactly once, as an error naming the action.
        forResult("{action: 'no.such.ACTION'}", 15).pause().stop().destroy();
        assertEquals(1, events(15).size());
        assertEquals("error", events(15).get(0)[0]);
        assertTrue(((String) events(15).get(0)[1]).contains("no.such.ACTION"));
    }

    @Test
    public void broadcast() throws Exception {
        List<String> received = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("k"));
            }
        }, new IntentFilter("a.PING"), Context.RECEIVER_EXPORTED);
        TeltezoNative.call(activity, "android.broadcast", json("{action: 'a.PING', permission: null, extras: [['k', 'string', 'open']]}"), 16);
        // This app holds no a.PERMISSION, so only the unrestricted broadcast reaches the receiver.
        // Both sends still report "ok".
        TeltezoNative.call(activity, "android.broadcast", json("{action: 'a.PING', permission: 'a.PERMISSION', extras: [['k', 'string', 'held']]}"), 16);
        idle();
        assertEquals(List.of("open"), received);
        assertEquals(List.of("ok", "ok"), List.of(events(16).get(0)[0], events(16).get(1)[0]));
    }

    @Test
    public void listenKeepsTheLast16InOrder() throws Exception {
        // Seventeen intents arrive before anyone listens. Only the last 16, a.N1 to a.N16, are
        // kept in order and replayed on registration, and a.LATER then goes straight to the
        // listener.
        for (int i = 0; i < 17; i++) controller.newIntent(new Intent("a.N" + i));
        TeltezoNative.call(activity, "android.listen", new JSONObject(), 17);
        controller.newIntent(new Intent("a.LATER"));
        List<Object[]> events = events(17);
        assertEquals(17, events.size());
        for (int i = 0; i < 16; i++) assertEquals("a.N" + (i + 1), ((JSONObject) events.get(i)[0]).get("action"));
        assertEquals("a.LATER", ((JSONObject) events.get(16)[0]).get("action"));
    }

    @Test
    public void packages() throws Exception {
        JSONObject self = (JSONObject) TeltezoNative.call(activity, "android.self", null, 0);
        assertEquals("dev.teltezo", self.getString("name"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        other.versionName = "2.1";
        other.setLongVersionCode(21);
        other.signatures = new Signature[] {new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(other);
        JSONObject info = (JSONObject) TeltezoNative.call(activity, "android.package", json("{name: 'com.other'}"), 0);
        // Package info is a JSON object with keys in this order, and each signature is given as
        // its char string.
        assertEquals("{\"name\":\"com.other\",\"versionName\":\"2.1\",\"versionCode\":21,\"signatures\":[\"0102\"]}", info.toString());
        // A missing package gives null. An unknown operation name throws.
        assertNull(TeltezoNative.call(activity, "android.package", json("{name: 'com.missing'}"), 0));
        try {
            TeltezoNative.call(activity, "android.nothing", null, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A provider that keeps what it was asked and answers two rows; "secret" is refused. */
    public static class Provider extends ContentProvider {
        /**
         * Holds the arguments of the last query, shared across instances because it is static.
         */
        static Object[] asked;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The refusal is a SecurityException, which the query tests expect to turn into a null
            // result.
            if (uri.getPath().equals("/secret")) throw new SecurityException("refused");
            asked = new Object[] {projection, selection, args, sort};
            MatrixCursor cursor = new MatrixCursor(new String[] {"name", "n", "x", "b", "z"});
            // The cells cover string, long, double, blob and null, one of each per row.
            cursor.addRow(new Object[] {"c", 3L, 2.5, new byte[] {3}, null});
            cursor.addRow(new Object[] {"b", 2L, 1.5, new byte[] {2}, null});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void query() throws Exception {
        Robolectric.setupContentProvider(Provider.class, "dev.teltezo.test");
        Object rows = TeltezoNative.call(activity, "android.query", json("{uri: 'content://dev.teltezo.test/t',"
                + " projection: ['name', 'n', 'x', 'b', 'z'], selection: 'n > ?', args: ['1'], sort: 'n DESC'}"), 0);
        // Each row is a list of [column, type, value] triples. Longs come as strings, doubles as
        // numbers, blobs as base64, and nulls with type "null".
        assertEquals("[[[\"name\",\"string\",\"c\"],[\"n\",\"long\",\"3\"],[\"x\",\"double\",2.5],[\"b\",\"bytes\",\"Aw==\"],[\"z\",\"null\",null]],"
                + "[[\"name\",\"string\",\"b\"],[\"n\",\"long\",\"2\"],[\"x\",\"double\",1.5],[\"b\",\"bytes\",\"Ag==\"],[\"z\",\"null\",null]]]", rows.toString());
        // Projection, selection, arguments and sort order reach the provider unchanged.
        assertArrayEquals(new Object[] {new String[] {"name", "n", "x", "b", "z"}, "n > ?", new String[] {"1"}, "n DESC"}, Provider.asked);
    }

    @Test
    public void queryLimitAndRefusals() throws Exception {
        Robolectric.setupContentProvider(Provider.class, "dev.teltezo.test");
        // limit 1 cuts the provider's two rows to one.
        assertEquals(1, ((JSONArray) TeltezoNative.call(activity, "android.query", json("{uri: 'content://dev.teltezo.test/t', limit: 1}"), 0)).length());
        assertNull(TeltezoNative.call(activity, "android.query", json("{uri: 'content://dev.teltezo.test/secret'}"), 0));
        // Both a refused query and a provider that does not exist give null rather than an
        // exception.
        assertNull(TeltezoNative.call(activity, "android.query", json("{uri: 'content://no.such.provider/t'}"), 0));
    }
}
