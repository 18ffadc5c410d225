/*
 * Copies files bundled in the APK under teltezo-bundled into the app's files directory, once for
 * each lastUpdateTime value. paths.json lists relative paths, and the content for list index i is
 * the APK entry named by that index. SharedPreferences record each installed file's CRC under
 * "file:" plus its path, along with the last installed version. Files that leave the list are
 * deleted only if unchanged, and new or changed entries are written through a temporary file and a
 * rename. The version is saved last, so any exception leaves it unsaved and the next call retries.
 */
package dev.teltezo;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;

final class TeltezoAssets {
    private static final String PREFIX = "assets/teltezo-bundled/";
    private static File target(File root, String path) throws IOException {
        File file = new File(root, path);
        // The canonical path must equal the path as built and lie strictly under root, which
        // rejects ".." segments, symbolic links and absolute paths. This works because install
        // passes a root that is already canonical.
        if (file.getCanonicalFile().equals(file) && file.getPath().startsWith(root.getPath() + "/")) return file;
        throw new IOException("Invalid bundled resource path");
    }
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }
    static void install(Activity activity) throws Exception {
        File root = activity.getFilesDir().getCanonicalFile();
        SharedPreferences installed = activity.getSharedPreferences("teltezo-bundled-assets", Activity.MODE_PRIVATE);
        long version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        // Returns early only when the recorded install matches the package's current
        // lastUpdateTime.
        if (installed.getLong("installed", -1) == version) return;
        SharedPreferences.Editor edit = installed.edit();
        try (ZipFile apk = new ZipFile(activity.getApplicationInfo().sourceDir)) {
            ZipEntry manifestEntry = apk.getEntry(PREFIX + "paths.json");
            JSONArray paths = new JSONArray();
            // Without paths.json the list stays empty, so every tracked file counts as obsolete.
            if (manifestEntry != null)
                try (InputStream input = apk.getInputStream(manifestEntry)) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); copy(input, output);
                    paths = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            Set<String> current = new HashSet<>();
            for (int i = 0; i < paths.length(); i++) current.add(paths.getString(i));
            // Keys are removed through the editor, not the map being iterated.
            for (String key : installed.getAll().keySet()) if (key.startsWith("file:") && !current.contains(key.substring(5))) {
                File old = target(root, key.substring(5));
                if (old.isFile()) {
                    CRC32 crc = new CRC32();
                    try (CheckedInputStream input = new CheckedInputStream(new FileInputStream(old), crc)) {
                        byte[] buffer = new byte[32768]; while (input.read(buffer) != -1);
                    }
                    // Only remove files that are still unchanged since they were installed
                    if (crc.getValue() == installed.getLong(key, -1)) {
                        if (!old.delete()) throw new IOException("Could not remove obsolete resource");
                        // Walks up removing directories the delete left empty; deleting a
                        // non-empty directory fails and ends the loop, and it never goes past
                        // root.
                        for (File parent = old.getParentFile(); !parent.equals(root) && parent.delete(); parent = parent.getParentFile());
                    }
                }
                // The key is dropped even when the file was edited or is missing, so that file is
                // no longer tracked.
                edit.remove(key);
            }
            for (int i = 0; i < paths.length(); i++) {
                String relative = paths.getString(i); File file = target(root, relative);
                ZipEntry entry = apk.getEntry(PREFIX + i);
                if (entry == null) throw new IOException("Missing bundled resource");
                // The skip relies on the recorded CRC, not on what is now on disk.
                if (file.isFile() && installed.getLong("file:" + relative, -1) == entry.getCrc()) continue;
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Could not create resource directory");
                // The temporary file sits in the target's directory, so the rename stays within
                // one directory.
                File temporary = File.createTempFile(".teltezo-asset-", ".tmp", parent);
                try {
                    try (InputStream input = apk.getInputStream(entry); FileOutputStream output = new FileOutputStream(temporary)) { copy(input, output); }
                    if (!temporary.renameTo(file)) throw new IOException("Could not install bundled resource");
                } finally { temporary.delete(); }
                edit.putLong("file:" + relative, entry.getCrc());
            }
        }
        // commit writes synchronously and reports failure, and installed is written only after
        // every file step has succeeded.
        if (!edit.putLong("installed", version).commit()) throw new IOException("Could not save resource installation state");
    }
}
