/*
 * Tests how TeltezoActivity.prepareAssets installs bundled files into the files dir. apk() builds
 * a zip holding paths.json and numbered entries, points the application's sourceDir at it and sets
 * the package's lastUpdateTime. prepare() then calls the private method reflectively. The tests
 * cover copying, skipping work while the update time is unchanged, removing dropped files unless
 * they were edited, and refusing paths that leave the files dir.
 */
package dev.teltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class AssetsTest extends Host {
    /** Puts an APK with these bundled files (path, content, ...) at sourceDir, updated at this time. */
    private void apk(long updated, String paths, String... contents) throws IOException {
        // The update time is in the name, so each APK a test makes is a separate file.
        File apk = new File(activity.getCacheDir(), "app-" + updated + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/teltezo-bundled/paths.json"));
            zip.write(paths.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < contents.length; i++) {
                // Entry i holds the content for the i-th path listed in paths.json, so paths and
                // contents pair up by order.
                zip.putNextEntry(new ZipEntry("assets/teltezo-bundled/" + i));
                zip.write(contents[i].getBytes(StandardCharsets.UTF_8));
            }
        }
        activity.getApplicationInfo().sourceDir = apk.getPath();
        // lastUpdateTime is what the tests vary to mark a new APK.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime = updated;
    }

    /** As the engine starts it. */
    private void prepare() throws Exception {
        Method prepare = TeltezoActivity.class.getDeclaredMethod("prepareAssets");
        prepare.setAccessible(true);
        try {
            prepare.invoke(activity);
        } catch (InvocationTargetException error) {
            // The reflective call wraps failures. Unwrapping lets a test catch the IOException
            // itself.
            throw (Exception) error.getCause();
        }
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void bundledFiles() throws Exception {
        apk(1, "[\"a.txt\", \"d/e/b.txt\"]", "A", "B");
        prepare();
        assertEquals("A", read("a.txt"));
        assertEquals("B", read("d/e/b.txt"));
    }

    @Test
    public void nothingIsRedoneUntilTheApkChanges() throws Exception {
        apk(1, "[\"a.txt\"]", "A");
        prepare();
        File a = new File(activity.getFilesDir(), "a.txt");
        assertTrue(a.delete());
        // A second run with the same update time does nothing, so the deleted file is not
        // restored.
        prepare();
        assertFalse(a.exists());
        apk(2, "[\"a.txt\"]", "A");
        prepare();
        assertEquals("A", read("a.txt"));
    }

    @Test
    public void droppedFilesGoUnlessEdited() throws Exception {
        apk(1, "[\"a.txt\", \"d/e/b.txt\"]", "A", "B");
        prepare();
        Files.write(new File(activity.getFilesDir(), "a.txt").toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        apk(2, "[\"c.txt\"]", "C");
        // The new APK no longer lists a.txt or d/e/b.txt. The edited a.txt is kept, while d is
        // removed whole, including its emptied directories.
        prepare();
        assertEquals("edited", read("a.txt"));
        assertFalse(new File(activity.getFilesDir(), "d").exists());
        assertEquals("C", read("c.txt"));
    }

    @Test
    public void aPathLeavingTheFilesDirIsRefused() throws Exception {
        // "../x.txt" resolves to the files dir's parent. The run must fail with IOException and
        // write nothing there.
        apk(1, "[\"../x.txt\"]", "X");
        try {
            prepare();
            throw new AssertionError("installed");
        } catch (IOException expected) {
            assertFalse(new File(activity.getFilesDir().getParentFile(), "x.txt").exists());
        }
    }
}
