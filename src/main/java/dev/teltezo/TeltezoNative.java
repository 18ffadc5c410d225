/*
 * Bridges JSON requests to Android platform calls: call() maps an operation name to building and
 * starting or broadcasting an Intent, reading package metadata, or querying a content provider,
 * and returns a JSON value or null. Side effects are queued through Device.ui, and their outcome
 * arrives later as listener events instead of a return value. Intents and extras travel as JSON
 * both ways: intent() and put() decode the [key, typeTag, value] triples that describe() and
 * typed() produce, so both sides must keep matching tags. Incoming Intents that arrive before any
 * listener registers are buffered in a shared queue, which android.listen drains.
 */
package dev.teltezo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Teltezo's general-purpose native escape hatch: any Intent, any broadcast, any provider query, any installed package. */
final class TeltezoNative {
    /**
     * A side effect that may throw, so report() can turn its outcome into a single event.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Incoming Intent descriptions waiting for a listener, oldest first; it is also the lock
     * guarding listener, so queuing and registration never interleave.
     */
    private static final ArrayDeque<JSONObject> pending = new ArrayDeque<>();
    /**
     * Zero means no listener has registered yet; only android.listen sets it.
     */
    private static long listener;

    private TeltezoNative() {
    }

    /**
     * Package info and query return their result directly; start, broadcast and the listen
     * operations return null and report later through the listener passed in.
     */
    static Object call(Activity activity, String operation, JSONObject arguments, long listener) throws Exception {
        switch (operation) {
            case "android.start" -> {
                // The Intent is built before scheduling, so malformed arguments throw straight to
                // the caller instead of becoming a listener error.
                Intent intent = intent(arguments);
                Device.ui(() -> report(listener, () -> activity.startActivity(intent)));
            }
            case "android.startForResult" -> {
                // The real Intent stays in TeltezoResult's table, and only the wrapper is launched.
                // If the wrapper itself cannot start, the error is sent here because no
                // TeltezoResult instance exists to report it.
                Intent wrapper = TeltezoResult.request(activity, intent(arguments), listener);
                Device.ui(() -> {
                    try {
                        activity.startActivity(wrapper);
                    } catch (Throwable error) {
                        Device.events(listener, "error", error.toString(), null);
                    }
                });
            }
            case "android.broadcast" -> {
                Intent intent = intent(arguments);
                // A missing or JSON-null permission gives null, so receivers need not hold any
                // permission to get the broadcast.
                String permission =
                        arguments.isNull("permission") ? null : arguments.optString("permission", null);
                Device.ui(() -> report(listener, () -> activity.sendBroadcast(intent, permission)));
            }
            case "android.listen" -> {
                // deliver() uses the same lock, so an Intent arriving mid-drain waits and then
                // goes straight to the new listener after the queued ones, keeping arrival order.
                synchronized (pending) {
                    TeltezoNative.listener = listener;
                    while (!pending.isEmpty()) {
                        Device.events(listener, pending.poll());
                    }
                }
            }
            case "android.self" -> {
                return packageInfo(activity, activity.getPackageName());
            }
            case "android.package" -> {
                return packageInfo(activity, arguments.getString("name"));
            }
            // The activity must be a TeltezoActivity, or the cast throws.
            case "android.keyboard.listen" -> ((TeltezoActivity) activity).listenForKeyboard(listener);
            case "android.query" -> {
                return query(activity, arguments);
            }
            default -> throw new IllegalArgumentException("Unknown native operation " + operation);
        }
        return null;
    }

    /** Invoke an externally visible side effect and report the outcome exactly once. */
    private static void report(long listener, Action action) {
        // Exactly one of ok or error is sent; the error text falls back to toString() when the
        // exception has no message.
        try {
            action.run();
            Device.events(listener, "ok", null);
        } catch (Throwable error) {
            Log.w("Teltezo", "native: " + error);
            Device.events(
                    listener,
                    "error",
                    error.getMessage() != null ? error.getMessage() : error.toString());
        }
    }

    /** Forwards an incoming Intent to the listener, or queues up to 16 until one is registered. */
    static void deliver(Intent intent) {
        try {
            // The description is built outside the lock; if building it fails, the failure is only
            // logged and the Intent is dropped.
            JSONObject described = describe(intent);
            synchronized (pending) {
                if (listener != 0) {
                    Device.events(listener, described);
                    return;
                }
                // The buffer is capped at 16 by dropping the oldest, so a 17th Intent arriving
                // before registration evicts the first.
                if (pending.size() >= 16) {
                    pending.poll();
                }
                pending.add(described);
            }
        } catch (Exception error) {
            Log.w("Teltezo", "native intent: " + error);
        }
    }

    /**
     * Reads under the same lock that registration writes under.
     */
    static boolean listening() {
        synchronized (pending) {
            return listener != 0;
        }
    }

    static JSONObject describe(Intent intent) throws Exception {
        JSONObject result = new JSONObject();
        ComponentName component = intent.getComponent();
        // The component is written as package/class, the shape intent() accepts, so a described
        // Intent can be sent back.
        result.put(
                "component",
                component == null
                        ? JSONObject.NULL
                        : component.getPackageName() + "/" + component.getClassName());
        result.put("action", intent.getAction() == null ? JSONObject.NULL : intent.getAction());
        result.put("data", intent.getDataString() == null ? JSONObject.NULL : intent.getDataString());
        result.put("flags", intent.getFlags());
        // An Intent without extras gives an empty array, not null.
        result.put("extras", extras(intent.getExtras()));
        return result;
    }

    private static JSONArray extras(Bundle bundle) throws Exception {
        JSONArray extras = new JSONArray();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(typed(key, bundle.get(key)));
            }
        }
        return extras;
    }

    /**
     * Encodes one extra as [key, typeTag, value]. Short and Byte are widened to int, so a Short 7
     * becomes ["k","int",7] and comes back from put() as an Integer 7.
     */
    private static JSONArray typed(String key, Object value) throws Exception {
        JSONArray entry = new JSONArray().put(key);
        if (value == null) {
            return entry.put("null").put(JSONObject.NULL);
        } else if (value instanceof String) {
            return entry.put("string").put(value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return entry.put("int").put(((Number) value).intValue());
        } else if (value instanceof Long) {
            // Longs are written as decimal strings to match put(), which reads them with
            // Long.parseLong; for example, 5000000000L becomes "5000000000".
            return entry.put("long").put(String.valueOf(value));
        } else if (value instanceof Boolean) {
            return entry.put("bool").put(value);
        } else if (value instanceof Double) {
            return entry.put("double").put(value);
        } else if (value instanceof Float) {
            // Float is emitted as a double but keeps its own tag, and put() narrows it back to
            // float.
            return entry.put("float").put(((Float) value).doubleValue());
        } else if (value instanceof byte[]) {
            return entry.put("bytes").put(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        } else if (value instanceof String[]) {
            return entry.put("strings").put(new JSONArray(Arrays.asList((String[]) value)));
        } else if (value instanceof Bundle) {
            JSONArray extras = new JSONArray();
            Bundle nested = (Bundle) value;
            for (String name : nested.keySet()) {
                extras.put(typed(name, nested.get(name)));
            }
            return entry.put("bundle").put(extras);
        } else {
            return entry.put("string").put(String.valueOf(value));
        }
    }

    /**
     * Optional fields are applied only when present; absent and JSON-null fields are both skipped.
     * Data and type go through setDataAndType together because setData and setType each clear the
     * other.
     */
    static Intent intent(JSONObject arguments) throws Exception {
        Intent intent = new Intent();
        if (!arguments.isNull("action") && arguments.has("action")) {
            intent.setAction(arguments.getString("action"));
        }
        String data = arguments.isNull("data") ? null : arguments.optString("data", null);
        String type = arguments.isNull("type") ? null : arguments.optString("type", null);
        if (data != null && type != null) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (data != null) {
            intent.setData(Uri.parse(data));
        } else if (type != null) {
            intent.setType(type);
        }
        if (!arguments.isNull("package") && arguments.has("package")) {
            intent.setPackage(arguments.getString("package"));
        }
        if (!arguments.isNull("component") && arguments.has("component")) {
            // Everything after the first slash is the class, and a leading dot is expanded against
            // the package, so "org.sample/.Main" targets org.sample.Main in org.sample; a string
            // without a slash throws.
            String[] parts = arguments.getString("component").split("/", 2);
            if (parts.length != 2) {
                throw new IllegalArgumentException("component must be package/class");
            }
            intent.setClassName(parts[0], parts[1].startsWith(".") ? parts[0] + parts[1] : parts[1]);
        }
        JSONArray categories = arguments.optJSONArray("categories");
        if (categories != null) {
            for (int index = 0; index < categories.length(); index++) {
                intent.addCategory(categories.getString(index));
            }
        }
        if (arguments.has("flags")) {
            intent.setFlags(arguments.getInt("flags"));
        }
        JSONArray extras = arguments.optJSONArray("extras");
        if (extras != null) {
            for (int index = 0; index < extras.length(); index++) {
                put(intent, extras.getJSONArray(index));
            }
        }
        return intent;
    }

    /**
     * Decodes one [key, typeTag, value] triple; an unknown tag throws, which aborts the whole
     * Intent build.
     */
    private static void put(Intent intent, JSONArray extra) throws Exception {
        String key = extra.getString(0);
        switch (extra.getString(1)) {
            case "string" -> intent.putExtra(
                    key, extra.isNull(2) ? null : extra.getString(2));
            case "int" -> intent.putExtra(key, extra.getInt(2));
            case "long" -> intent.putExtra(key, Long.parseLong(extra.getString(2)));
            case "double" -> intent.putExtra(key, extra.getDouble(2));
            case "float" -> intent.putExtra(key, (float) extra.getDouble(2));
            case "bool" -> intent.putExtra(key, extra.getBoolean(2));
            case "bytes" -> intent.putExtra(key, Base64.decode(extra.getString(2), Base64.NO_WRAP));
            case "strings" -> intent.putExtra(key, strings(extra.getJSONArray(2)));
            case "bundle" -> intent.putExtra(key, bundle(extra.getJSONArray(2)));
            // The cast selects the String overload and stores a null, which describe() reports
            // back with the null tag.
            case "null" -> intent.putExtra(key, (String) null);
            default -> throw new IllegalArgumentException("Unknown extra type " + extra.getString(1));
        }
    }

    /**
     * Reuses put() by filling a scratch Intent and taking its extras; with an empty list
     * getExtras() returns null, so an empty Bundle is used instead.
     */
    private static Bundle bundle(JSONArray extras) throws Exception {
        Intent holder = new Intent();
        for (int index = 0; index < extras.length(); index++) {
            put(holder, extras.getJSONArray(index));
        }
        Bundle bundle = holder.getExtras();
        return bundle == null ? new Bundle() : bundle;
    }

    /**
     * Returns null when the package manager reports no such package, instead of throwing.
     */
    private static Object packageInfo(Activity activity, String name) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException error) {
            return null;
        }
        JSONArray signatures = new JSONArray();
        if (info.signatures != null) {
            for (Signature signature : info.signatures) {
                signatures.put(signature.toCharsString());
            }
        }
        // API 28 and later expose the full 64-bit version code; earlier releases only have the int
        // field.
        long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        return new JSONObject()
                .put("name", info.packageName)
                .put("versionName", info.versionName == null ? JSONObject.NULL : info.versionName)
                .put("versionCode", code)
                .put("signatures", signatures);
    }

    private static Object query(Activity activity, JSONObject arguments) throws Exception {
        // A missing projection, selection, args or sort becomes null, which the resolver treats as
        // all columns, no filter and default order.
        String[] projection = strings(arguments.optJSONArray("projection"));
        String selection =
                arguments.isNull("selection") ? null : arguments.optString("selection", null);
        String[] selectionArgs = strings(arguments.optJSONArray("args"));
        String sortOrder = arguments.isNull("sort") ? null : arguments.optString("sort", null);
        Cursor cursor;
        // A denied or unknown URI yields null, as does a null cursor, which keeps both apart from
        // a successful query with no rows, which gives an empty array.
        try {
            cursor =
                    activity
                            .getContentResolver()
                            .query(Uri.parse(arguments.getString("uri")), projection, selection, selectionArgs, sortOrder);
        } catch (SecurityException | IllegalArgumentException error) {
            Log.w("Teltezo", "native query: " + error);
            return null;
        }
        if (cursor == null) {
            return null;
        }
        JSONArray rows = new JSONArray();
        try {
            // Rows past the limit, 1000 by default, are not returned. Each row is an array of
            // [column, typeTag, value] triples in the extras format, with integers as long
            // strings.
            int limit = arguments.optInt("limit", 1000);
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext() && rows.length() < limit) {
                JSONArray row = new JSONArray();
                for (int index = 0; index < names.length; index++) {
                    // The type is checked per cell, so one column can carry different tags across
                    // rows; strings and any other type fall through to getString.
                    switch (cursor.getType(index)) {
                        case Cursor.FIELD_TYPE_NULL ->
                                row.put(new JSONArray().put(names[index]).put("null").put(JSONObject.NULL));
                        case Cursor.FIELD_TYPE_INTEGER ->
                                row.put(new JSONArray().put(names[index]).put("long").put(String.valueOf(cursor.getLong(index))));
                        case Cursor.FIELD_TYPE_FLOAT ->
                                row.put(new JSONArray().put(names[index]).put("double").put(cursor.getDouble(index)));
                        case Cursor.FIELD_TYPE_BLOB ->
                                row.put(
                                        new JSONArray()
                                                .put(names[index])
                                                .put("bytes")
                                                .put(Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP)));
                        default ->
                                row.put(new JSONArray().put(names[index]).put("string").put(cursor.getString(index)));
                    }
                }
                rows.put(row);
            }
        } finally {
            // Closed even when reading a row throws.
            cursor.close();
        }
        return rows;
    }

    /**
     * Null in gives null out, so an absent JSON array reaches the resolver or Intent as null; JSON
     * nulls inside the array stay null elements.
     */
    private static String[] strings(JSONArray array) throws Exception {
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = array.isNull(index) ? null : array.getString(index);
        }
        return strings;
    }
}
