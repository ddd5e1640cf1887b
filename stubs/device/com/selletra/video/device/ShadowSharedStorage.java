// Stand-in for the phone's shared storage (android.os.Environment; a Robolectric shadow named in
// robolectric.properties): one folder, like /storage/emulated/0, for the whole run, that holds both the
// external storage directory and its public directories (Movies, Pictures, Music, ...), as on a phone.
// Robolectric otherwise gives each test two unrelated folders for them. DeviceMedia.install empties it.
package com.selletra.video.device;

import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowSharedStorage extends ShadowEnvironment {

    private static File root;

    @Implementation
    protected static synchronized File getExternalStorageDirectory() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("device-storage").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File dir = type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
        // This creates the folder, unlike Android's Environment, whose public directory may not
        // exist yet.
        dir.mkdirs();
        return dir;
    }

    /** A new device: every file in the shared storage is gone; the folders stay. */
    static void clear(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) clear(child);
            else child.delete();
        }
    }
}
